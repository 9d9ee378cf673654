/*
 * Checks the pickers the app opens through its bridges: exporting and importing the backup
 * document, and choosing a profile photo. Each test calls the bridge, then pick answers the picker
 * intent Robolectric recorded, either with a cache file or with a cancel, and waitFor idles the
 * main looper until the expected page callback is evaluated. The photo test runs under native
 * graphics so that real decoding and scaling take place.
 */
package de.pribelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
  private static final String DOCUMENT = "{\"formatVersion\":1,\"games\":[{\"name\":\"Azul\"}]}";

  /** Answers the picker that the app opened last with a file, or cancels it when file is null. */
  private static void pick(Page page, String action, File file) {
    // Pops the most recently recorded picker, so each pick answers exactly one picker the app
    // started and fails if its action differs.
    ShadowActivity.IntentForResult picker = shadowOf(page.activity).getNextStartedActivityForResult();
    assertEquals(action, picker.intent.getAction());
    shadowOf(page.activity).receiveResult(picker.intent, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
        file == null ? null : new Intent().setData(Uri.fromFile(file)));
  }

  @Test public void backupIsExportedToAFileAndImportedBack() throws Exception {
    Page page = new Page();
    String account = page.signIn(Page.email("backup"));
    File target = new File(page.activity.getCacheDir(), "backup.json");
    // exportFile only opens the create-document picker; the document is written after pick answers
    // it.
    page.store.exportFile(DOCUMENT, account);
    pick(page, Intent.ACTION_CREATE_DOCUMENT, target);
    assertEquals(DOCUMENT, Files.readString(target.toPath()));
    page.waitFor("window.srNotice && window.srNotice(\"Sicherung als Datei gespeichert.\")");
    page.store.importFile(account);
    pick(page, Intent.ACTION_OPEN_DOCUMENT, target);
    // After a successful import the page is told via srImportReady, and the content waits in
    // pendingImport until clearImport empties it to "".
    assertEquals("window.srImportReady && window.srImportReady()", page.shadow.getLastEvaluatedJavascript());
    assertEquals(DOCUMENT, page.store.pendingImport(account));
    page.store.clearImport(account);
    assertEquals("", page.store.pendingImport(account));
    page.store.importFile(account);
    // A cancelled picker produces a notice and no pending import.
    pick(page, Intent.ACTION_OPEN_DOCUMENT, null);
    page.waitFor("window.srNotice && window.srNotice(\"Dateiauswahl abgebrochen.\")");
  }

  // Robolectric's legacy graphics decode any bytes; the native ones refuse what is no image.
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test public void profilePhotoIsScaledToAJpegDataUrl() throws Exception {
    Page page = new Page();
    String account = page.signIn(Page.email("photo"));
    File png = new File(page.activity.getCacheDir(), "photo.png");
    // A 4000×3000 picture must come back as 1600×1200: both sides divided by 2.5, so the 4:3 ratio
    // is kept.
    ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "png", png);
    page.auth.pickProfilePhoto();
    pick(page, Intent.ACTION_OPEN_DOCUMENT, png);
    String prefix = "window.srProfilePhoto && window.srProfilePhoto(";
    // The prefix includes the quoted account id, so only the photo callback for this account
    // matches.
    String script = page.waitFor(prefix + JSONObject.quote(account));
    // Wrapping the argument list in brackets parses it as a JSON array; element 0 is the account
    // id, element 1 the data URL.
    String photoUrl = new JSONArray("[" + script.substring(prefix.length(), script.length() - 1) + "]").getString(1);
    assertTrue(photoUrl.startsWith("data:image/jpeg;base64,"));
    byte[] jpeg = Base64.decode(photoUrl.substring(photoUrl.indexOf(',') + 1), Base64.DEFAULT);
    Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    assertEquals(1600, photo.getWidth());
    assertEquals(1200, photo.getHeight());
    // Overwriting the same file with text drives the refusal path, which must end in the
    // invalid-image notice.
    Files.write(png.toPath(), "no image".getBytes(StandardCharsets.UTF_8));
    page.auth.pickProfilePhoto();
    pick(page, Intent.ACTION_OPEN_DOCUMENT, png);
    assertTrue(page.waitFor("window.srNotice").contains("Bitte ein gültiges Bild bis 8 MB auswählen."));
  }
}
