/*
 * Puts an Activity into Android lock-task mode and takes it out again. start and stop hand their
 * work to onUi, which runs it on the UI thread and waits up to five seconds. A RuntimeException or
 * a timeout becomes a message, and success becomes null. When the app is device owner, start first
 * allowlists its own package and, from API 28, clears all lock-task features. stop empties that
 * allowlist after unlocking.
 */
package ro.velrelor.app.fiscal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ro.velrelor.app.KioskAdmin;

/**
 * Modul kiosk: blocheaza tableta pe aplicatie prin API-ul <b>LockTask</b>. Cand aplicatia este
 * proprietarul dispozitivului ({@link ro.velrelor.app.KioskAdmin}), isi permite singura LockTask-ul
 * si dezactiveaza functiile de sistem din timpul blocarii.
 */
public final class KioskLock {

    private KioskLock() {}

    /** Aplicatia este proprietarul dispozitivului (device owner). */
    public static boolean isOwner(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Without a DevicePolicyManager the app counts as not owner.
        return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
    }

    /** Suntem blocati pe aplicatie? */
    public static boolean isOn(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        // Full lock-task mode and screen pinning both count as on, since only LOCK_TASK_MODE_NONE
        // gives false.
        return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /** Porneste kioskul (fixeaza aplicatia). Intoarce eroarea, sau null daca a reusit. */
    public static String start(Activity activity) {
        return onUi(activity, () -> {
            if (isOwner(activity)) {
                DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName admin = new ComponentName(activity, KioskAdmin.class);
                // An allowlisted package lets startLockTask lock directly. Without owner rights
                // the call below gives Android's screen pinning instead.
                dpm.setLockTaskPackages(admin, new String[]{activity.getPackageName()});
                if (Build.VERSION.SDK_INT >= 28) dpm.setLockTaskFeatures(admin, 0); // 0 = nicio functie de sistem permisa
            }
            // Skipped when already locked, so a repeated start only reapplies the window flags.
            if (!isOn(activity)) activity.startLockTask();
            // ecranul ramane aprins, iar barele de sistem sunt ascunse
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            android.view.View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        });
    }

    /** Iese din kiosk (deblocheaza). Intoarce eroarea, sau null daca a reusit. */
    public static String stop(Activity activity) {
        return onUi(activity, () -> {
            if (isOn(activity)) activity.stopLockTask();
            if (isOwner(activity)) {
                DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
                dpm.setLockTaskPackages(new ComponentName(activity, KioskAdmin.class), new String[0]);
            }
            activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Zero clears every system UI flag that start set.
            activity.getWindow().getDecorView().setSystemUiVisibility(0);
        });
    }

    /** Ruleaza actiunea pe firul UI si asteapta cel mult 5 secunde;
     * intoarce eroarea (null = reusit). */
    private static String onUi(Activity activity, Runnable action) {
        // A one-element array lets the UI-thread lambda pass its error back to the waiting thread.
        String[] error = {null};
        CountDownLatch done = new CountDownLatch(1);
        // When called from the UI thread itself, runOnUiThread runs the action at once, so the
        // wait below returns immediately.
        activity.runOnUiThread(() -> {
            try { action.run(); }
            catch (RuntimeException e) { error[0] = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(); }
            finally { done.countDown(); }
        });
        try {
            // On timeout the message is returned, yet the action may still run later on the UI
            // thread.
            return done.await(5, TimeUnit.SECONDS) ? error[0]
                    : "Tableta nu a raspuns la timp.";
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the interrupted await cleared.
            Thread.currentThread().interrupt();
            return "Intrerupt.";
        }
    }
}
