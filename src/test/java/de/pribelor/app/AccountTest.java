/*
 * Drives the account flows of MainActivity through the AndroidAuth bridge: sign-in with a mailed
 * code, refresh, logout and 401 handling, the stored theme, refusal of malformed server answers,
 * and a session file that can no longer be read. A JVM-wide URL stream handler factory sends each
 * HTTPS connection to the JDK's handler, or, while scripted is set, to a fake connection that
 * always answers 200 with that text. serverBack clears scripted after every test so later tests
 * reach the server again. Fresh addresses from Page.email keep the tests' accounts apart.
 */
package de.pribelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  /** A server answer that the test scripts for the refusal paths; null leaves HTTPS to the stand-in. */
  private static volatile String scripted;
  static {
    try {
      // Created before the factory is installed, so this URL keeps the JDK's own HTTPS handler;
      // resolving against it at connect time reuses that handler instead of re-entering the
      // factory and recursing.
      URL real = new URL("https://games.example/");
      // The factory can be set only once per JVM, hence the static initializer; returning null for
      // other protocols leaves them on their default handlers.
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override protected URLConnection openConnection(URL u) throws IOException {
          if (scripted == null) return new URL(real, u.toString()).openConnection();
          // The fake connection ignores the path and request body (writes go to a null stream) and
          // always reports 200, so every request receives the scripted answer.
          return new HttpURLConnection(u) {
            @Override public void connect() {}
            @Override public void disconnect() {}
            @Override public boolean usingProxy() { return false; }
            @Override public int getResponseCode() { return 200; }
            @Override public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
            // A new stream on each call lets the app read the whole scripted text every time it
            // asks.
            @Override public InputStream getInputStream() { return new ByteArrayInputStream(scripted.getBytes(StandardCharsets.UTF_8)); }
          };
        }
      });
    } catch (Exception e) { throw new ExceptionInInitializerError(e); }
  }
  /**
   * The handler is static and shared by every test in the JVM, so a scripted answer left behind
   * would be served to the next test.
   */
  @After public void serverBack() { scripted = null; }

  private static String email(String address) throws Exception { return new JSONObject().put("email", address).toString(); }

  @Test public void signsInByMailedCodeAndKeepsTheSessionAcrossRestarts() throws Exception {
    Page page = new Page();
    String address = Page.email("sign-in");
    page.call("auth/request-code", email(address));
    // A wrong code must yield invalid_code and must leave no account stored.
    JSONObject wrong = page.call("auth/verify-code", new JSONObject().put("email", address).put("code", "wrong").toString());
    assertEquals("invalid_code", wrong.getString("error"));
    assertNull(page.store.account());
    // The mailed code is read from a file named after the address.
    String code = Files.readString(Path.of(".stubs/mail", address));
    JSONObject reply = page.call("auth/verify-code", new JSONObject().put("email", address).put("code", code).toString());
    // The token stays inside the app: the page sees the account but never the sessionToken.
    assertFalse(reply.has("sessionToken"));
    String id = reply.getJSONObject("account").getString("id");
    assertEquals(id, page.store.account());
    JSONObject local = page.call("local", "{}");
    assertTrue(local.getBoolean("authenticated"));
    assertEquals(address, local.getJSONObject("account").getString("email"));
    // A new Page starts a new activity, so this shows the session survives an activity restart.
    assertEquals(id, new Page().store.account());
  }

  @Test public void refreshKeepsLogoutAndUnauthorizedDropTheSession() throws Exception {
    Page page = new Page();
    String id = page.signIn(Page.email("session"));
    // Created before the refresh, so it still holds the token that the refresh replaces.
    Page stale = new Page();
    assertTrue(page.call("auth/refresh", "{}").getBoolean("ok"));
    assertEquals(id, page.store.account());
    assertTrue(page.call("auth/session", "{}").getBoolean("authenticated"));
    // The refresh ended the token that the second activity still holds.
    assertEquals(401, stale.call("community/state", "{}").getInt("status"));
    // After the 401 the stored account is gone both for this page and for any activity started
    // later.
    assertNull(stale.store.account());
    assertNull(new Page().store.account());
    page.signIn(Page.email("logout"));
    assertTrue(page.call("auth/logout", "{}").getBoolean("ok"));
    assertNull(page.store.account());
  }

  @Test public void appearanceIsStoredAndReported() throws Exception {
    Page page = new Page();
    // A known theme is stored; an unknown one such as blue is answered with the offline error and
    // leaves dark in place.
    assertTrue(page.call("appearance", "{\"theme\":\"dark\"}").getBoolean("ok"));
    assertEquals("dark", page.call("local", "{}").getString("appearance"));
    assertEquals("offline", page.call("appearance", "{\"theme\":\"blue\"}").getString("error"));
    assertEquals("dark", page.call("local", "{}").getString("appearance"));
  }

  @Test public void refusesUnknownCommandsBadTokensUnconfirmedAccountsAndReportsAnUnreadableVault() throws Exception {
    Page page = new Page();
    // A command outside the known set is refused with invalid_request before anything is sent.
    assertEquals("invalid_request", page.call("admin/delete", "{}").getString("error"));
    JSONObject account = new JSONObject().put("id", "0b7c1f0e-5a8e-4c1d-9a52-3f0e6c2d8b11").put("confirmed", true);
    // A sessionToken that is too short makes verify-code fail with offline even though ok is true.
    scripted = new JSONObject().put("ok", true).put("sessionToken", "short").put("account", account).toString();
    assertEquals("offline", page.call("auth/verify-code", "{}").getString("error"));
    // A 43-character token is accepted in length, but account.put mutates the same object so the
    // account is now unconfirmed, which is also refused; neither attempt may store an account.
    scripted = new JSONObject().put("ok", true).put("sessionToken", "a".repeat(43)).put("account", account.put("confirmed", false)).toString();
    assertEquals("offline", page.call("auth/verify-code", "{}").getString("error"));
    assertNull(page.store.account());
    File vault = new File(page.activity.getNoBackupFilesDir(), "pribelor-session-v1.bin");
    // Nothing is written to the session file until a sign-in succeeds.
    assertFalse(vault.exists());
    scripted = null;
    page.signIn(Page.email("vault"));
    assertNotNull(page.store.account());
    // Overwrites the session file with content the app cannot read, so the next activity must ask
    // for a new sign-in instead of failing.
    Files.write(vault.toPath(), new byte[64]);
    JSONObject local = new Page().call("local", "{}");
    assertTrue(local.getBoolean("relogin"));
    assertFalse(local.getBoolean("authenticated"));
  }
}
