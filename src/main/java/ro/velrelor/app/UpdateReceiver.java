/*
 * Handles two broadcasts around a self-update. The main receiver reads a PackageInstaller status:
 * a pending user action opens the system confirmation, and every other status, with a missing one
 * counted as failure, goes to the live AppUpdater if there is one. The nested Replaced receiver
 * runs after the package has been replaced: it deletes the downloaded APK, clears the stored
 * update state and restarts the app when a relaunch was requested.
 */
package ro.velrelor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;

/**
 * Primeste statusul instalarii unei actualizari: deschide confirmarea
 * ceruta de Android sau raporteaza rezultatul catre AppUpdater.
 */
public class UpdateReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (!"ro.velrelor.app.UPDATE_STATUS".equals(intent.getAction())) return;

        // An intent without a status counts as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android cere confirmarea utilizatorului.
            Intent confirm = extra(intent, Intent.EXTRA_INTENT);
            // With no confirmation intent attached, nothing is opened or reported.
            if (confirm != null) {
                // Needed because a receiver's Context is not an activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirm);
                } catch (RuntimeException e) {
                    // The failure is reported in place of the confirmation, so the updater does
                    // not keep waiting for it.
                    report(PackageInstaller.STATUS_FAILURE, "intrebarea lui Android nu s-a putut deschide");
                }
            }
        } else {
            report(status, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }

    @SuppressWarnings("deprecation")
    private static Intent extra(Intent intent, String name) {
        // API 33 added the typed getParcelableExtra; older versions use the deprecated untyped
        // form.
        return Build.VERSION.SDK_INT >= 33
                ? intent.getParcelableExtra(name, Intent.class)
                : intent.getParcelableExtra(name);
    }

    private static void report(int status, String message) {
        AppUpdater updater = AppUpdater.instance();
        // With no updater instance alive, the status is dropped.
        if (updater != null) updater.onInstallStatus(status, message);
    }

    /**
     * Dupa inlocuirea pachetului: sterge APK-ul descarcat, curata starea
     * actualizarii si, daca s-a cerut, redeschide aplicatia.
     */
    public static class Replaced extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
            SharedPreferences prefs = context.getSharedPreferences("velrelor_update", Context.MODE_PRIVATE);
            String apk = prefs.getString("readyPath", "");
            // The result of the delete is ignored, and readyPath is removed from the preferences
            // either way.
            if (!apk.isEmpty()) new File(apk).delete();
            // Read before the edit below resets it to false, so each requested relaunch happens
            // only once.
            boolean relaunch = prefs.getBoolean("relaunch", false);
            prefs.edit()
                    .remove("readyCode").remove("readyName").remove("readyPath")
                    .remove("failures").remove("snoozeUntil")
                    .putBoolean("relaunch", false)
                    .apply();
            if (relaunch) {
                Intent launch = new Intent(context, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    context.startActivity(launch);
                } catch (RuntimeException ignored) {
                    // Pornirea din fundal poate fi refuzata; nu e fatal.
                }
            }
        }
    }
}
