/*
 * Fetches a release manifest from a fixed update host, downloads the APK it names, verifies it
 * against both the manifest and the installed app, and passes it to the system package installer.
 * check() validates the manifest and stores it in release. download() calls check() again, streams
 * the file to a temporary name, verifies it and renames it to the apk path. install() verifies
 * that file again against the stored release and commits an installer session. verify() throws
 * while release is null, so install() fails unless a check or download ran earlier on the same
 * instance. waitingPermission and the "installingAt" preference decide when repeated install()
 * calls return without doing anything.
 */
package de.pribelor.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class UpdateManager {
    /**
     * Request code that install() passes to startActivityForResult when it opens the
     * unknown-sources settings screen.
     */
    static final int PERMISSION = 12;

    private final Activity activity;
    private final File apk;
    /**
     * Last manifest accepted by validateManifest; it is set even when no newer version is
     * available.
     */
    private JSONObject release;
    /**
     * Set while the settings screen for install permission is open; cleared by
     * permissionReturned() or by an install() call that already has the permission.
     */
    private boolean waitingPermission = false;

    UpdateManager(Activity activity) {
        this.activity = activity;
        apk = new File(activity.getCacheDir(), "pribelor-update.apk");
    }

    /**
     * Every request goes through this check, so the manifest's downloadUrl must also pass it
     * before any bytes are read.
     */
    private HttpURLConnection connection(String url) throws Exception {
        URL u = new URL(url);
        // Only plain HTTPS requests to the update host, without credentials, query or fragment.
        if (!"https".equals(u.getProtocol()) || !"appvendor.example".equals(u.getHost())
                || u.getPort() != -1 || u.getUserInfo() != null || u.getQuery() != null
                || u.getRef() != null) {
            throw new SecurityException();
        }
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        // A redirect therefore arrives as a non-200 status, which the callers reject, instead of
        // being followed to another host.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(12000);
        c.setReadTimeout(20000);
        // Asks for an uncompressed body so the Content-Length header can be compared with the
        // manifest's byte count.
        c.setRequestProperty("Accept-Encoding", "identity");
        return c;
    }

    /**
     * A missing key or a value of the wrong type makes the JSON getters throw before the range
     * checks run; any failed rule throws SecurityException.
     */
    static void validateManifest(JSONObject value) throws Exception {
        String versionName = value.getString("versionName");
        long bytes = value.getLong("bytes");
        // The size must lie between 1000 and 104857600 bytes, and the download URL must follow
        // from versionName, so "1.2.3" only allows a path ending in app-1.2.3.apk.
        if (!value.getBoolean("ok") || value.getInt("schemaVersion") != 1
                || !BuildConfig.APPLICATION_ID.equals(value.getString("applicationId"))
                || !versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                || value.getInt("versionCode") < 1 || bytes < 1000
                || bytes > 100L * 1024L * 1024L
                || !value.getString("sha256").matches("[a-f0-9]{64}")
                || !value.getString("downloadUrl").equals(
                    "https://appvendor.example/downloads/app-" + versionName + ".apk")
                || value.getInt("minSdk") < Build.VERSION_CODES.P) {
            throw new SecurityException();
        }
    }

    /**
     * Throws if the status is not 200, if the body is larger than 32768 bytes, or if validation
     * fails; otherwise it returns a summary for the caller.
     */
    synchronized JSONObject check() throws Exception {
        HttpURLConnection c = connection("https://appvendor.example/api/v1/app/release");
        try {
            if (c.getResponseCode() != 200) {
                throw new IOException();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = c.getInputStream()) {
                byte[] buffer = new byte[2048];
                for (int length; (length = input.read(buffer)) != -1;) {
                    output.write(buffer, 0, length);
                    // Checked after each write, so a 32769-byte body fails while one of exactly
                    // 32768 bytes is accepted.
                    if (output.size() > 32768) {
                        throw new IOException();
                    }
                }
            }
            JSONObject value = new JSONObject(output.toString(
                StandardCharsets.UTF_8.name()));
            validateManifest(value);
            release = value;
            // validateManifest already requires minSdk to be at least API 28; this checks it
            // against the running device.
            boolean compatible = value.getInt("minSdk") <= Build.VERSION.SDK_INT;
            // An update counts only when the device is compatible, the versionCode is greater than
            // the build's own and the package name matches.
            boolean available = compatible && value.getInt("versionCode") > BuildConfig.VERSION_CODE
                    && activity.getPackageName().equals(value.getString("applicationId"));
            return new JSONObject().put("ok", true).put("available", available)
                    .put("compatible", compatible)
                    .put("versionName", value.getString("versionName"))
                    .put("bytes", value.getLong("bytes"))
                    .put("installedVersion", BuildConfig.VERSION_NAME);
        } finally {
            c.disconnect();
        }
    }

    /**
     * Returns lowercase hex so it can be compared with the manifest's sha256, which must match
     * [a-f0-9]{64}; for example byte -1 gives 255 after masking and becomes "ff", and byte 10
     * becomes "0a".
     */
    private static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int length; (length = input.read(buffer)) != -1;) {
                digest.update(buffer, 0, length);
            }
        }
        StringBuilder out = new StringBuilder();
        for (byte b : digest.digest()) {
            out.append(String.format(Locale.ROOT, "%02x", b & 255));
        }
        return out.toString();
    }

    /**
     * Checks size and hash first, then reads the archive's package info, so later calls depend on
     * release and on the file's current contents.
     */
    private void verify(File file) throws Exception {
        if (release == null || file.length() != release.getLong("bytes")
                || !hash(file).equals(release.getString("sha256"))) {
            throw new SecurityException();
        }
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive =
            pm.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(),
            PackageManager.GET_SIGNING_CERTIFICATES);
        // The archive must be the same package, carry exactly the manifest's version code and
        // name, be newer than the installed version and support this SDK level.
        if (archive == null || !archive.packageName.equals(installed.packageName)
                || archive.getLongVersionCode() != release.getLong("versionCode")
                || archive.getLongVersionCode() <= installed.getLongVersionCode()
                || !archive.versionName.equals(release.getString("versionName"))
                || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
                || archive.signingInfo == null || installed.signingInfo == null) {
            throw new SecurityException();
        }
        // The update must be signed by exactly the same single signer as the installed app.
        Signature[] installedSigners =
            installed.signingInfo.getApkContentsSigners();
        Signature[] archiveSigners = archive.signingInfo.getApkContentsSigners();
        if (installedSigners.length != 1 || archiveSigners.length != 1
                || !Arrays.equals(installedSigners[0].toByteArray(),
                archiveSigners[0].toByteArray())) {
            throw new SecurityException();
        }
    }

    /**
     * Calls check() first so the URL, size and hash come from a manifest fetched in the same call.
     */
    synchronized JSONObject download() throws Exception {
        if (!check().getBoolean("available")) {
            return new JSONObject().put("ok", false).put("error", "no_update");
        }
        File temp = new File(activity.getCacheDir(), "pribelor-update.part");
        HttpURLConnection c = connection(release.getString("downloadUrl"));
        try {
            // A missing length header reads as -1 and fails this comparison, just as a wrong
            // length does.
            if (c.getResponseCode() != 200
                    || c.getContentLengthLong() != release.getLong("bytes")) {
                throw new IOException();
            }
            long written = 0;
            try (InputStream input = c.getInputStream();
                    FileOutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[65536];
                for (int length; (length = input.read(buffer)) != -1;) {
                    // Interruption is checked only after each read returns, so a blocked read ends
                    // through the read timeout.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException();
                    }
                    written += length;
                    // Stops as soon as the running total passes the declared size, before the
                    // extra bytes are written.
                    if (written > release.getLong("bytes")) {
                        throw new SecurityException();
                    }
                    output.write(buffer, 0, length);
                }
                // Forces the data to disk before the file is hashed and inspected.
                output.getFD().sync();
            }
            verify(temp);
            // Any earlier verified APK is removed first; if it cannot be removed the new file
            // stays at the temporary name and the finally block deletes it.
            if (apk.exists() && !apk.delete()) {
                throw new IOException();
            }
            if (!temp.renameTo(apk)) {
                throw new IOException();
            }
            return new JSONObject().put("ok", true).put("ready", true)
                    .put("versionName", release.getString("versionName"));
        } finally {
            c.disconnect();
            // After a successful rename the temporary file no longer exists, so this only removes
            // partial or rejected downloads.
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /**
     * Returns early while a permission request is pending or an install was committed in the last
     * five minutes; a stored value of 0 means none has been recorded.
     */
    synchronized void install() throws Exception {
        SharedPreferences preferences =
            activity.getSharedPreferences("update", Activity.MODE_PRIVATE);
        long installingAt = preferences.getLong("installingAt", 0);
        // Do nothing while waiting for the permission or while an install started less than five minutes ago.
        if (waitingPermission || installingAt > 0
                && System.currentTimeMillis() - installingAt < 300000) {
            return;
        }
        // Re-verifies because the cached file may have changed since download().
        verify(apk);
        // Without the permission it opens the settings screen and returns; the caller must call
        // install() again after permissionReturned().
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            waitingPermission = true;
            activity.startActivityForResult(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())), PERMISSION);
            return;
        }
        waitingPermission = false;
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(activity.getPackageName());
        params.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 onward the user is asked to confirm each install.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }
        // The session id also serves as the PendingIntent request code, so each session gets its
        // own status broadcast.
        int id = installer.createSession(params);
        boolean committed = false;
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (FileInputStream input = new FileInputStream(apk);
                    OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[65536];
                for (int length; (length = input.read(buffer)) != -1;) {
                    output.write(buffer, 0, length);
                }
                session.fsync(output);
            }
            Intent intent = new Intent(activity, UpdateInstallReceiver.class)
                    .setAction(activity.getPackageName() + ".UPDATE_STATUS");
            // The result of the install is delivered as a broadcast to UpdateInstallReceiver.
            session.commit(PendingIntent.getBroadcast(activity, id, intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            committed = true;
            // Recorded only after commit succeeds, which starts the five-minute window checked at
            // the top of this method.
            activity.getSharedPreferences("update", Activity.MODE_PRIVATE).edit()
                .putLong("installingAt", System.currentTimeMillis()).apply();
        } finally {
            // Any exception before commit abandons the session, so no unfinished session is left
            // behind.
            if (!committed) {
                installer.abandonSession(id);
            }
        }
    }

    /**
     * Returns true only when a settings request was pending and the permission is now granted; the
     * flag is cleared either way.
     */
    boolean permissionReturned() {
        boolean waiting = waitingPermission;
        waitingPermission = false;
        return waiting && activity.getPackageManager().canRequestPackageInstalls();
    }
}
