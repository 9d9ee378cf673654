/*
 * Exercises the per-account storage behind the AndroidStore bridge: the revisioned game document
 * through commit, load and commitSync, plus the profile, draft and sync-index records. Every
 * bridge call takes the signed-in account id and answers with a JSON string, and every refusal
 * collapses into the single STORAGE answer. games builds a format-1 document from game names,
 * which the limit test inflates past each bound.
 */
package de.pribelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
  /**
   * Compared as exact text, so each refusal must produce precisely this string.
   */
  private static final String STORAGE = "{\"ok\":false,\"error\":\"storage\"}";

  private static String games(String... names) throws Exception {
    JSONArray games = new JSONArray();
    for (String name : names) games.put(new JSONObject().put("name", name));
    return new JSONObject().put("formatVersion", 1).put("games", games).toString();
  }

  @Test public void gameDocumentHasRevisionsConflictsRepeatsAndOneDatabasePerAccount() throws Exception {
    Page page = new Page();
    String first = page.signIn(Page.email("games-a"));
    MainActivity.Bridge store = page.store;
    // commit takes the document, the revision it builds on, a change id and the account; building
    // on 0 gives 1, then on 1 gives 2.
    assertEquals(1, new JSONObject(store.commit(games("Azul"), 0, "change-1", first)).getInt("revision"));
    assertEquals(2, new JSONObject(store.commit(games("Azul", "Carcassonne"), 1, "change_2", first)).getInt("revision"));
    JSONObject loaded = new JSONObject(store.load(first));
    assertEquals(2, loaded.getInt("revision"));
    assertEquals("Carcassonne", loaded.getJSONObject("data").getJSONArray("games").getJSONObject(1).getString("name"));
    // Building on revision 1 while 2 is stored is a conflict, not an overwrite.
    assertEquals("conflict", new JSONObject(store.commit(games("Late"), 1, "change-3", first)).getString("error"));
    // Sending change-1 again with its first payload returns repeated with the revision it got
    // originally (1), and no new revision is made.
    JSONObject repeated = new JSONObject(store.commit(games("Azul"), 0, "change-1", first));
    assertTrue(repeated.getBoolean("repeated"));
    assertEquals(1, repeated.getInt("revision"));
    // Reusing change-1 for a different document is refused even though revision 2 is the correct
    // base.
    assertEquals(STORAGE, store.commit(games("Other"), 2, "change-1", first));
    // An account id that is not signed in is refused.
    assertEquals(STORAGE, store.load("00000000-0000-0000-0000-000000000000"));
    String second = page.signIn(Page.email("games-b"));
    // Once a second account signs in on the same page, the first one's data is refused, yet both
    // database files remain on disk.
    assertEquals(STORAGE, store.load(first));
    assertEquals(0, new JSONObject(store.load(second)).getInt("revision"));
    assertTrue(page.activity.getDatabasePath("account-" + first + ".db").exists());
    assertTrue(page.activity.getDatabasePath("account-" + second + ".db").exists());
  }

  @Test public void profileDraftAndSyncIndexAreKeptPerAccount() throws Exception {
    Page page = new Page();
    String first = page.signIn(Page.email("aux-a"));
    // saveProfile's answer is not checked; its later call with invalid JSON must leave Ada in
    // place.
    page.store.saveProfile("{\"name\":\"Ada\"}", first);
    assertEquals("{\"ok\":true}", page.store.saveDraft("{\"name\":\"Azu\"}", first));
    assertEquals("{\"ok\":true}", page.store.saveSync("{\"serverRevision\":3}", first));
    // A draft that is not JSON is refused rather than stored.
    assertEquals(STORAGE, page.store.saveDraft("not json", first));
    page.store.saveProfile("not json", first);
    assertEquals("{\"name\":\"Ada\"}", page.store.loadProfile(first));
    assertEquals("{\"name\":\"Azu\"}", page.store.loadDraft(first));
    assertEquals("{\"serverRevision\":3}", page.store.loadSync(first));
    String second = page.signIn(Page.email("aux-b"));
    // After the switch the new account starts empty, and even the first account's profile reads
    // "", because only the signed-in account is served.
    assertEquals("", page.store.loadProfile(second));
    assertEquals("", page.store.loadDraft(second));
    assertEquals("", page.store.loadProfile(first));
  }

  @Test public void cloudSyncPushesAndPullsTheDocument() throws Exception {
    Page page = new Page();
    String account = page.signIn(Page.email("sync"));
    JSONObject document = new JSONObject(games("Azul", "Catan"));
    // The push goes to the server through the auth bridge; the local document is still at revision
    // 0.
    JSONObject pushed = page.call("sync/push", new JSONObject().put("revision", 0).put("data", document).toString());
    assertEquals(1, pushed.getInt("revision"));
    JSONObject pulled = page.call("sync/pull", "{}");
    String index = new JSONObject().put("serverRevision", pulled.getInt("revision")).toString();
    // commitSync stores the pulled document and the sync index in one step, here building on local
    // revision 0 under change id pull-1.
    JSONObject stored = new JSONObject(page.store.commitSync(pulled.getJSONObject("data").toString(), 0, "pull-1", index, account));
    assertTrue(stored.getBoolean("ok"));
    assertEquals("Catan", new JSONObject(page.store.load(account)).getJSONObject("data").getJSONArray("games").getJSONObject(1).getString("name"));
    assertEquals(index, page.store.loadSync(account));
  }

  @Test public void refusesDocumentsOutsideTheLimitsAndLeavesNothingWhenTheIndexIsRefused() throws Exception {
    Page page = new Page();
    String account = page.signIn(Page.email("limits"));
    MainActivity.Bridge store = page.store;
    // Padding with MAX_BYTES characters makes the document larger than GameStore.MAX_BYTES.
    String huge = new JSONObject(games()).put("pad", "x".repeat(GameStore.MAX_BYTES)).toString();
    assertEquals(STORAGE, store.commit(huge, 0, "big", account));
    // Change ids such as change-1 and change_2 pass, while one containing a space and an
    // exclamation mark is refused.
    assertEquals(STORAGE, store.commit(games("Azul"), 0, "bad id!", account));
    assertEquals(STORAGE, store.commit(new JSONObject(games()).put("formatVersion", 2).toString(), 0, "v2", account));
    String[] many = new String[2001];
    Arrays.fill(many, "Go");
    // 2001 games exceed the allowed count, so the commit is refused.
    assertEquals(STORAGE, store.commit(games(many), 0, "many", account));
    String hugeIndex = new JSONObject().put("pad", "x".repeat(GameStore.MAX_BYTES)).toString();
    // An oversized index or one that is not JSON refuses the whole commitSync; the checks below
    // show that neither the document nor the index was written.
    assertEquals(STORAGE, store.commitSync(games("Azul"), 0, "pull", hugeIndex, account));
    assertEquals(STORAGE, store.commitSync(games("Azul"), 0, "pull", "not json", account));
    assertEquals(0, new JSONObject(store.load(account)).getInt("revision"));
    assertEquals("", store.loadSync(account));
    // The refused commitSync calls recorded nothing under the change id pull, so this commit is
    // new and not repeated.
    JSONObject fresh = new JSONObject(store.commit(games("Azul"), 0, "pull", account));
    assertEquals(1, fresh.getInt("revision"));
    assertFalse(fresh.has("repeated"));
  }
}
