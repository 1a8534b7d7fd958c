/*
 * Runs a background update loop: one worker thread ticks on a fixed delay, fetches a small JSON
 * manifest at most every CHECK_EVERY_MS, downloads and verifies the announced APK, marks it ready
 * in shared preferences, and later streams it into a PackageInstaller session. The ready version,
 * snooze deadline, failure count and relaunch flag live in the PREFS file, so they survive a
 * process restart. Touch time, foreground state and the status strings are volatile fields written
 * by the UI thread and the worker. start must run once from an activity before anything else,
 * because it hooks that activity's window and lifecycle to feed the install gate. The installer's
 * verdict comes back through onInstallStatus, which finishes, snoozes, retries after a permission
 * grant, or counts a failure.
 */
package ro.velrelor.app;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Window;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import ro.velrelor.app.fiscal.KioskLock;

/**
 * Self-updater. The app compares its own versionCode against the published
 * latest.json; when there is a newer version it downloads the APK to private
 * storage, checks its SHA-256, package name, version code and signer, and installs
 * it through the {@link android.content.pm.PackageInstaller} session API.
 *
 * <p>As device owner (Kiosk PRO) the install is requested without user action;
 * otherwise Android asks the user to confirm.
 *
 * <p>The automatic install only runs when the register is not busy, no refusal
 * snooze is active, the app is in the foreground (or is device owner), and either
 * the screen has not been touched since a fresh launch (within
 * {@code LAUNCH_WINDOW_MS}) or nobody has touched it for {@code IDLE_MS}.
 * A refusal snoozes the install for {@code SNOOZE_MS}; 3 failures clear the
 * download so it is fetched again.
 *
 * <p>Everything runs on its own single-thread executor.
 */
public final class AppUpdater {

    /**
     * Holds readyCode, readyName, readyPath, snoozeUntil, failures and relaunch; a missing key
     * reads as 0, an empty string or false.
     */
    static final String PREFS = "velrelor_update";
    /** Action of the install outcome broadcast. */
    static final String ACTION_STATUS = "ro.velrelor.app.UPDATE_STATUS";

    /**
     * Fetched by check() with its body capped at 64 KiB; it must be JSON carrying versionCode,
     * versionName, url and sha256.
     */
    static final String LATEST_URL = "https://updates.example/apk/latest.json";
    /**
     * A manifest url outside this prefix is refused before any download starts, so the APK
     * location is fixed in code.
     */
    static final String ALLOWED_PREFIX = "https://updates.example/apk/";

    // Intervals in milliseconds.
    static long FIRST_TICK_MS = 15_000;
    /**
     * A fixed delay, not a fixed rate: a long download pushes the following ticks back instead of
     * queueing them.
     */
    static long TICK_MS = 60_000;
    /**
     * Six hours between manifest checks; a failed fetch rewinds lastCheck so the next attempt
     * comes after 15 minutes instead.
     */
    static long CHECK_EVERY_MS = 6 * 60 * 60_000L;
    /**
     * Ten minutes without an intercepted touch, key or motion event counts as idle.
     */
    static long IDLE_MS = 10 * 60_000L;
    /** After a fresh launch, an untouched screen may be updated for this long. */
    static long LAUNCH_WINDOW_MS = 2 * 60_000L;
    /** Pause after a refusal or a failed install. */
    static long SNOOZE_MS = 2 * 60 * 60_000L;

    /** One updater per process. */
    private static volatile AppUpdater instance;

    /* ---- lifecycle & state ---- */

    private final Context app;
    private final SharedPreferences prefs;
    /**
     * A single thread means tick, checkNow and installSoon tasks never overlap, so the
     * read-then-write of prefs in failed() and the clearing of the download folder need no lock.
     */
    private final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor(
            r -> new Thread(r, "velrelor-update"));
    /**
     * Supplied by the caller; true means the register is in use. A null supplier is treated as
     * never busy.
     */
    private final BooleanSupplier busy;

    /** Elapsed realtime when the updater started; idle time counts from here if
     *  there was no touch. */
    private final long startedAt = SystemClock.elapsedRealtime();
    /** Elapsed realtime of the last intercepted touch or key (0 = none since launch). */
    private volatile long lastTouch = 0;
    /** Touches are intercepted — without it only the launch window opens the gate. */
    private volatile boolean tracking;
    /** The activity is in the foreground. */
    private volatile boolean resumed = true;
    /** The install permission was still missing after an aborted install; the next
     *  resume retries if it has been granted. */
    private volatile boolean waitingPermission;
    /** The current install needed the user to grant the install permission. */
    private volatile boolean askedPermission;
    /**
     * Elapsed realtime of the last manifest check; 0 forces a check on the next tick, which is how
     * start and checkNow trigger one.
     */
    private volatile long lastCheck = 0;

    /**
     * One of idle, checking, offline, latest, downloading, ready, installing, installed or error,
     * reported by status().
     */
    private volatile String state = "idle";
    /**
     * User-facing message that goes with state.
     */
    private volatile String detail = "";

    /**
     * Only the application context is kept; the activity is used just to install the touch proxy
     * and the lifecycle callbacks.
     */
    private AppUpdater(Activity activity, BooleanSupplier busy) {
        this.app = activity.getApplicationContext();
        this.busy = busy;
        this.prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        watchTouches(activity);
        watchLifecycle(activity);
    }

    /** One per process: later calls only give back the first instance. */
    public static AppUpdater start(Activity activity, BooleanSupplier busy) {
        // Later calls ignore their activity and busy arguments, so only the first activity's
        // touches and lifecycle are ever watched.
        if (instance != null) return instance;
        AppUpdater u = new AppUpdater(activity, busy);
        instance = u;
        // tickSafe must swallow every throwable, because an exception escaping a scheduled
        // repeating task would cancel all later ticks.
        u.exec.scheduleWithFixedDelay(u::tickSafe, FIRST_TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
        return u;
    }

    /**
     * Null until start has run.
     */
    static AppUpdater instance() {
        return instance;
    }

    /* ---- status ---- */

    public JSONObject status() {
        // A failure while filling the object leaves it partly filled instead of throwing; ready is
        // 0 when no download is marked.
        JSONObject o = new JSONObject();
        try {
            o.put("ok", true).put("state", state).put("info", detail)
                    .put("current", currentCode(app))
                    .put("ready", prefs.getLong("readyCode", 0))
                    .put("readyName", prefs.getString("readyName", ""))
                    .put("owner", KioskLock.isOwner(app))
                    .put("canInstall", canRequestInstalls(app));
        } catch (Exception ignored) {
        }
        return o;
    }

    /** Manual check: clears a refusal snooze and the failure count, checks at once
     *  and installs a ready version unless the register is busy. */
    public void checkNow() {
        // Runs on the worker, so the reset cannot interleave with a tick already in progress.
        exec.execute(() -> {
            prefs.edit().remove("snoozeUntil").remove("failures").apply();
            lastCheck = 0;
            // Manual mode bypasses mayInstallNow, so only the busy check can hold back the
            // install.
            tickSafe(true);
        });
    }

    /* ---- loop on the worker thread ---- */

    private void tickSafe() { tickSafe(false); }

    private void tickSafe(boolean manual) {
        try {
            tick(manual);
        } catch (Throwable t) {
            // The loop must keep running after an error.
            state = "error";
            // String.valueOf turns a null exception message into the text "null".
            detail = String.valueOf(t.getMessage());
        }
    }

    private void tick(boolean manual) throws Exception {
        // CHECK
        long now = SystemClock.elapsedRealtime();
        // lastCheck is 0 right after start and after checkNow; otherwise the check waits until
        // CHECK_EVERY_MS has passed on the elapsed clock.
        if (lastCheck == 0 || (now - lastCheck) >= CHECK_EVERY_MS) {
            lastCheck = now;
            check();
        }
        // A manual check installs whenever the register is not busy; the automatic
        // one waits for a quiet moment.
        if (readyFile() != null && (manual ? !isBusy() : mayInstallNow())) install();
    }

    private boolean isBusy() {
        // Called from the worker thread, so the supplier must tolerate being read off the UI
        // thread.
        return busy != null && busy.getAsBoolean();
    }

    /* ---- the install decision ---- */

    private boolean mayInstallNow() {
        // Cheapest and hardest vetoes first: busy, snooze, background; only then the touch-based
        // timing.
        if (isBusy()) return false;
        // The snooze uses wall-clock time, so the persisted deadline still holds after a reboot,
        // when elapsed realtime restarts from zero.
        if (System.currentTimeMillis() < prefs.getLong("snoozeUntil", 0)) return false;
        // In the background only the device owner may install.
        if (!resumed && !KioskLock.isOwner(app)) return false;
        long now = SystemClock.elapsedRealtime();
        // Example: the updater started at 100000 ms, it is now 200000 ms and nothing was touched,
        // so 100000 < 120000 and quiet is true; any touch ends this window for good.
        boolean quiet = lastTouch == 0 && (now - startedAt) < LAUNCH_WINDOW_MS;
        // Idle only counts if touches are actually being intercepted.
        boolean idle = tracking && (now - Math.max(lastTouch, startedAt)) >= IDLE_MS;
        // Example: start at 0, last touch at 300000, now 900000, so 600000 ≥ IDLE_MS and idle is
        // true; without tracking only the launch window can return true.
        return quiet || idle;
    }

    /* ---- downloading & verifying ---- */

    private void check() throws Exception {
        state = "checking";
        JSONObject latest;
        try {
            // The 64 KiB cap keeps a bad or huge response from being buffered whole in memory.
            latest = new JSONObject(new String(get(LATEST_URL, 64 * 1024, null),
                    StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Offline: try again sooner than the regular check.
            state = "offline";
            detail = "Nu s-a putut afla ultima versiune: " + e.getMessage();
            // Example: with now = N, lastCheck becomes N − 21600000 + 900000, so now − lastCheck
            // reaches CHECK_EVERY_MS at N + 900000, fifteen minutes later.
            lastCheck = SystemClock.elapsedRealtime() - CHECK_EVERY_MS + 15 * 60_000L; // retry soon
            return;
        }
        // A missing versionCode reads as 0, which is never above the installed code, so the app is
        // then reported as up to date.
        long code = latest.optLong("versionCode", 0);
        String name = latest.optString("versionName", "");
        String url = latest.optString("url", "");
        // Lowercased because toHex emits lowercase, so an uppercase hash in the manifest still
        // matches.
        String sha = latest.optString("sha256", "").toLowerCase(Locale.ROOT);

        long current = currentCode(app);
        // currentCode returns Long.MAX_VALUE when the package lookup fails, and then no manifest
        // version counts as newer.
        if (code <= current) {
            // We are up to date: the old download and its 'ready' marker are cleaned up.
            clearReady();
            state = "latest";
            detail = "Aplicatia e la zi (" + versionName(app) + ").";
            return;
        }
        // Exactly 64 lowercase hex digits, the length of a hex SHA-256.
        if (!url.startsWith(ALLOWED_PREFIX) || !sha.matches("[0-9a-f]{64}")) {
            state = "error";
            detail = "Adresa versiunii noi nu e de la VelreLor.";
            return;
        }
        // The same version is already on disk, so the download is skipped; a different code falls
        // through and replaces the old file.
        if (prefs.getLong("readyCode", 0) == code && readyFile() != null) {
            state = "ready";
            return; // already fetched
        }

        // Fetch: only one downloaded version is kept in the update folder.
        state = "downloading";
        detail = "Se descarca " + name + ".";
        File dir = new File(app.getFilesDir(), "update");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Nu se poate face folderul de actualizare.");
        }
        File[] old = dir.listFiles();
        // Emptying the folder keeps a single APK on disk; the old readyPath then points at
        // nothing, so readyFile returns null until new keys are written.
        if (old != null) for (File f : old) f.delete();
        File file = new File(dir, "velrelor-" + code + ".apk");

        // The hash is computed while the bytes are written, so no second pass over the file is
        // needed.
        byte[] digest = download(url, file);
        // On a mismatch lastCheck is not rewound, so the next download attempt waits for the
        // regular check, up to CHECK_EVERY_MS later.
        if (!toHex(digest).equals(sha)) {
            file.delete();
            state = "error";
            detail = "Fisierul descarcat nu are suma asteptata; se incearca din nou mai tarziu.";
            return;
        }
        // The package manager agrees with the manifest about package, code and signer?
        String invalid = verifyArchive(file, code);
        if (invalid != null) {
            file.delete();
            state = "error";
            detail = invalid;
            return;
        }
        // The ready marker is written only after both the hash and the archive checks pass.
        prefs.edit()
                .putLong("readyCode", code)
                .putString("readyName", name)
                .putString("readyPath", file.getAbsolutePath())
                .apply();
        state = "ready";
        detail = "Versiunea " + name + " e descarcata; se instaleaza cand tableta sta.";
    }

    /** Returns an error message if the APK is not this app with the announced
     *  version code and the installed app's signer, otherwise null. */
    private String verifyArchive(File apk, long expectedCode) {
        PackageManager pm = app.getPackageManager();
        // API 28 introduced GET_SIGNING_CERTIFICATES with key-rotation history; older releases
        // only have GET_SIGNATURES.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (archive == null) return "Fisierul descarcat nu este o aplicatie Android.";
        if (!app.getPackageName().equals(archive.packageName))
            return "Fisierul descarcat nu este aplicatia VelreLor.";
        // Compared with the manifest's code, so a manifest cannot announce one version and deliver
        // a different one.
        if (codeOf(archive) != expectedCode)
            return "Fisierul descarcat are alta versiune decat cea anuntata.";
        try {
            // Read with the same flags as the archive, so both signer lists come from the same
            // API.
            PackageInfo installed = pm.getPackageInfo(app.getPackageName(), flags);
            Signature[] mine = signers(installed);
            Signature[] theirs = signers(archive);
            if (theirs != null && theirs.length > 0 && !sameSigner(mine, theirs))
                return "Fisierul descarcat nu e semnat de VelreLor.";
        } catch (PackageManager.NameNotFoundException e) {
            return "Aplicatia instalata nu se gaseste.";
        }
        return null;
    }

    private static Signature[] signers(PackageInfo p) {
        if (Build.VERSION.SDK_INT >= 28 && p.signingInfo != null) {
            // With several signers, the current signer set is used; with one signer, its rotation
            // history is used, and sameSigner takes the last entry of the installed list.
            return p.signingInfo.hasMultipleSigners()
                    ? p.signingInfo.getApkContentsSigners()
                    : p.signingInfo.getSigningCertificateHistory();
        }
        // Before API 28, or when signingInfo is absent, the plain signature array is used.
        return p.signatures;
    }

    /** True if the last signer of the installed app is among the archive's signers. */
    private static boolean sameSigner(Signature[] installed, Signature[] archive) {
        // Missing or empty signer lists on either side count as a mismatch.
        if (installed == null || archive == null
                || installed.length == 0 || archive.length == 0) return false;
        // Only the installed app's last signer is matched against every archive signer, so an
        // archive signed with a rotated key whose history still contains that signer passes.
        Signature current = installed[installed.length - 1];
        for (Signature s : archive) {
            // Compares the encoded certificate bytes.
            if (java.util.Arrays.equals(current.toByteArray(), s.toByteArray())) return true;
        }
        return false;
    }

    /** The body goes to the sink if one is given — otherwise into memory, in which
     *  case the byte limit also protects against running out of memory. */
    private byte[] get(String url, int limit, OutputStream sink) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The read timeout bounds each wait between reads, not the whole download.
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        c.setRequestProperty("User-Agent", "VelreLorApp/" + versionName(app));
        try {
            int code = c.getResponseCode();
            // Any status other than 200 becomes an IOException; for the manifest, check() reports
            // that as offline.
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream body = sink == null ? new ByteArrayOutputStream() : null;
                byte[] buf = new byte[16 * 1024];
                long total = 0;
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // The running total is checked before writing, so a chunk that crosses the
                    // limit is never passed to the sink or buffer.
                    if (total > limit) throw new IOException("Raspuns prea mare.");
                    if (sink != null) sink.write(buf, 0, n);
                    else body.write(buf, 0, n);
                }
                // With a sink the returned array is empty; the body has already gone to the sink.
                return body == null ? new byte[0] : body.toByteArray();
            }
        } finally {
            // Runs on every path, including the size-limit and status exceptions.
            c.disconnect();
        }
    }

    private byte[] download(String url, final File dest) throws Exception {
        // Each write goes to the file and the digest together, so the hash covers exactly the
        // bytes written to disk.
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (OutputStream fos = new FileOutputStream(dest)) {
            // Every byte goes through the digest -> the file is never read back.
            get(url, 200 * 1024 * 1024, new OutputStream() {
                // Single-byte writes are forwarded as well, so no write path skips the digest.
                @Override public void write(int b) throws IOException { fos.write(b); digest.update((byte) b); }
                @Override public void write(byte[] b, int off, int len) throws IOException {
                    fos.write(b, off, len); digest.update(b, off, len);
                }
            });
        }
        // Called after the file stream has closed, so the returned hash matches the complete file.
        return digest.digest();
    }

    /* ---- the ready version ---- */

    /** The fetched APK belonging to the 'ready' version, or null. */
    private File readyFile() {
        // A missing marker reads as 0, which is never above the installed code, so the method
        // returns null.
        long code = prefs.getLong("readyCode", 0);
        // After a successful update the installed code equals readyCode, so the stale marker
        // yields null; check() later deletes it through clearReady.
        if (code <= currentCode(app)) return null; // we ARE this version now
        String path = prefs.getString("readyPath", "");
        File f = path.isEmpty() ? null : new File(path);
        return f != null && f.isFile() ? f : null;
    }

    /** Deletes the fetched APK, its 'ready' marker and the failure count. */
    void clearReady() {
        // Deletes the file first, then the keys; failures goes too, so a new download starts with
        // a fresh count.
        String path = prefs.getString("readyPath", "");
        if (!path.isEmpty()) new File(path).delete();
        prefs.edit().remove("readyCode").remove("readyName").remove("readyPath")
                .remove("failures").apply();
    }

    /* ---- the install itself ---- */

    private void install() throws IOException {
        // Re-read here because installSoon calls install directly, without going through tick.
        File apk = readyFile();
        if (apk == null) return;
        state = "installing";
        detail = "Se instaleaza " + prefs.getString("readyName", "") + ".";
        // Device owner decides both the permission expectation and, on API 31+, whether user
        // action is required.
        boolean auto = KioskLock.isOwner(app);
        // Without device owner and without the install permission Android will ask
        // the user for it first.
        askedPermission = !auto && !canRequestInstalls(app);

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Restricts the session to this app's package name.
        params.setAppPackageName(app.getPackageName());
        // Tells the installer the full size up front so it can reserve space.
        params.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= 31) {
            // Device owner installs silently; otherwise the user confirms.
            params.setRequireUserAction(
                    auto ? PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                         : PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }

        // From here on, any IOException or RuntimeException abandons this session id in the catch
        // below.
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("velrelor.apk", 0, apk.length())) {
                // 64 KiB copy buffer; the session stream is opened with the exact APK length.
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // Flushes the written bytes to the installer's storage before commit.
                session.fsync(out);
            }
            Intent cb = new Intent(app, UpdateReceiver.class).setAction(ACTION_STATUS);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // On API 31+ a PendingIntent must state its mutability; mutable lets the installer add
            // its status extras to the broadcast.
            if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
            // The session id as the request code gives each session its own PendingIntent.
            PendingIntent pending = PendingIntent.getBroadcast(app, sessionId, cb, flags);
            // Set right before the commit; cleared again if the install fails.
            prefs.edit().putBoolean("relaunch", true).apply();
            // commit returns at once; the outcome arrives later through this PendingIntent as an
            // ACTION_STATUS broadcast.
            session.commit(pending.getIntentSender());
        } catch (IOException | RuntimeException e) {
            // Abandoning releases the staged bytes; failed() counts the failure and snoozes, and
            // rethrowing lets tickSafe overwrite detail with the raw exception message.
            installer.abandonSession(sessionId);
            failed("Instalarea nu a pornit: " + e.getMessage());
            throw e;
        }
    }

    /** Status coming back from the PackageInstaller. */
    void onInstallStatus(int status, String message) {
        // On success only the state changes; the relaunch flag set before commit stays true.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            state = "installed";
            return;
        }
        // No version change followed, so there is nothing to relaunch.
        prefs.edit().putBoolean("relaunch", false).apply();
        // STATUS_FAILURE_ABORTED covers both a dismissed install prompt and a dismissed permission
        // prompt.
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            // The user dismissed the install (or the permission prompt).
            prefs.edit().putLong("snoozeUntil", System.currentTimeMillis() + SNOOZE_MS).apply();
            if (askedPermission) {
                // The permission may have just been granted: install at once, or
                // retry on the next resume.
                askedPermission = false;
                // If the permission is now granted, retry right away; otherwise the next resume of
                // the watched activity retries through watchLifecycle.
                if (canRequestInstalls(app)) installSoon();
                else waitingPermission = true;
                return;
            }
            // A plain refusal is snoozed without counting as a failure.
            state = "ready";
            // Keeps the download and the failure count; the snooze alone delays the next automatic
            // attempt.
            detail = "Actualizarea a fost amanata; se intreaba din nou peste 2 ore.";
            return;
        }
        // Every other non-success status counts as a failure, with the installer's message
        // appended when there is one.
        failed("Android nu a instalat versiunea noua (" + status
                + (message == null ? "" : ": " + message) + ").");
    }

    /** Lifts the snooze and retries the install shortly. */
    private void installSoon() {
        // Removing the snooze also lets normal ticks install if this scheduled try is skipped
        // because the register is busy.
        prefs.edit().remove("snoozeUntil").apply();
        state = "ready";
        // 1.5 s delay on the worker thread.
        exec.schedule(() -> {
            try {
                // Only the busy check applies here, not the snooze, foreground or touch gates.
                if (!isBusy() && readyFile() != null) install();
            } catch (Throwable t) {
                state = "error";
                detail = String.valueOf(t.getMessage());
            }
        }, 1500, TimeUnit.MILLISECONDS);
    }

    private void failed(String message) {
        // Example: failures goes 2 → 3, so clearReady deletes the APK and removes the count; the
        // next check downloads it again.
        int n = prefs.getInt("failures", 0) + 1;
        prefs.edit().putInt("failures", n)
                .putLong("snoozeUntil", System.currentTimeMillis() + SNOOZE_MS).apply();
        if (n >= 3) clearReady(); // we re-fetch the clean copy next time
        state = "error";
        detail = message;
    }

    /* ---- watching the activity ---- */

    /** Wraps the window callback to stamp every touch, key and generic motion event. */
    private void watchTouches(Activity activity) {
        // A RuntimeException while wrapping leaves tracking false, so idle never opens the install
        // gate.
        try {
            Window window = activity.getWindow();
            Window.Callback original = window.getCallback();
            // Without a callback there is nothing to forward to, so no proxy is installed and
            // tracking stays false.
            if (original == null) return;
            // A dynamic proxy implements every Window.Callback method by forwarding it to the
            // original callback.
            window.setCallback((Window.Callback) Proxy.newProxyInstance(
                    Window.Callback.class.getClassLoader(),
                    new Class<?>[]{Window.Callback.class},
                    (Object proxy, Method method, Object[] args) -> {
                        String name = method.getName();
                        // Only the three dispatch methods stamp lastTouch; every call, stamped or
                        // not, still reaches the original.
                        if ("dispatchTouchEvent".equals(name) || "dispatchKeyEvent".equals(name)
                                || "dispatchGenericMotionEvent".equals(name)) {
                            lastTouch = SystemClock.elapsedRealtime();
                        }
                        try {
                            return method.invoke(original, args);
                        } catch (InvocationTargetException e) {
                            // Rethrows the original callback's own exception instead of the
                            // reflection wrapper.
                            throw e.getCause() != null ? e.getCause() : e;
                        }
                    }));
            // Set only after the proxy is in place.
            tracking = true;
        } catch (RuntimeException e) {
            tracking = false;
        }
    }

    private void watchLifecycle(Activity activity) {
        // Registered on the Application, so the callbacks fire for every activity and are filtered
        // by identity below.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity a) {
                if (a == activity) {
                    resumed = true;
                    // Picks up the permission the user may have granted in settings while the
                    // activity was paused.
                    if (waitingPermission && canRequestInstalls(app)) {
                        waitingPermission = false;
                        installSoon();
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity a) {
                // Pausing the watched activity makes mayInstallNow refuse unless the app is device
                // owner.
                if (a == activity) resumed = false;
            }

            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
        });
    }

    /* ---- helpers ---- */

    static long codeOf(PackageInfo p) {
        // getLongVersionCode includes the major version bits; before API 28 only the int
        // versionCode exists.
        if (Build.VERSION.SDK_INT >= 28) return p.getLongVersionCode();
        return p.versionCode;
    }

    static long currentCode(Context context) {
        try {
            return codeOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            // Long.MAX_VALUE makes every compared version look old, which blocks both check and
            // readyFile.
            return Long.MAX_VALUE;
        }
    }

    static String versionName(Context context) {
        try {
            // Used in the User-Agent header and the up-to-date message; an empty string if the
            // lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    static boolean canRequestInstalls(Context context) {
        // Below API 26 this per-app permission does not exist, so true is returned.
        return Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls();
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // A Byte formatted with %02x prints its unsigned value, e.g. −1 gives "ff" and 10 gives
        // "0a"; 32 digest bytes give 64 characters.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }
}
