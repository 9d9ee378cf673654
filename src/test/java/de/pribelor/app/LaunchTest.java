/*
 * Checks how MainActivity hosts its page: the WebViewClient serves bundled assets only for GET
 * requests to the app origin, and back presses, pausing and outbound links all pass through the
 * page's script hooks. request builds a minimal main-frame WebResourceRequest with a given method
 * and URL and no headers, so the client methods can be called directly without a live WebView
 * load.
 */
package de.pribelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  private static WebResourceRequest request(String method, String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test public void servesTheBundledPageOnlyToItsOrigin() throws Exception {
    Page page = new Page();
    assertEquals("https://app.boardgame.example/", page.shadow.getLastLoadedUrl());
    WebViewClient client = page.shadow.getWebViewClient();
    // The index must come back as text/html with a restrictive Content-Security-Policy header and
    // exactly the bytes of the bundled asset file.
    WebResourceResponse index = client.shouldInterceptRequest(page.web, request("GET", "https://app.boardgame.example/"));
    assertEquals("text/html", index.getMimeType());
    assertTrue(index.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'; script-src 'self'"));
    assertArrayEquals(Files.readAllBytes(Path.of("src/main/assets/www/index.html")), index.getData().readAllBytes());
    assertEquals("text/javascript", client.shouldInterceptRequest(page.web, request("GET", "https://app.boardgame.example/app.js")).getMimeType());
    // Another host, a non-GET method, a path containing .., another port and an unknown file each
    // get a 403 response, not null; a null would let the WebView load the request itself.
    for (WebResourceRequest denied : new WebResourceRequest[] {
        request("GET", "https://other.example/"), request("POST", "https://app.boardgame.example/"),
        request("GET", "https://app.boardgame.example/../index.html"), request("GET", "https://app.boardgame.example:8443/"),
        request("GET", "https://app.boardgame.example/missing.js")}) {
      assertEquals(403, client.shouldInterceptRequest(page.web, denied).getStatusCode());
    }
    // Returning true means the WebView never navigates on its own, even to its own origin.
    assertTrue(client.shouldOverrideUrlLoading(page.web, request("GET", "https://app.boardgame.example/index.html")));
  }

  @Test public void backPauseAndLinksGoThroughThePage() {
    Page page = new Page();
    ShadowActivity activity = shadowOf(page.activity);
    // A back press first asks the page through srBack; its answer decides what happens next.
    page.activity.onBackPressed();
    assertEquals("window.srBack && window.srBack()", page.shadow.getLastEvaluatedJavascript());
    // An answer of null keeps the task in front, while false moves it to the back.
    page.shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(!activity.isTaskMovedToBack());
    page.shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isTaskMovedToBack());
    // Pausing the activity tells the page that it is no longer in the foreground.
    page.controller.pause();
    assertEquals("window.srSetForeground && window.srSetForeground(false)", page.shadow.getLastEvaluatedJavascript());
    // A known link key opens an ACTION_VIEW intent for the matching site page; an unknown key
    // starts nothing.
    page.auth.openLink("faq");
    Intent view = activity.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://boardgame-site.example/faq", view.getDataString());
    page.auth.openLink("elsewhere");
    assertNull(activity.getNextStartedActivity());
  }
}
