/*
 * Starts MainActivity through Robolectric, finds its WebView two levels below the content view,
 * and fetches the two JavaScript interfaces the activity registered. The app answers only by
 * evaluating scripts, so call and waitFor poll ShadowWebView's last evaluated script while idling
 * the main looper. signIn chains two calls with a read of the mailed code.
 */
package de.pribelor.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Plays the bundled page: starts MainActivity as the host does and calls its two bridges. */
final class Page {
  /**
   * setup() brings the activity through creation to the resumed, visible state before the fields
   * below read its views.
   */
  final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  final MainActivity activity = controller.get();
  /**
   * Depends on the layout: the content view's first child holds the WebView as its own first
   * child.
   */
  final WebView web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  final ShadowWebView shadow = shadowOf(web);
  final MainActivity.Bridge store = (MainActivity.Bridge) shadow.getJavascriptInterface("AndroidStore");
  final MainActivity.AuthBridge auth = (MainActivity.AuthBridge) shadow.getJavascriptInterface("AndroidAuth");
  /**
   * Static so that request ids stay unique across every Page in the JVM; a reply to an earlier
   * request can never match a later prefix.
   */
  private static int ids;

  /** Sends one AndroidAuth.request and waits for the reply that the app hands to srAuthReply. */
  JSONObject call(String action, String body) throws Exception {
    // Pre-increment, so the first request id is "1" and the prefix and the request carry the same
    // id.
    String prefix = "window.srAuthReply && window.srAuthReply(\"" + ++ids + "\",";
    auth.request(String.valueOf(ids), action, body);
    String script = waitFor(prefix);
    // Strips the prefix and the closing parenthesis, leaving the JSON reply object.
    return new JSONObject(script.substring(prefix.length(), script.length() - 1));
  }

  /** Idles the main looper until the app evaluates a script that starts with prefix. */
  String waitFor(String prefix) throws Exception {
    // Polls every 10 ms for up to 30 seconds; only the latest evaluated script is seen, so a match
    // that a later script replaces is missed.
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      String last = shadow.getLastEvaluatedJavascript();
      if (last != null && last.startsWith(prefix)) return last;
    }
    String last = String.valueOf(shadow.getLastEvaluatedJavascript());
    // fail throws, so the return below is never reached; the message shows at most the first 200
    // characters of the last script.
    fail("no script starting with " + prefix + ", last: " + last.substring(0, Math.min(200, last.length())));
    return null;
  }

  /** Signs in by e-mail code, read from the account server stand-in's mailbox; returns the account id. */
  String signIn(String email) throws Exception {
    call("auth/request-code", new JSONObject().put("email", email).toString());
    String code = Files.readString(Path.of(".stubs/mail", email));
    call("auth/verify-code", new JSONObject().put("email", email).put("code", code).toString());
    return store.account();
  }

  /**
   * The nanoTime suffix gives each call a distinct address, so every test signs in as a new
   * account.
   */
  static String email(String name) { return name + "-" + System.nanoTime() + "@test.example"; }
}
