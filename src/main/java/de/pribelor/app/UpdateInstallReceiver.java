/*
 * Handles PackageInstaller status broadcasts for an update install. If the installer needs user
 * confirmation, it launches the supplied activity. Otherwise it stores a result message, which
 * MainActivity shows on its next resume, and clears "installingAt".
 */
package de.pribelor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class UpdateInstallReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    // Ignores every broadcast except the package name followed by ".UPDATE_STATUS".
    if (!(context.getPackageName() + ".UPDATE_STATUS").equals(intent.getAction())) return;
    // A missing status counts as a failure.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent action = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (action != null) {
        // NEW_TASK is needed to start an activity from a receiver. If the launch fails, the code
        // falls through and records a failure message.
        try { action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); context.startActivity(action); return; }
        catch (Exception ignored) {}
      }
    }
    String message = status == PackageInstaller.STATUS_SUCCESS ? "Update installiert."
        : status == PackageInstaller.STATUS_FAILURE_ABORTED ? "Installation abgebrochen. Du kannst das Update erneut starten."
        : "Update nicht installiert. Bitte erneut versuchen.";
    context.getSharedPreferences("update", Context.MODE_PRIVATE).edit().putString("result", message).remove("installingAt").apply();
  }
}
