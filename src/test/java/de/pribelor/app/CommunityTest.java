/*
 * Two Pages, each its own MainActivity signed in as its own account, walk the contact flow: Alice
 * issues a code, Bob requests contact with it, Alice accepts, syncs a game list and grants Bob
 * access, and Bob reads that list. The test then checks that copyContactCode copies only a code in
 * exactly the form it was issued.
 */
package de.pribelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ClipboardManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
  @Test public void contactsRequestGrantAndReadEachOthersSyncedGames() throws Exception {
    Page alice = new Page();
    String aliceId = alice.signIn(Page.email("alice"));
    alice.call("community/profile", "{\"name\":\"Alice\"}");
    String code = alice.call("community/code", "{}").getString("code");
    // Each page holds its own signed-in account in memory.
    Page bob = new Page();
    String bobId = bob.signIn(Page.email("bob"));
    bob.call("community/profile", "{\"name\":\"Bob\"}");
    bob.call("community/request", new JSONObject().put("code", code).toString());
    // Alice's state lists Bob's pending request first, carrying his account id in from and its own
    // id for the answer.
    JSONObject request = alice.call("community/state", "{}").getJSONArray("requests").getJSONObject(0);
    assertEquals(bobId, request.getString("from"));
    alice.call("community/respond", new JSONObject().put("requestId", request.getString("id")).put("accept", true).toString());
    // Pushing a document at revision 0 gives the grant something to share.
    alice.call("sync/push", "{\"revision\":0,\"data\":{\"formatVersion\":1,\"games\":[{\"name\":\"Azul\"}]}}");
    alice.call("community/grant", new JSONObject().put("contactId", bobId).put("granted", true).toString());
    JSONObject shared = bob.call("community/shared", new JSONObject().put("contactId", aliceId).toString());
    assertEquals("Azul", shared.getJSONObject("data").getJSONArray("games").getJSONObject(0).getString("name"));

    ClipboardManager clipboard = (ClipboardManager) alice.activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // A lower-cased code is not accepted for copying, so the clipboard stays empty.
    alice.auth.copyContactCode(code.toLowerCase());
    assertFalse(clipboard.hasPrimaryClip());
    alice.auth.copyContactCode(code);
    assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }
}
