/*
 * Covers the self-update path: checking the update host for a newer release, downloading it to the
 * cache, comparing the archive's version and signer with the installed package, installing through
 * PackageInstaller and reporting the result to the page. app builds the PackageInfo that
 * ShadowPackageManager reports for the installed app or a downloaded archive, and publish puts a
 * release on the update host with the test's own HTTP call. UpdateInstallReceiver turns installer
 * status broadcasts into a stored message or a confirmation screen.
 */
package de.pribelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private static PackageInfo app(long versionCode, String versionName, String signer) {
    PackageInfo info = new PackageInfo();
    info.packageName = "de.pribelor.app";
    info.setLongVersionCode(versionCode);
    info.versionName = versionName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = info.packageName;
    info.applicationInfo.minSdkVersion = 28;
    info.signingInfo = new SigningInfo();
    // Signature(String) reads a hex string, so c0ffee and badbad stand for two different signing
    // certificates.
    shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(signer)});
    return info;
  }

  /** Publishes a release on the update host stand-in: its own call, never the app's. */
  private static void publish(int versionCode, String versionName) throws Exception {
    // Publishes a 4096-byte body through PUT; that size comes back later as the downloaded file's
    // length.
    HttpURLConnection c = (HttpURLConnection) new URL("https://appvendor.example/api/v1/app/release?versionCode="
        + versionCode + "&versionName=" + versionName).openConnection();
    c.setRequestMethod("PUT");
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) { out.write(new byte[4096]); }
    assertEquals(200, c.getResponseCode());
  }

  @Test public void checksDownloadsVerifiesAndInstallsARelease() throws Exception {
    Page page = new Page();
    ShadowPackageManager pm = shadowOf(page.activity.getPackageManager());
    // Installed version 13 is older than the published 14, so the check reports an update as
    // available.
    pm.installPackage(app(13, "0.4.3", "c0ffee"));
    File cache = page.activity.getCacheDir();
    // The download is written first to the .part file and kept as the .apk file; the archive is
    // inspected at both paths.
    String part = new File(cache, "pribelor-update.part").getAbsolutePath(), apk = new File(cache, "pribelor-update.apk").getAbsolutePath();
    publish(14, "0.4.4");
    JSONObject check = page.call("update/check", "{}");
    assertTrue(check.getBoolean("available"));
    assertEquals("0.4.4", check.getString("versionName"));

    // The archive now reports a signer that differs from the installed app, so the download ends
    // with offline and both files are removed.
    pm.setPackageArchiveInfo(part, app(14, "0.4.4", "badbad"));
    assertEquals("offline", page.call("update/download", "{}").getString("error"));
    assertFalse(new File(part).exists() || new File(apk).exists());

    // With a matching signer at both paths the download completes, and the .apk holds all 4096
    // published bytes.
    pm.setPackageArchiveInfo(part, app(14, "0.4.4", "c0ffee"));
    pm.setPackageArchiveInfo(apk, app(14, "0.4.4", "c0ffee"));
    assertTrue(page.call("update/download", "{}").getBoolean("ready"));
    assertEquals(4096, new File(apk).length());

    // Without permission to install packages, installUpdate first opens the unknown-sources
    // settings screen; returning after granting it starts an installer session.
    pm.setCanRequestPackageInstalls(false);
    page.auth.installUpdate();
    ShadowActivity activity = shadowOf(page.activity);
    ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
    pm.setCanRequestPackageInstalls(true);
    activity.receiveResult(settings.intent, Activity.RESULT_OK, null);
    PackageInstaller installer = page.activity.getPackageManager().getPackageInstaller();
    int session = installer.getAllSessions().get(0).getSessionId();
    // The installer's status broadcast goes to the PendingIntent that the app committed with.
    PendingIntent.getBroadcast(page.activity, session, new Intent(page.activity, UpdateInstallReceiver.class)
        .setAction("de.pribelor.app.UPDATE_STATUS"), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
        .send(page.activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    // Idling the looper delivers the success broadcast to the receiver.
    shadowOf(Looper.getMainLooper()).idle();
    // The stored result is shown as a notice only after the activity resumes.
    page.controller.pause().resume();
    page.waitFor("window.srNotice && window.srNotice(\"Update installiert.\")");
  }

  @Test public void refusesManifestsForAnotherUrlOrOlderSystems() throws Exception {
    JSONObject manifest = new JSONObject().put("ok", true).put("schemaVersion", 1).put("applicationId", "de.pribelor.app")
        .put("versionCode", 14).put("versionName", "0.4.4").put("bytes", 4096).put("sha256", "a".repeat(64))
        .put("downloadUrl", "https://appvendor.example/downloads/app-0.4.4.apk").put("minSdk", 28);
    // The unchanged manifest must pass without throwing.
    UpdateManager.validateManifest(manifest);
    // Each variant starts from a fresh copy of the valid manifest; changing only the download file
    // name, or lowering minSdk to 27, throws SecurityException.
    assertThrows(SecurityException.class, () -> UpdateManager.validateManifest(new JSONObject(manifest.toString())
        .put("downloadUrl", "https://appvendor.example/downloads/other.apk")));
    assertThrows(SecurityException.class, () -> UpdateManager.validateManifest(new JSONObject(manifest.toString()).put("minSdk", 27)));
  }

  @Test public void receiverReportsAbortAndFailureAndOpensTheConfirmationScreen() {
    // The receiver is called directly with the application context, with no activity involved.
    Application context = RuntimeEnvironment.getApplication();
    UpdateInstallReceiver receiver = new UpdateInstallReceiver();
    Intent status = new Intent("de.pribelor.app.UPDATE_STATUS");
    receiver.onReceive(context, new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
    // Abort and other failures store different messages under result in the update preferences;
    // each new status overwrites the previous message.
    assertEquals("Installation abgebrochen. Du kannst das Update erneut starten.",
        context.getSharedPreferences("update", Context.MODE_PRIVATE).getString("result", null));
    receiver.onReceive(context, new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT));
    assertEquals("Update nicht installiert. Bitte erneut versuchen.",
        context.getSharedPreferences("update", Context.MODE_PRIVATE).getString("result", null));
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // A pending user action starts the confirmation intent carried in EXTRA_INTENT;
    // FLAG_ACTIVITY_NEW_TASK is required because it is started from a non-activity context.
    receiver.onReceive(context, new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm));
    Intent started = shadowOf(context).getNextStartedActivity();
    assertEquals(confirm.getAction(), started.getAction());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }
}
