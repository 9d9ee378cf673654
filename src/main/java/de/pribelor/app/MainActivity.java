/*
 * Hosts a single-page web app in a WebView and serves it only from bundled assets under the app's
 * own origin. Two JavaScript bridges connect the page to native code. AndroidStore routes
 * per-account storage calls to a GameStore, which activeStore opens lazily and replaces when the
 * signed-in account changes. AndroidAuth hands auth and update requests to background executors
 * and answers through window.srAuthReply. File import, file export and profile-photo picks open a
 * system picker and record the requesting account; onActivityResult finishes the work only if that
 * account is still signed in.
 */
package de.pribelor.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Request codes tell activity results apart. MAX_FILE caps both imports and photos.
   */
  private static final int EXPORT = 10, IMPORT = 11, INSTALL = UpdateManager.PERMISSION, PHOTO = 13, MAX_FILE = 8 * 1024 * 1024;
  private static final String ORIGIN = "https://app.boardgame.example/";
  /**
   * Update work runs on its own single-thread executor, so a long download cannot delay auth
   * requests queued on network. Photo decoding also runs on network.
   */
  private final ExecutorService downloads = Executors.newSingleThreadExecutor(), network = Executors.newSingleThreadExecutor();
  private WebView web;
  private AuthClient auth;
  private UpdateManager updates;
  private GameStore store;
  /**
   * storeOwner is the account whose database is open now. fileOwner and photoOwner record which
   * account opened a picker, so a result that arrives after an account switch is dropped.
   */
  private String storeOwner, fileOwner, photoOwner;

  @SuppressLint("SetJavaScriptEnabled")
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    auth = new AuthClient(this);
    updates = new UpdateManager(this);
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(11, 31, 59));
    web = new WebView(this);
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);
    // Pads the root by the system bars so the page is not drawn under them; the background color
    // fills that padding. Consuming the insets keeps them from reaching the WebView as well.
    root.setOnApplyWindowInsetsListener((v, insets) -> { v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets.consumeSystemWindowInsets(); });
    root.requestApplyInsets();
    WebSettings s = web.getSettings();
    // DOM storage and file and content access are off, so the page keeps its data only through the
    // native bridges.
    s.setJavaScriptEnabled(true); s.setDomStorageEnabled(false); s.setAllowFileAccess(false); s.setAllowContentAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSupportMultipleWindows(false);
    // Text zoom follows the system font scale; for example, a scale of 1.3 gives 130 percent.
    s.setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100f));
    WebView.setWebContentsDebuggingEnabled(false);
    // These names are the globals the page calls. onDestroy removes both interfaces by the same
    // names.
    web.addJavascriptInterface(new Bridge(), "AndroidStore");
    web.addJavascriptInterface(new AuthBridge(), "AndroidAuth");
    web.setWebViewClient(new WebViewClient() {
      // Serves bundled assets for the app origin only; everything else is blocked.
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest request) {
        Uri u = request.getUrl();
        // Only HTTPS GET requests to the app host on the default port get through. Any other
        // scheme, host, port or method receives the 403 from denied().
        if (!"https".equals(u.getScheme()) || !"app.boardgame.example".equals(u.getHost()) || u.getPort() != -1 || !"GET".equals(request.getMethod())) return denied();
        String path = u.getPath();
        // Paths containing ".." or a backslash are refused before they are joined to the www asset
        // folder, so a request cannot reach files outside it.
        if (path == null || path.contains("..") || path.contains("\\")) return denied();
        if (path.equals("/")) path = "/index.html";
        try {
          // The MIME type comes from the file extension. Unlisted types, such as .png or .json,
          // are served as application/octet-stream.
          String type = path.endsWith(".html") ? "text/html" : path.endsWith(".css") ? "text/css" : path.endsWith(".js") ? "text/javascript" : path.endsWith(".svg") ? "image/svg+xml" : path.endsWith(".webp") ? "image/webp" : path.endsWith(".woff2") ? "font/woff2" : "application/octet-stream";
          // A missing asset makes open throw, and the catch turns that into a 403 rather than a
          // 404.
          WebResourceResponse response = new WebResourceResponse(type, "UTF-8", getAssets().open("www" + path));
          // The headers turn off caching and MIME sniffing. The policy allows scripts, styles,
          // fonts and images only from the same origin, plus images as data: URLs. It blocks all
          // fetches, frames and form posts.
          response.setResponseHeaders(Map.of(
              "X-Content-Type-Options", "nosniff",
              "Cache-Control", "no-store",
              "Content-Security-Policy", "default-src 'none'; script-src 'self'; style-src 'self'; img-src 'self' data:; font-src 'self'; connect-src 'none'; frame-src 'none'; base-uri 'none'; form-action 'none'"));
          return response;
        } catch (Exception e) { return denied(); }
      }
      // Returning true cancels every navigation the page starts, so the WebView stays on the
      // loaded origin.
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) { return true; }
    });
    web.loadUrl(ORIGIN);
    // From Android 13 on, the back gesture reaches goBack through the dispatcher. Older versions
    // reach it through onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
  }
  /**
   * The empty 403 response used for every refused or failed asset request.
   */
  private WebResourceResponse denied() { return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); }
  @Override protected void onPause() {
    // The page is told it is going to the background before the WebView pauses, while scripts can
    // still run.
    if (web != null) { web.evaluateJavascript("window.srSetForeground && window.srSetForeground(false)", null); web.onPause(); }
    super.onPause();
  }
  @Override protected void onResume() { super.onResume(); if (web != null) { web.onResume(); web.evaluateJavascript("window.srSetForeground && window.srSetForeground(true)", null);
    // UpdateInstallReceiver stores the install result in these preferences. It is shown on the
    // next resume and then removed, so each result appears once.
    String notice = getSharedPreferences("update", MODE_PRIVATE).getString("result", null);
    if (notice != null) { notifyUi(notice); getSharedPreferences("update", MODE_PRIVATE).edit().remove("result").apply(); } } }
  /**
   * The callback gets the script result as a JSON string. Only the literal "false" from srBack
   * moves the task to the background; any other result leaves back handling to the page.
   */
  private void goBack() { web.evaluateJavascript("window.srBack && window.srBack()", result -> { if ("false".equals(result)) moveTaskToBack(true); }); }
  @Override public void onBackPressed() { goBack(); }
  private String error() { return "{\"ok\":false,\"error\":\"storage\"}"; }
  /**
   * Throws unless the given account id equals the signed-in one, and each Bridge method catches
   * this and returns its fallback. When the account differs from storeOwner, the old database is
   * closed and "account-<id>.db" is opened. The method is synchronized because bridge calls arrive
   * on a WebView background thread, while onActivityResult calls it from the UI thread.
   */
  private synchronized GameStore activeStore(String accountId) {
    String current = auth.accountId();
    if (current == null || !current.equals(accountId)) throw new IllegalStateException("Sign in required");
    if (!current.equals(storeOwner)) { if (store != null) store.close(); store = new GameStore(this, "account-" + current + ".db"); storeOwner = current; }
    return store;
  }
  /**
   * JSONObject.quote escapes quotes and newlines so the message stays one string literal in the
   * script. Posting to the UI thread lets background tasks call this method.
   */
  private void notifyUi(String text) { runOnUiThread(() -> web.evaluateJavascript("window.srNotice && window.srNotice(" + JSONObject.quote(text) + ")", null)); }
  /**
   * No call here throws back into the page. Profile loads and pending-import reads fall back to an
   * empty string; the other data calls fall back to the storage error JSON.
   */
  public final class Bridge {
    @JavascriptInterface public String loadProfile(String accountId) { try { return activeStore(accountId).readAux("profile"); } catch (Exception e) { return ""; } }
    /**
     * A profile longer than 710,000 characters, or one that is not valid JSON, is dropped without
     * any reply. Parsing only checks the JSON; the original string is what gets stored.
     */
    @JavascriptInterface public void saveProfile(String json, String accountId) { try { if (json.length() <= 710_000) { new JSONObject(json); activeStore(accountId).writeAux("profile", json); } } catch (Exception ignored) {} }
    @JavascriptInterface public String account() { return auth.accountId(); }
    @JavascriptInterface public String load(String accountId) { try { return activeStore(accountId).load(); } catch (Exception e) { return error(); } }
    /**
     * rev and changeId go to GameStore unchanged, and any conflict handling happens there.
     */
    @JavascriptInterface public String commit(String json, int rev, String changeId, String accountId) { try { return activeStore(accountId).commit(json, rev, changeId); } catch (Exception e) { return error(); } }
    @JavascriptInterface public String commitSync(String json, int rev, String changeId, String sync, String accountId) { try { return activeStore(accountId).commitSync(json, rev, changeId, sync); } catch (Exception e) { return error(); } }
    @JavascriptInterface public String loadDraft(String accountId) { try { return activeStore(accountId).readAux("draft"); } catch (Exception e) { return error(); } }
    /**
     * Reports ok only after both the JSON check and the write succeed.
     */
    @JavascriptInterface public String saveDraft(String json, String accountId) { try { new JSONObject(json); activeStore(accountId).writeAux("draft", json); return "{\"ok\":true}"; } catch (Exception e) { return error(); } }
    @JavascriptInterface public String loadSync(String accountId) { try { return activeStore(accountId).readAux("sync"); } catch (Exception e) { return error(); } }
    @JavascriptInterface public String saveSync(String json, String accountId) { try { new JSONObject(json); activeStore(accountId).writeAux("sync", json); return "{\"ok\":true}"; } catch (Exception e) { return error(); } }
    @JavascriptInterface public void background() { runOnUiThread(() -> moveTaskToBack(true)); }
    @JavascriptInterface public void importFile(String accountId) { runOnUiThread(() -> {
      // A request is ignored without notice unless its id matches the account signed in at the
      // time the UI thread runs it.
      if (accountId == null || !accountId.equals(auth.accountId())) return;
      fileOwner = accountId;
      Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(i, IMPORT); }); }
    @JavascriptInterface public void exportFile(String json, String accountId) {
      // The JSON is staged in the "export" slot before the picker opens, because onActivityResult
      // receives only the target URI and reads the data back from the store.
      try { new JSONObject(json); activeStore(accountId).writeAux("export", json); fileOwner = auth.accountId(); }
      catch (Exception e) { notifyUi("Die Exportdatei konnte nicht vorbereitet werden."); return; }
      runOnUiThread(() -> {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_TITLE, "pribelor-sicherung.json"); startActivityForResult(i, EXPORT); }); }
    /**
     * Imported text waits in the "import" slot until the page fetches it after srImportReady.
     * clearImport then empties the slot.
     */
    @JavascriptInterface public String pendingImport(String accountId) { try { return activeStore(accountId).readAux("import"); } catch (Exception e) { return ""; } }
    @JavascriptInterface public void clearImport(String accountId) { try { activeStore(accountId).writeAux("import", ""); } catch (Exception ignored) {} }
  }
  @Override public void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // permissionReturned decides whether to retry the install. A new AuthBridge is created only to
    // reuse installUpdate's UI-thread call and its failure notice.
    if (request == INSTALL) { if (updates.permissionReturned()) new AuthBridge().installUpdate();
      else notifyUi("Installation nicht erlaubt. Du kannst sie später erneut starten."); return; }
    if (request == PHOTO) {
      // A cancelled photo pick returns without a notice, unlike a cancelled file pick.
      if (result != RESULT_OK || data == null || data.getData() == null) return;
      String owner = photoOwner; Uri uri = data.getData();
      // The photo is ignored if a different account signed in after the picker opened.
      if (owner == null || !owner.equals(auth.accountId())) return;
      network.execute(() -> {
        try {
          ByteArrayOutputStream input = new ByteArrayOutputStream();
          try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IllegalStateException();
            byte[] buffer = new byte[8192]; int read;
            // Reading stops once more than MAX_FILE bytes are buffered. For example, a 9 MB file
            // fails just past 8 MB, and the catch shows the size notice.
            while ((read = in.read(buffer)) != -1) { input.write(buffer, 0, read); if (input.size() > MAX_FILE) throw new IllegalArgumentException(); }
          }
          ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap(input.toByteArray()));
          // Scale down so the longer side is at most 1600 px.
          Bitmap bitmap = ImageDecoder.decodeBitmap(source, (decoder, info, src) -> {
            int w = info.getSize().getWidth(), h = info.getSize().getHeight();
            // For example, a 4000x3000 image gives a ratio of 0.4 and becomes 1600x1200. An
            // 800x600 image keeps a ratio of 1, so smaller images are never enlarged.
            float ratio = Math.min(1f, 1600f / Math.max(w, h));
            decoder.setTargetSize(Math.max(1, Math.round(w * ratio)), Math.max(1, Math.round(h * ratio)));
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
          });
          ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
          bitmap.compress(Bitmap.CompressFormat.JPEG, 94, jpeg); bitmap.recycle();
          // NO_WRAP keeps the Base64 text free of line breaks, so the data URL stays one
          // continuous string.
          String photo = "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
          // The account is checked again because decoding can outlast a sign-out or an account
          // switch. The owner is passed along so the page can match the photo to the account.
          runOnUiThread(() -> { if (!isDestroyed() && owner.equals(auth.accountId())) web.evaluateJavascript("window.srProfilePhoto && window.srProfilePhoto(" + JSONObject.quote(owner) + "," + JSONObject.quote(photo) + ")", null); });
        } catch (Exception e) { notifyUi("Bitte ein gültiges Bild bis 8 MB auswählen."); }
      }); return; }
    // Only export and import reach this point. For them, a cancelled pick shows a notice.
    if (result != RESULT_OK || data == null || data.getData() == null) { notifyUi("Dateiauswahl abgebrochen."); return; }
    if (fileOwner == null || !fileOwner.equals(auth.accountId())) { notifyUi("Bitte die Dateiauswahl nach der Anmeldung erneut öffnen."); return; }
    try {
      // Mode "wt" truncates an existing document, so a shorter backup leaves no old bytes after
      // its end.
      if (request == EXPORT) { try (OutputStream o = getContentResolver().openOutputStream(data.getData(), "wt")) {
          if (o == null) throw new IllegalStateException(); o.write(activeStore(fileOwner).readAux("export").getBytes(StandardCharsets.UTF_8)); o.flush(); }
        // The staged export is cleared only after a successful write; if the write fails, the data
        // stays in the slot.
        activeStore(fileOwner).writeAux("export", ""); notifyUi("Sicherung als Datei gespeichert."); }
      else if (request == IMPORT) { ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream i = getContentResolver().openInputStream(data.getData())) { if (i == null) throw new IllegalStateException();
          byte[] buffer = new byte[8192]; int read; while ((read = i.read(buffer)) != -1) { b.write(buffer, 0, read); if (b.size() > MAX_FILE) throw new IllegalArgumentException(); } }
        // The bytes are decoded as UTF-8 and stored whole. The page then fetches them through
        // pendingImport.
        activeStore(fileOwner).writeAux("import", b.toString(StandardCharsets.UTF_8.name())); web.evaluateJavascript("window.srImportReady && window.srImportReady()", null); }
    } catch (Exception e) { notifyUi("Datei konnte nicht verarbeitet werden. Bitte Speicherort und Dateigröße prüfen."); }
  }
  /**
   * Executors stop first so queued tasks are less likely to post into a destroyed WebView.
   * Interfaces are removed before destroy, and the store is closed last.
   */
  @Override protected void onDestroy() { network.shutdownNow(); downloads.shutdownNow(); web.removeJavascriptInterface("AndroidAuth"); web.removeJavascriptInterface("AndroidStore"); web.destroy(); if (store != null) store.close(); super.onDestroy(); }

  /**
   * AuthBridge replies asynchronously through window.srAuthReply. Each reply carries the caller's
   * id so the page can match it to its request.
   */
  public final class AuthBridge {
    @JavascriptInterface public void request(String id, String action, String body) {
      // A request with a malformed id or a body over 9 MB gets no reply at all. The id is 1 to 12
      // digits, for example "42".
      if (!id.matches("[0-9]{1,12}") || body.length() > 9 * 1024 * 1024) return;
      Runnable runnable = () -> {
        JSONObject reply;
        // Actions starting with update go to UpdateManager; every other action has its body parsed
        // and sent to AuthClient. Any exception, including invalid JSON, becomes
        // {"ok":false,"error":"offline"}.
        try { reply = action.equals("update/check") ? updates.check() : action.equals("update/download") ? updates.download() : auth.request(action, new JSONObject(body)); }
        catch (Exception e) { reply = new JSONObject(); try { reply.put("ok", false).put("error", "offline"); } catch (Exception ignored) {} }
        String encoded = reply.toString();
        // The reply is inserted unquoted because JSON text is a valid JavaScript object literal.
        // Only the id is quoted.
        runOnUiThread(() -> { if (!isDestroyed()) web.evaluateJavascript("window.srAuthReply && window.srAuthReply(" + JSONObject.quote(id) + "," + encoded + ")", null); });
      };
      // "local" and "appearance" run directly on the calling bridge thread. Update actions go to
      // downloads and all others to network.
      if (action.equals("local") || action.equals("appearance")) runnable.run();
      else (action.startsWith("update/") ? downloads : network).execute(runnable);
    }
    @JavascriptInterface public void openPrivacy() { openLink("privacy"); }
    @JavascriptInterface public void openLink(String name) {
      // Only these four names map to a path, and any other name is ignored, so the page cannot
      // open an arbitrary URL.
      String path = Map.of("website", "/", "rabenwissen", "/rabenwissen", "faq", "/faq", "privacy", "/datenschutz").get(name);
      if (path == null) return;
      String url = "https://boardgame-site.example" + path;
      // If no app can open the link, the page shows the URL in a notice instead.
      runOnUiThread(() -> { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException e) { notifyUi("Im Browser öffnen: " + url); } });
    }
    @JavascriptInterface public void copyContactCode(String code) {
      // Accepts only four groups of four uppercase hex characters joined by hyphens, for example
      // "0A1B-2C3D-4E5F-6789".
      if (!code.matches("[A-F0-9]{4}(-[A-F0-9]{4}){3}")) return;
      runOnUiThread(() -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("PRIBELOR Kontaktcode", code)));
    }
    @JavascriptInterface public void pickProfilePhoto() {
      runOnUiThread(() -> {
        if (auth.accountId() == null) return;
        // The account is captured when the picker opens, and the PHOTO result is checked against
        // it.
        photoOwner = auth.accountId();
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(i, PHOTO); });
    }
    @JavascriptInterface public void installUpdate() {
      // Any exception from install becomes a notice that asks for a new download.
      runOnUiThread(() -> { try { updates.install(); } catch (Exception e) { notifyUi("Update konnte nicht installiert werden. Bitte erneut herunterladen."); } });
    }
  }
}
