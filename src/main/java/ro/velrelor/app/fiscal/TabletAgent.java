/*
 * Runs the tablet's side of the web view's local agent protocol: handle parses a JSON request,
 * picks a worker by path, and route turns the path into a JSON answer built from the fiscal
 * device, a raw network printer, the card terminal, the stored settings or the kiosk lock. Three
 * executors keep the work apart, and fiscal documents and settings writes are serialised on one
 * thread. Info and cancel calls get their own short threads. Drivers for the fiscal device and the
 * card terminal are built from the tablet preferences over a USB, Bluetooth or TCP link. Shared
 * volatile fields (fiscal, check, busy, posTerminal, posLast) carry state between those threads
 * and feed the updater's in-progress callback.
 */
package ro.velrelor.app.fiscal;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.velrelor.app.AppUpdater;

/**
 * Answers the web view's agent requests on the tablet itself: fiscal device, raw ticket printing,
 * card terminal, configuration and kiosk.
 *
 * <p><b>Fiscal operations never touch the main thread.</b> They run one at a time on a dedicated
 * single-thread executor. Printing runs on a separate pool so raw tickets do not queue behind a
 * slow fiscal report.</p>
 *
 * <p><b>Idempotency:</b> a fiscal document sent with a key has its outcome recorded under the
 * {@code velrelor_fiscal_done} preferences, and a repeated call with the same key replays that
 * result tagged {@code replayed=true}. Requests rejected with a status, timeouts, NOT_CONNECTED
 * and results where nothing was sent are not recorded, so they can be retried with the same key.</p>
 */
public final class TabletAgent {

    /**
     * Preferences file for the tablet's device settings: the fiscal link and brand, credentials,
     * the card terminal choice, and the last late card result under posLate.
     */
    static final String PREFS = "velrelor_fiscal";
    /**
     * A separate preferences file. It maps each idempotency key to a JSON string {at, r}, where at
     * is the save time in milliseconds and r is the response body as it was first returned. prune
     * uses at to order entries by age.
     */
    static final String IDEMPOTENCY = "velrelor_fiscal_done";
    /**
     * Broadcast action for the USB permission dialog. requestUsbPermission builds its
     * PendingIntent from this action, limited to the app's own package.
     */
    static final String USB_PERMISSION = "ro.velrelor.app.USB_PERMISSION";

    /** Single permission request code, echoed back by the dialog result. */
    public static final int BT_PERMISSION_REQUEST = 4711;

    /** How long the card terminal is still listened to for a late result after a sale. */
    static int lateWindowMs = 180000;

    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * Being single-threaded, this executor runs fiscal documents, background self-checks, the
     * settings write and the final close strictly in submission order. Two of them never talk to
     * the device at the same time.
     */
    private final ExecutorService fiscalExec = Executors.newSingleThreadExecutor(r ->
            new Thread(r, "velrelor-fiscal"));
    /**
     * Two threads, so two raw tickets can be sent to different printers at once without either
     * waiting for the fiscal queue.
     */
    private final ExecutorService printExec = Executors.newFixedThreadPool(2, r ->
            new Thread(r, "velrelor-print"));

    /**
     * Cached driver, built lazily by fiscal(). saveConfig and shutdown close it on the fiscal
     * thread, and saveConfig sets it to null so the next operation rebuilds it from the new
     * settings.
     */
    private volatile FiscalDevice fiscal;
    /**
     * Cached self-check written by refreshCheck. It is null until the first check and again after
     * a settings save, which makes health wait briefly for a fresh one.
     */
    private volatile JSONObject check;
    /**
     * Milliseconds of the last self-check. health refreshes once this is more than 60000 ms old.
     */
    private volatile long checkAt;
    /**
     * True only while run() has an operation on the device. health reads it to avoid queuing a
     * self-check behind a document, and the updater callback reads it too.
     */
    private volatile boolean busy;

    // ---- card terminal ----
    private final ExecutorService posExec = Executors.newSingleThreadExecutor(r ->
            new Thread(r, "velrelor-pos"));
    /**
     * Set only for the length of a sale or a settlement. This lets posCancel, running on an info
     * thread, and the updater callback reach the live driver. It is null the rest of the time.
     */
    private volatile PosTerminal posTerminal;
    /**
     * Last card outcome, either the direct sale result or a later one from the late listener.
     * /pos/1/last serves it.
     */
    private volatile JSONObject posLast;
    /**
     * Stop flag polled by the late listener through its supplier. stopLateListening and shutdown
     * set it, and listenLate clears it.
     */
    private volatile boolean stopLate;
    private volatile Thread lateThread;
    /**
     * Latch present only while bluetoothAccess waits for the permission dialog. onPermissionResult
     * counts it down.
     */
    private volatile CountDownLatch permissionWait;
    private final AppUpdater updater;

    public TabletAgent(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The updater is told when a fiscal operation or a card payment is in progress.
        this.updater = AppUpdater.start(activity, () -> {
            // Copied to a local because the card worker may clear posTerminal between the null
            // check and the busy() call.
            PosTerminal pos = posTerminal;
            return busy || (pos != null && pos.busy());
        });
    }

    /**
     * Route one request from the web view and hand the response back as a string
     * ({@code {"id","status","body"}}) from a worker thread.
     */
    public void handle(String requestJson, Consumer<String> respond) {
        JSONObject request;
        try {
            // Text that is not valid JSON is dropped here, before any worker is chosen.
            request = new JSONObject(requestJson);
        } catch (JSONException e) {
            return;
        }
        // optString returns an empty string for missing fields, so path is never null in the
        // checks below. For example, a request without a path falls through to the fiscal queue
        // and route answers 404.
        String id = request.optString("id");
        String path = request.optString("path");
        JSONObject body = request.optJSONObject("body");
        // An absent key gives an empty string. idempotent then runs the job every time and records
        // nothing.
        String key = request.optString("key", "");
        String method = request.optString("method", "GET");

        // Builds the response envelope on whichever worker runs it. route may add a private
        // _status field, which becomes the envelope status and is stripped from the body.
        Runnable task = () -> {
            JSONObject result;
            int status = 200;
            try {
                result = route(method, path, body == null ? new JSONObject() : body, key);
                // Example: a bad() result carries _status 400, so the envelope gets status 400 and
                // the body keeps only ok, info and errorCode.
                if (result.has("_status")) {
                    status = result.getInt("_status");
                    result.remove("_status");
                }
                // Without a key, idempotent hands the nothing-sent marker back as it is.
                result.remove("_nothingSent");
            } catch (Exception e) {
                // Any exception from route becomes a 500 with errorCode AGENT and the exception's
                // message. This includes JSON errors, a settings write that waited longer than 40
                // seconds, and a card amount too large for a long.
                status = 500;
                result = new JSONObject();
                try { result = toJson(FiscalModel.Result.error("AGENT", "Eroare in aplicatie: " + e.getMessage())); }
                catch (JSONException ignored) { }
            }
            try {
                respond.accept(new JSONObject()
                        .put("id", id).put("status", status).put("body", result).toString());
            } catch (JSONException ignored) { }
        };

        // Raw tickets get their own pool so they never wait behind a fiscal document.
        if ("/print/raw".equals(path)) {
            // Raw printing is stateless here: each ticket is a single send to the given address,
            // with no device state shared with the fiscal driver.
            printExec.execute(task);
            return;
        }
        // Info endpoints never queue behind the fiscal or card terminal workers.
        if ("/health".equals(path) || path.startsWith("/tablet/") || path.startsWith("/kiosk/")
                || (path.endsWith("/cancel") && path.startsWith("/pos/"))) {
            // Dedicated thread: /pos/cancel must reach the terminal while the sale itself
            // is still running on posExec.
            new Thread(task, "velrelor-info").start();
            // /tablet/config, /tablet/update, /tablet/bluetooth and the kiosk paths all run here.
            // saveConfig and bluetoothAccess may block this thread, but never a worker.
            return;
        }
        // Card terminal operations run on their own worker, apart from the fiscal device.
        if (path.startsWith("/pos/") || "/config/pos".equals(path)) {
            // /config/pos also lands on the card worker even though it only returns a message.
            posExec.execute(task);
            return;
        }
        // The remaining paths wait in the single fiscal queue: fiscal documents, X and Z reports,
        // fiscal cancel, /fiscal/test, and unknown paths that route answers with 404.
        fiscalExec.execute(task);
    }

    /**
     * Dispatches on the exact path; only /tablet/config and /tablet/update look at the method.
     * Receipt, non-fiscal, cash in and out, the Z report and the card sale go through idempotent.
     * The X report, fiscal cancel and settlement do not, so repeating them with a key runs them
     * again.
     */
    private JSONObject route(String method, String path, JSONObject body, String key) throws Exception {
        switch (path) {
            case "/health": return health();
            case "/fiscal/test": return test();
            case "/tablet/config":
                return "POST".equals(method) ? saveConfig(body) : config();
            case "/fiscal/receipt": return idempotent(key, () -> receipt(body));
            case "/fiscal/non-fiscal": return idempotent(key, () -> nonFiscal(body));
            case "/fiscal/cash-in": return idempotent(key, () -> amount(body, true));
            case "/fiscal/cash-out": return idempotent(key, () -> amount(body, false));
            case "/fiscal/report/x": return run(FiscalDevice::reportX);
            // The Z report is keyed like a document, while the X report above always runs, since
            // it is read by calling reportX each time.
            case "/fiscal/report/z": return idempotent(key, () -> run(FiscalDevice::reportZ));
            case "/fiscal/cancel": return run(FiscalDevice::cancel);
            case "/tablet/update":
                if ("POST".equals(method)) updater.checkNow();
                return updater.status();
            case "/tablet/bluetooth":
                return bluetoothAccess();
            case "/tablet/app-settings":
                return openAppSettings();
            case "/print/raw": return printRaw(body);
            // The whole sale, including the cents conversion and the late listener start, runs
            // inside the job, so a replay returns the recorded card result without touching the
            // terminal.
            case "/pos/1/sale": return idempotent(key, () -> posSale(body));
            case "/pos/1/settlement": return posSettlement();
            case "/pos/1/cancel": return posCancel();
            case "/pos/1/last":
                // A copy made from the object's text, so the response does not share the posLast
                // instance that the late listener may replace at any moment.
                return posLast != null ? new JSONObject(posLast.toString())
                        : toJson(FiscalModel.Result.error("NONE", "Nicio plata de la pornirea aplicatiei."));
            case "/config/pos":
                // The tablet has exactly one terminal, selected in its own settings.
                return toJson(FiscalModel.Result.success("POS-ul bancar se alege pe tableta."));
            case "/kiosk/start":
                return kiosk(KioskLock.start(activity), "Tableta e fixată pe kiosk.");
            case "/kiosk/stop":
                return kiosk(KioskLock.stop(activity), "Tableta nu mai e fixată pe kiosk.");
        }
        JSONObject unknown = toJson(FiscalModel.Result.error("NOT_SUPPORTED",
                "Operatia nu exista in aplicatia de pe tableta (doar pe calculatorul cu agentul VelreLor)."));
        // Unknown paths answer 404; the body still has the usual ok, info and errorCode shape.
        unknown.put("_status", 404);
        return unknown;
    }

    // ---- health ----

    private JSONObject health() throws JSONException {
        // configured means only that a link kind is stored, not that the device answers.
        boolean configured = !link().isEmpty();
        // The cached self-check is refreshed in the background once it is older than a minute;
        // only the very first check is waited for, and briefly.
        if (configured && !busy && (check == null || System.currentTimeMillis() - checkAt > 60000)) {
            // The refresh is queued on the fiscal thread, so it never overlaps a document. It is
            // skipped while busy, so health stays quick during a long operation and reports the
            // older cache instead.
            Future<?> task = fiscalExec.submit(this::refreshCheck);
            if (check == null) {
                // Only the very first check is waited for, at most six seconds. On a timeout check
                // is still null and is reported as JSON null while the refresh goes on in the
                // background.
                try { task.get(6, TimeUnit.SECONDS); } catch (Exception ignored) { }
            }
        }
        // connected looks only at the cached driver; health never opens a link just to fill it in.
        // It is read once, since a settings save on the fiscal thread may clear it meanwhile.
        FiscalDevice cached = fiscal;
        JSONObject fiscalStatus = new JSONObject()
                .put("configured", configured)
                .put("brand", brand().name)
                .put("brandId", brand().id)
                .put("link", link())
                .put("connected", cached != null && cached.isOpen())
                .put("busy", busy)
                .put("check", check == null ? JSONObject.NULL : check);
        // pos[] list, with the single terminal of the tablet when one is enabled.
        JSONArray posArray = new JSONArray();
        // The terminal entry always has id 1. Unset bank and device fall back to the same defaults
        // that posDevice and config use.
        if (prefs.getBoolean("posEnabled", false)) {
            PosTerminal pos = posTerminal;
            posArray.put(new JSONObject().put("id", 1)
                    .put("bank", prefs.getString("posBank", "Banca Transilvania"))
                    .put("device", prefs.getString("posDevice", "SmartPay"))
                    .put("link", prefs.getString("posLink", ""))
                    .put("busy", pos != null && pos.busy()));
        }
        // The top-level configured is always true here; whether a fiscal link exists is reported
        // inside fiscal.configured.
        return new JSONObject()
                .put("ok", true)
                .put("pos", posArray)
                .put("agent", "VelreLor.Tablet")
                .put("tablet", true)
                .put("version", versionName())
                .put("rawPrint", true)
                .put("configured", true)
                .put("fiscal", fiscalStatus)
                .put("nonFiscal", true)
                .put("update", updater.status())
                .put("kiosk", new JSONObject()
                        .put("supported", true)
                        .put("on", KioskLock.isOn(activity))
                        .put("owner", KioskLock.isOwner(activity)));
    }

    /** Report the kiosk change; when it failed, pass the reason on so the web view can show it. */
    private JSONObject kiosk(String error, String success) throws JSONException {
        // A null error means the kiosk change worked. Otherwise the reason goes back with
        // errorCode KIOSK and status 409.
        if (error == null) return toJson(FiscalModel.Result.success(success));
        JSONObject body = toJson(FiscalModel.Result.error("KIOSK", error));
        body.put("_status", 409);
        return body;
    }

    private String versionName() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The version is reported as an empty string when the package lookup fails.
            return "";
        }
    }

    /** Ask the device for its model and serial and cache the outcome as the self-check. */
    private void refreshCheck() {
        // Called only on the fiscal thread, either queued by health or from test, which already
        // runs there. The device query therefore never races a document.
        JSONObject c = new JSONObject();
        try {
            // fiscal() may build and open the driver here. A failure to build it, or to get an
            // answer, becomes ok=false with the text from message().
            FiscalDevice.DeviceInfo info = fiscal().info();
            c.put("ok", true).put("model", info.model).put("serial", info.serial)
                    .put("info", info.model + " seria " + info.serial);
        } catch (Exception e) {
            try { c.put("ok", false).put("model", "").put("serial", "").put("info", message(e)); }
            catch (JSONException ignored) { }
        }
        // Local time with a numeric zone offset, formatted with the root locale so the digits stay
        // ASCII whatever the tablet language.
        try { c.put("at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).format(new Date())); }
        catch (JSONException ignored) { }
        // check is published after all its fields are filled, so readers on other threads never
        // see a half-built object.
        check = c;
        checkAt = System.currentTimeMillis();
    }

    private JSONObject test() throws JSONException {
        if (link().isEmpty()) {
            return toJson(FiscalModel.Result.error("NOT_CONFIGURED", "Alege intai cum e legata casa de tableta."));
        }
        // Runs the self-check synchronously on this fiscal thread. check is therefore set and
        // current when it is read below.
        refreshCheck();
        // A failed self-check is reported as NOT_CONNECTED with the device or link message. A good
        // one gives info such as "<model> seria <serial>".
        FiscalModel.Result result = check.optBoolean("ok")
                ? FiscalModel.Result.success(check.optString("info"))
                : FiscalModel.Result.error("NOT_CONNECTED", check.optString("info"));
        JSONObject body = toJson(result);
        if (result.ok) {
            body.put("device", new JSONObject()
                    .put("brand", brand().name)
                    .put("model", check.optString("model"))
                    .put("serialNumber", check.optString("serial")));
        }
        return body;
    }

    // ---- fiscal operations ----

    private static String message(Exception e) {
        // A device error is turned into readable text from its numeric code. Any other exception
        // gives its message, or its simple class name when the message is null: a bare
        // NullPointerException yields "NullPointerException".
        if (e instanceof DatecsProtocol.DeviceError) {
            return DatecsErrors.message(((DatecsProtocol.DeviceError) e).code);
        }
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    /**
     * Common gate for every fiscal operation. It checks that a link is chosen, gets or builds the
     * driver, then runs the operation with busy set.
     */
    private JSONObject run(Op op) throws JSONException {
        if (link().isEmpty()) {
            // Nothing was sent, so the key stays open for a retry once the register is chosen.
            return toJson(FiscalModel.Result.error("NOT_CONFIGURED",
                    "Casa de marcat nu este aleasa pe aceasta tableta (Setari POS)."))
                    .put("_nothingSent", true);
        }
        FiscalDevice device;
        try {
            device = fiscal();
        } catch (Exception e) {
            // Building or opening the link failed before any command was sent. The NOT_CONNECTED
            // code keeps idempotent from recording this, so the same key can be retried.
            return toJson(FiscalModel.Result.error("NOT_CONNECTED", message(e) + " Nu s-a trimis nimic la casa."));
        }
        // busy covers only the device call. The finally clears it even when the operation throws,
        // so the updater is never left thinking a document is still running.
        busy = true;
        try {
            return toJson(op.apply(device));
        } finally {
            busy = false;
        }
    }

    /**
     * Builds the line and payment lists from JSON and rejects bad input with 400 before the device
     * is touched. Only fully valid receipts reach run.
     */
    private JSONObject receipt(JSONObject body) throws JSONException {
        List<FiscalModel.Line> lines = new ArrayList<>();
        JSONArray lineArray = body.optJSONArray("lines");
        for (int i = 0; lineArray != null && i < lineArray.length(); i++) {
            JSONObject raw = lineArray.getJSONObject(i);
            FiscalModel.Line line = new FiscalModel.Line();
            line.type = raw.optString("type");
            line.text = raw.optString("text");
            line.price = decimal(raw, "price");
            line.quantity = decimal(raw, "quantity");
            line.unit = raw.optString("unit", "buc");
            // Defaults when a field is missing: unit buc, VAT group 1, department 1.
            line.vat = raw.optInt("vat", 1);
            line.department = raw.optInt("department", 1);
            line.source = raw.optString("source");
            // Item lines need a positive quantity and a price of at least zero.
            if (line.isItem() && (line.quantity.signum() <= 0 || line.price.signum() < 0)) {
                // The line number is one-based. For example, a second item line with quantity 0
                // answers "Linia 2: ..." with status 400, and nothing is printed.
                return bad("Linia " + (i + 1) + ": cantitatea trebuie sa fie pozitiva si pretul cel putin 0.");
            }
            lines.add(line);
        }
        List<FiscalModel.Payment> payments = new ArrayList<>();
        JSONArray paymentArray = body.optJSONArray("payments");
        for (int i = 0; paymentArray != null && i < paymentArray.length(); i++) {
            JSONObject raw = paymentArray.getJSONObject(i);
            FiscalModel.Payment payment = new FiscalModel.Payment();
            // A payment without a type is taken as type 1; a type of 0 or less is refused below.
            payment.type = raw.optInt("type", 1);
            payment.amount = decimal(raw, "amount");
            payment.source = raw.optString("source");
            if (payment.type < 1 || payment.amount.signum() < 0) {
                // Example: a first payment of -5 gives "Plata 1: ..." with 400. The payment lines
                // are numbered one-based, as above.
                return bad("Plata " + (i + 1) + ": tipul trebuie sa fie cel putin 1 si suma cel putin 0.");
            }
            payments.add(payment);
        }
        // A receipt needs at least one line and one payment before anything is sent to the device.
        if (lines.isEmpty()) return bad("Bonul nu are nicio linie.");
        if (payments.isEmpty()) return bad("Bonul fiscal nu are nicio plata.");
        // The lambda captures the validated lists and runs on the current fiscal thread through
        // run.
        return run(device -> device.receipt(lines, payments));
    }

    private JSONObject nonFiscal(JSONObject body) throws JSONException {
        List<FiscalModel.Text> lines = new ArrayList<>();
        JSONArray array = body.optJSONArray("lines");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject raw = array.optJSONObject(i);
            // Only Text rows are printed; other row types are skipped.
            if (raw != null && "Text".equalsIgnoreCase(raw.optString("type", "Text"))) {
                // A row without a type counts as Text, and the comparison ignores case, so "text"
                // rows print too. Null entries and other types are skipped silently.
                lines.add(new FiscalModel.Text(raw.optString("text"), raw.optString("extra1")));
            }
        }
        // If every row was skipped, the request is refused with 400 rather than printing an empty
        // document.
        if (lines.isEmpty()) return bad("Bonul nefiscal nu are niciun rand de text.");
        return run(device -> device.nonFiscal(lines));
    }

    private JSONObject amount(JSONObject body, boolean in) throws JSONException {
        // Zero or negative amounts are rejected before the device is touched.
        BigDecimal amount = decimal(body, "amount");
        if (amount.signum() <= 0) return bad("Suma trebuie sa fie pozitiva.");
        // The same validated amount is sent; the in flag alone picks cash in or cash out.
        return run(device -> in ? device.cashIn(amount) : device.cashOut(amount));
    }

    /**
     * An absent key or JSON null gives zero, so a missing quantity or amount fails the positive
     * checks that follow. Numbers and strings are both passed to FiscalModel.parse as text.
     */
    private static BigDecimal decimal(JSONObject json, String key) {
        Object value = json.opt(key);
        return value == null || value == JSONObject.NULL ? BigDecimal.ZERO : FiscalModel.parse(String.valueOf(value));
    }

    /** 400 kept out of the cache: a malformed request must be fixable with the same key. */
    private static JSONObject bad(String info) throws JSONException {
        // The _status field also sets the HTTP-like status of the envelope in handle.
        JSONObject body = toJson(FiscalModel.Result.error("BAD_REQUEST", info));
        body.put("_status", 400);
        return body;
    }

    /** Run a fiscal document once per Idempotency-Key; later calls replay the recorded result. */
    private JSONObject idempotent(String key, Job job) throws Exception {
        // Without a key the job simply runs; nothing is read or recorded.
        if (key == null || key.isEmpty()) return job.get();
        SharedPreferences done = activity.getSharedPreferences(IDEMPOTENCY, Context.MODE_PRIVATE);
        String previous = done.getString(key, null);
        if (previous != null) {
            // The stored r object is returned with replayed=true and the job is not run again. A
            // second call with the same key therefore prints, charges or reports nothing.
            JSONObject replayed = new JSONObject(previous).getJSONObject("r");
            replayed.put("replayed", true);
            return replayed;
        }
        JSONObject result = job.get();
        // _nothingSent is an internal marker. It is removed before both recording and responding,
        // so it never reaches the web view.
        boolean nothingSent = result.optBoolean("_nothingSent");
        result.remove("_nothingSent");
        // Results that can safely be retried with the same key are not recorded: nothing sent,
        // rejected requests (with a status), timeouts and a device that could not be reached.
        if (!nothingSent && !result.has("_status")
                && !"TIMEOUT".equals(result.optString("errorCode"))
                && !"NOT_CONNECTED".equals(result.optString("errorCode"))) {
            SharedPreferences.Editor save = done.edit();
            // The record is stamped with the current time so that prune can order entries by age.
            save.putString(key, new JSONObject().put("at", System.currentTimeMillis()).put("r", result).toString());
            // prune reads the preferences before this edit is applied, so the new key is not part
            // of its count.
            prune(done, save);
            save.apply();
        }
        return result;
    }

    /** Forget the oldest keys so the map cannot grow for the life of the tablet. */
    private static void prune(SharedPreferences done, SharedPreferences.Editor editor) {
        // Worked example: with 300 stored entries the threshold is met and the 100 oldest are
        // removed, leaving 200 plus the new one. Below 300 entries nothing happens.
        Map<String, ?> all = done.getAll();
        if (all.size() < 300) return;
        TreeMap<Long, String> byAge = new TreeMap<>();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            try {
                // Entries are ordered by their at stamp; an entry whose value is not valid JSON is
                // removed outright.
                byAge.put(new JSONObject(String.valueOf(entry.getValue())).optLong("at"), entry.getKey());
            } catch (JSONException corrupt) {
                editor.remove(entry.getKey());
            }
        }
        Iterator<String> oldest = byAge.values().iterator();
        // Removes the oldest entries until the count drops to 200.
        for (int i = 0; i < all.size() - 200 && oldest.hasNext(); i++) editor.remove(oldest.next());
    }

    /**
     * A deferred request body; throws so route exceptions flow up to handle unchanged.
     */
    private interface Job { JSONObject get() throws Exception; }

    /** An operation on the fiscal device. */
    private interface Op { FiscalModel.Result apply(FiscalDevice device); }

    // ---- card terminal ----

    private JSONObject posSale(JSONObject body) throws JSONException {
        // When the terminal is switched off, the result is marked as nothing sent. It stays
        // unrecorded, so the same key works once the terminal is enabled.
        if (!prefs.getBoolean("posEnabled", false)) {
            JSONObject notCharged = toJson(FiscalModel.Result.error("NOT_CONFIGURED",
                    "Terminalul bancar nu este ales pe aceasta tableta (Setari POS). Clientul nu a fost taxat."));
            notCharged.put("_nothingSent", true);
            return notCharged;
        }
        BigDecimal amount = decimal(body, "amount");
        if (amount.signum() <= 0) return bad("Suma trebuie sa fie pozitiva.");
        // Converts lei to whole cents with half-up rounding: 12.345 becomes 1234.5 and then 1235,
        // and 10 becomes 1000. longValueExact throws for amounts beyond the long range.
        long cents = amount.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
        // A late listener left over from a previous sale is stopped and joined before the
        // terminal is opened again.
        stopLateListening();
        PosTerminal pos;
        try {
            // A fresh driver is opened for each sale; the previous one is closed by its late
            // listener if it had one.
            pos = posDevice();
        } catch (IOException e) {
            // The terminal could not be opened, so the client was not charged.
            JSONObject notCharged = toJson(FiscalModel.Result.error("SG-2004",
                    e.getMessage() + " Clientul nu a fost taxat."));
            // Opening failed, so the client was not charged. _nothingSent keeps the key open for a
            // retry.
            notCharged.put("_nothingSent", true);
            return notCharged;
        }
        // Published so /pos/1/cancel on an info thread and the updater callback can reach the
        // driver while sale blocks this thread.
        posTerminal = pos;
        JSONObject saleResult;
        try {
            // sale blocks the card worker until the terminal answers or gives up. A cancel request
            // meanwhile calls cancel on this same object.
            saleResult = posJson(pos.sale(cents));
        } finally {
            // Cleared in the finally even if sale throws, so posCancel answers NONE once the sale
            // is over.
            posTerminal = null;
        }
        // The direct result is stored first; a late answer found by the listener replaces it
        // afterwards.
        posLast = saleResult;
        // A SmartPay terminal that may still answer later keeps being listened to in the background.
        if (pos instanceof SmartPayTerminal && ((SmartPayTerminal) pos).awaitingLate()) {
            // From here on the late listener thread owns the driver and closes it when it
            // finishes.
            listenLate((SmartPayTerminal) pos);
        }
        return saleResult;
    }

    private void listenLate(SmartPayTerminal terminal) {
        // Cleared before the new thread starts; stopLateListening has already stopped and joined
        // any previous listener.
        stopLate = false;
        Thread thread = new Thread(() -> {
            try {
                // Listens for up to lateWindowMs, checking the stop flag through the supplier. A
                // null return means no late answer arrived in time.
                PosTerminal.Outcome late = terminal.listenLate(lateWindowMs, () -> stopLate);
                if (late != null) {
                    JSONObject json = posJson(late).put("late", true)
                            .put("at", System.currentTimeMillis());
                    // The late answer replaces posLast with late=true and its time, and is also
                    // saved under posLate so it outlives the process.
                    posLast = json;
                    prefs.edit().putString("posLate", json.toString()).apply();
                }
            } catch (Exception ignored) {
                // A cancelled or dead link: there is nothing to report.
            } finally {
                // The terminal is closed however listening ended, so the next sale can open the
                // link again.
                terminal.close();
            }
        }, "velrelor-pos-late");
        // Stored before start so that stopLateListening can find the thread at once.
        lateThread = thread;
        thread.start();
    }

    private void stopLateListening() {
        // Read once into a local, since the field is cleared below.
        Thread thread = lateThread;
        if (thread == null) return;
        stopLate = true;
        // The join waits at most six seconds and lateThread is cleared either way. An interrupt is
        // re-asserted rather than swallowed.
        try { thread.join(6000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        lateThread = null;
    }

    /**
     * Settlement is not keyed: each call asks the terminal again. It takes the same fresh-driver
     * path as a sale.
     */
    private JSONObject posSettlement() throws JSONException {
        if (!prefs.getBoolean("posEnabled", false)) {
            return toJson(FiscalModel.Result.error("NOT_CONFIGURED",
                    "Terminalul bancar nu este ales pe aceasta tableta."));
        }
        // A running late listener still holds the terminal link, so it is stopped before a new one
        // is opened.
        stopLateListening();
        try {
            PosTerminal pos = posDevice();
            posTerminal = pos;
            try {
                return posJson(pos.settlement());
            } finally {
                posTerminal = null;
            }
        } catch (IOException e) {
            // A link that cannot be opened, or an unsupported terminal, is reported with the same
            // SG-2004 code as in posSale.
            return toJson(FiscalModel.Result.error("SG-2004", e.getMessage()));
        }
    }

    private JSONObject posCancel() throws JSONException {
        // Runs on an info thread while the sale blocks the card worker. With no sale in progress,
        // or if the driver refuses, the answer is NONE.
        PosTerminal pos = posTerminal;
        if (pos == null || !pos.cancel()) {
            return toJson(FiscalModel.Result.error("NONE", "Nicio plata in curs."));
        }
        return toJson(FiscalModel.Result.success("Anularea a fost ceruta."));
    }

    private static JSONObject posJson(PosTerminal.Outcome out) throws JSONException {
        JSONObject sale = new JSONObject();
        // Copies the terminal's sale fields into a JSON object; all of them are strings.
        for (Map.Entry<String, String> e : out.sale.entrySet()) sale.put(e.getKey(), e.getValue());
        JSONObject body = new JSONObject().put("ok", out.ok).put("info", out.info)
                .put("errorCode", out.errorCode).put("sale", sale).put("raw", out.raw);
        // unknown is added only when set, so the web view can tell an uncertain outcome from a
        // plain failure.
        if (out.unknown) body.put("unknown", true);
        // A definite failure with SG-2004 or SG-2003 means nothing reached the terminal, so the
        // result is not recorded against the idempotency key.
        if (!out.ok && !out.unknown
                && ("SG-2004".equals(out.errorCode) || "SG-2003".equals(out.errorCode))) {
            // For example, a result with ok false, unknown false and code SG-2003 is returned to
            // the caller but not recorded, so the same key can be sent again.
            body.put("_nothingSent", true);
        }
        return body;
    }

    /** A fresh driver for this transaction, wired to the tablet's own link of the chosen kind. */
    private PosTerminal posDevice() throws IOException {
        String bank = prefs.getString("posBank", "Banca Transilvania");
        String device = prefs.getString("posDevice", "SmartPay");
        PosCatalog.Settings settings = new PosCatalog.Settings();
        settings.idTerminal = prefs.getString("posTerminalId", "");
        settings.storeId = prefs.getString("posStoreId", "");
        settings.vivaClientId = prefs.getString("posVivaClientId", "");
        settings.vivaClientSecret = prefs.getString("posVivaSecret", "");
        try {
            // A terminal the tablet cannot drive is rejected before any link is opened.
            if (!PosCatalog.supportedOnTablet(bank, device)) {
                PosCatalog.create(bank, device, null, settings);
            }
            // An IllegalArgumentException from either create call becomes an IOException. posSale
            // reports that as SG-2004 with nothing sent.
            return PosCatalog.create(bank, device, posLink(), settings);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** The link to the card terminal: USB, Bluetooth SPP or TCP, as chosen in the settings. */
    private Link posLink() throws IOException {
        // An empty or unknown kind falls through to the final exception asking the user to choose
        // a link.
        String kind = prefs.getString("posLink", "");
        if (kind.equals("usb")) {
            String wanted = prefs.getString("posUsbDevice", "");
            UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
            UsbDevice found = null;
            if (manager != null) {
                // Every plugged device is compared by its vendor:product key; if several match,
                // the last one listed wins.
                for (UsbDevice device : manager.getDeviceList().values()) {
                    if (usbKey(device).equals(wanted)) found = device;
                }
            }
            if (found == null) throw new IOException("Terminalul bancar nu este legat la tableta prin cablu USB.");
            // The permission dialog appears asynchronously. This attempt fails now and the sale
            // must be sent again after the user accepts.
            if (!manager.hasPermission(found)) {
                requestUsbPermission(found);
                throw new IOException("Accepta pe tableta permisiunea pentru terminalul USB, apoi incearca din nou.");
            }
            // Uses the stored terminal baud, 115200 when none is saved.
            return new UsbCdcLink(manager, found, prefs.getInt("posBaud", 115200));
        }
        if (kind.equals("bt")) {
            if (!ensureBluetoothPermission()) {
                throw new IOException("Accepta pe tableta permisiunea „Dispozitive din apropiere”, apoi incearca din nou.");
            }
            return new BtSppLink(prefs.getString("posBtAddress", ""),
                    prefs.getString("posBtName", ""));
        }
        if (kind.equals("tcp")) {
            // An unset port gives 0; saveConfig only accepts ports from 1 to 65535 when the
            // terminal is enabled over TCP.
            return new TcpLink(prefs.getString("posHost", ""),
                    prefs.getInt("posPort", 0));
        }
        throw new IOException("Alege in Setari POS cum e legat terminalul bancar de tableta.");
    }

    // ---- raw ticket printing, which never needs the fiscal device ----

    /** Send a base64 ticket to a network printer by IP and port. */
    private JSONObject printRaw(JSONObject body) throws JSONException {
        // A printer named by its Windows name cannot be reached from the tablet.
        if (!body.optString("printer").trim().isEmpty()) {
            // Only network printers are reachable from the tablet, so a named printer is answered
            // at once with RAW_PRINT.
            return toJson(FiscalModel.Result.error("RAW_PRINT",
                    "Imprimanta „" + body.optString("printer").trim() + "” este o imprimanta USB din Windows: "
                            + "de pe tableta se tipareste doar pe imprimante de retea (cu adresa IP)."));
        }
        byte[] escPos;
        try {
            // Base64.DEFAULT tolerates line breaks in the text. Malformed input throws
            // IllegalArgumentException, which becomes a 400.
            escPos = Base64.decode(body.optString("data"), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return bad("Bonul nu este in base64.");
        }
        // The port defaults to 9100 when absent, and the address is passed through as given.
        FiscalModel.Result result = RawPrinter.send(
                body.optString("ip"), body.optInt("port", 9100), escPos);
        JSONObject out = toJson(result);
        // Only a BAD_REQUEST from the printer gets status 400; other print failures keep status
        // 200 with ok false.
        if ("BAD_REQUEST".equals(result.errorCode)) out.put("_status", 400);
        return out;
    }

    // ---- configuration ----

    private String link() {
        // One of "", usb, bt or tcp; saveConfig refuses anything else.
        return prefs.getString("link", "");
    }

    private JSONObject config() throws JSONException {
        // The three secrets are never sent back; only their presence appears as hasWebPassword,
        // hasPassword and hasPosVivaSecret.
        JSONObject config = new JSONObject()
                .put("brand", brand().id)
                .put("webUser", prefs.getString("webUser", ""))
                .put("hasWebPassword", prefs.contains("webPassword"))
                .put("link", link())
                .put("usbDevice", prefs.getString("usbDevice", ""))
                .put("btAddress", prefs.getString("btAddress", ""))
                .put("btName", prefs.getString("btName", ""))
                .put("host", prefs.getString("host", ""))
                .put("port", prefs.getInt("port", 4999))
                .put("operator", prefs.getString("operator", "1"))
                .put("till", prefs.getString("till", "1"))
                .put("hasPassword", prefs.contains("password"))
                .put("posEnabled", prefs.getBoolean("posEnabled", false))
                .put("posBank", prefs.getString("posBank", "Banca Transilvania"))
                .put("posDevice", prefs.getString("posDevice", "SmartPay"))
                .put("posTerminalId", prefs.getString("posTerminalId", ""))
                .put("posStoreId", prefs.getString("posStoreId", ""))
                .put("posVivaClientId", prefs.getString("posVivaClientId", ""))
                .put("hasPosVivaSecret", prefs.contains("posVivaSecret"))
                .put("posBaud", prefs.getInt("posBaud", 115200))
                .put("baud", prefs.getInt("baud", 0))
                .put("posLink", prefs.getString("posLink", ""))
                .put("posUsbDevice", prefs.getString("posUsbDevice", ""))
                .put("posBtAddress", prefs.getString("posBtAddress", ""))
                .put("posBtName", prefs.getString("posBtName", ""))
                .put("posHost", prefs.getString("posHost", ""))
                .put("posPort", prefs.getInt("posPort", 0));
        // Bluetooth support, permission and the radio switch are reported separately.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No default adapter means the tablet has no Bluetooth at all.
        boolean btSupported = adapter != null;
        boolean btEnabled = btSupported && bluetoothOn(adapter);
        boolean btPermission = hasBluetoothPermission();
        return new JSONObject()
                .put("ok", true)
                .put("config", config)
                .put("usb", usbDevices())
                .put("bluetooth", bluetoothDevices())
                .put("brands", brandsJson())
                .put("banks", banksJson())
                .put("btSupported", btSupported)
                .put("btPermission", btPermission)
                .put("btEnabled", btEnabled);
    }

    /** Whether the Bluetooth radio is switched on. */
    private static boolean bluetoothOn(BluetoothAdapter adapter) {
        try {
            // On newer Android versions isEnabled may throw without the connect permission, which
            // is why the call is wrapped.
            return adapter.isEnabled();
        } catch (SecurityException e) {
            // Missing BLUETOOTH_CONNECT is reported through btPermission, not as a disabled radio.
            return true;
        }
    }

    /**
     * Runs on an info thread, so waiting for the dialog blocks neither the UI nor any device
     * worker. The reply is the full config with an extra hint when access is still refused.
     */
    private JSONObject bluetoothAccess() throws Exception {
        if (!hasBluetoothPermission()) {
            // Ask for the permission and wait for the dialog's answer, up to two minutes.
            CountDownLatch answered = (permissionWait = new CountDownLatch(1));
            // requestPermissions must be called on the UI thread, hence runOnUiThread. The answer
            // arrives through onPermissionResult.
            activity.runOnUiThread(() -> activity.requestPermissions(
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT}, BT_PERMISSION_REQUEST));
            // await returns false after two minutes without an answer. Either way the permission
            // is checked again below.
            answered.await(120, TimeUnit.SECONDS);
            // Cleared so a later dialog result with the same code finds no latch and does nothing.
            permissionWait = null;
        }
        JSONObject body = config();
        // Still missing after the dialog, which also covers a denial. needsSettings tells the web
        // view to send the user to the app settings.
        if (!hasBluetoothPermission()) {
            body.put("ok", false).put("needsSettings", true).put("info",
                    "Tableta nu a dat voie aplicatiei la Bluetooth. Deschide setarile aplicatiei → "
                            + "Permisiuni → Dispozitive din apropiere → Permite, apoi apasa Reincarca lista.");
        }
        return body;
    }

    /**
     * Hook for the activity's permission callback. Other codes are ignored, and with no waiting
     * request this does nothing.
     */
    public void onPermissionResult(int code) {
        CountDownLatch wait = permissionWait;
        if (code == BT_PERMISSION_REQUEST && wait != null) wait.countDown();
    }

    private JSONObject openAppSettings() throws JSONException {
        // The settings screen opens on this app's own details page, addressed by its package name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        // Started on the UI thread; the reply only confirms that the screen was asked to open.
        activity.runOnUiThread(() -> activity.startActivity(intent));
        return toJson(FiscalModel.Result.success("Setarile aplicatiei sunt deschise."));
    }

    private JSONObject saveConfig(JSONObject value) throws Exception {
        // An empty link is allowed and leaves the fiscal device unconfigured.
        String link = value.optString("link", "");
        if (!link.isEmpty() && !link.equals("usb") && !link.equals("bt")
                && !link.equals("tcp")) {
            return bad("Legatura trebuie sa fie usb, bt sau tcp.");
        }
        // An unknown brand id is rejected before it is looked up.
        String brandId = value.optString("brand", prefs.getString("brand", "datecs"));
        if (!FiscalBrands.known(brandId)) {
            return bad("Marca aleasa nu exista in aceasta versiune a aplicatiei. Actualizeaza aplicatia VelreLor.");
        }
        // Safe to call now that known() has confirmed the id.
        FiscalBrands.Brand brand = FiscalBrands.find(brandId);
        // Example: a brand whose links are [usb, tcp] refuses bt with 400.
        if (!link.isEmpty() && !brand.links.contains(link)) {
            return bad("Marca aleasa nu se poate lega asa. Alege alta legatura.");
        }
        if (link.equals("tcp")) {
            String host = value.optString("host").trim();
            // A missing port takes the brand's default port.
            int port = value.optInt("port", brand.port);
            if (!host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || port < 1 || port > 65535) {
                return bad("Scrie adresa IP si portul casei (de exemplu 192.168.1.60 si 4999).");
            }
        }
        // Everything is validated before anything is saved.
        if (link.equals("bt") && !BluetoothAdapter.checkBluetoothAddress(value.optString("btAddress"))) {
            // The Bluetooth address must be a valid MAC address string as checked by
            // BluetoothAdapter.
            return bad("Alege casa din lista Bluetooth.");
        }
        boolean posEnabled = value.optBoolean("posEnabled", false);
        String posLink = value.optString("posLink", "");
        String posBank = value.optString("posBank", "Banca Transilvania");
        String posDevice = value.optString("posDevice", "SmartPay");
        if (posEnabled) {
            // Terminals that only work through the computer agent are refused here.
            if (!PosCatalog.supportedOnTablet(posBank, posDevice)) {
                // The message distinguishes a real terminal that works only from the computer from
                // a bank and device pair that does not exist at all.
                return bad(PosCatalog.devices(posBank).contains(posDevice)
                        ? "Terminalul „" + posDevice
                                + "” merge doar cu agentul VelreLor de pe calculator, nu direct de pe tableta."
                        : "Alege banca si terminalul bancar.");
            }
            if (!posLink.equals("usb") && !posLink.equals("bt")
                    && !posLink.equals("tcp")) {
                return bad("Alege cum e legat terminalul bancar de tableta.");
            }
            // Over USB the terminal needs a chosen device; the fiscal side may leave its own
            // choice empty.
            if (posLink.equals("usb") && value.optString("posUsbDevice").isEmpty()) {
                return bad("Alege terminalul bancar din lista USB.");
            }
            // The fiscal device and the card terminal cannot share one USB device.
            if (posLink.equals("usb") && link.equals("usb")
                    && value.optString("posUsbDevice").equals(value.optString("usbDevice"))) {
                // The fiscal and terminal USB choices are compared as vendor:product keys.
                return bad("Casa de marcat si terminalul bancar nu pot fi acelasi aparat USB.");
            }
            if (posLink.equals("bt")
                    && !BluetoothAdapter.checkBluetoothAddress(value.optString("posBtAddress"))) {
                return bad("Alege terminalul bancar din lista Bluetooth.");
            }
            if (posLink.equals("tcp")
                    && (!value.optString("posHost").trim().matches("\\d{1,3}(\\.\\d{1,3}){3}")
                            || value.optInt("posPort", 0) < 1
                            || value.optInt("posPort", 0) > 65535)) {
                // Uses the same IP pattern and port range as the fiscal TCP check above.
                return bad("Scrie adresa IP si portul terminalului bancar.");
            }
        }
        // Settings cannot change while a card payment is in progress.
        PosTerminal pos = posTerminal;
        // posTerminal is set only during a sale or settlement, so this refuses changes only while
        // the terminal is actually working.
        if (pos != null && pos.busy()) {
            return bad("Terminalul bancar are o plata in curs. Setarile se pot schimba dupa ce se termina.");
        }
        // Any late listener is stopped before the terminal settings change.
        stopLateListening();
        // The write runs in the fiscal queue, so any document in progress finishes with the old
        // driver first. This info thread waits up to 40 seconds. A timeout throws, so handle
        // answers 500 while the queued write may still run later.
        fiscalExec.submit(() -> {
            // Every non-secret field is overwritten from the request; a field left out takes its
            // default, not the stored value.
            SharedPreferences.Editor edit = prefs.edit()
                    .putString("link", link)
                    .putString("brand", brandId)
                    .putString("webUser", value.optString("webUser", "").trim())
                    .putString("usbDevice", value.optString("usbDevice", ""))
                    .putString("btAddress", value.optString("btAddress", ""))
                    .putString("btName", value.optString("btName", ""))
                    .putString("host", value.optString("host", "").trim())
                    .putInt("port", value.optInt("port", brand.port))
                    .putString("operator", value.optString("operator", "1").trim())
                    .putString("till", value.optString("till", "1").trim())
                    // Secrets are written below, and only when a non-empty value was sent.
                    .putBoolean("posEnabled", posEnabled)
                    .putString("posBank", posBank)
                    .putString("posDevice", posDevice)
                    .putString("posTerminalId",
                            value.optString("posTerminalId", "").trim())
                    .putString("posStoreId",
                            value.optString("posStoreId", "").trim())
                    .putString("posVivaClientId",
                            value.optString("posVivaClientId", "").trim())
                    .putInt("posBaud",
                            value.optInt("posBaud", 115200) > 0
                                    ? value.optInt("posBaud", 115200) : 115200)
                    .putInt("baud", Math.max(0, value.optInt("baud", 0)))
                    .putString("posLink", posLink)
                    .putString("posUsbDevice", value.optString("posUsbDevice", ""))
                    .putString("posBtAddress", value.optString("posBtAddress", ""))
                    .putString("posBtName", value.optString("posBtName", ""))
                    .putString("posHost", value.optString("posHost", "").trim())
                    .putInt("posPort", value.optInt("posPort", 0));
            // An empty or missing password keeps the stored one; the same holds for the two
            // secrets below.
            if (value.has("password") && !value.optString("password").isEmpty()) {
                edit.putString("password", value.optString("password"));
            }
            if (value.has("webPassword")
                    && !value.optString("webPassword").isEmpty()) {
                edit.putString("webPassword",
                        value.optString("webPassword"));
            }
            if (value.has("posVivaSecret")
                    && !value.optString("posVivaSecret").isEmpty()) {
                edit.putString("posVivaSecret",
                        value.optString("posVivaSecret"));
            }
            // A stored password belongs to the previous brand: drop it when the brand changes
            // and no new password was sent.
            if (!brandId.equals(prefs.getString("brand", "datecs"))
                    && value.optString("password").isEmpty()) {
                // prefs still holds the old brand here, because this edit has not been applied
                // yet.
                edit.remove("password");
            }
            edit.apply();
            // Closing and clearing the driver makes fiscal() rebuild it from the new settings, and
            // clearing check makes the next health wait for a fresh self-check.
            if (fiscal != null) fiscal.close();
            fiscal = null;
            check = null;
        }).get(40, TimeUnit.SECONDS);
        // Ask for the needed permissions right away rather than at the first operation.
        if (link.equals("bt") || (posEnabled && posLink.equals("bt"))) {
            // Only raises the dialog when needed; the result is not waited for here.
            ensureBluetoothPermission();
        }
        if (link.equals("usb")) {
            UsbDevice plugged = usbDevice();
            // Asks for permission only when a matching device is plugged in now; otherwise the
            // first operation will ask.
            if (plugged != null) requestUsbPermission(plugged);
        }
        // Returns the fresh config, with the new settings and device lists, as the reply to the
        // save.
        return config();
    }

    /**
     * Returns the cached driver or builds a new one from the preferences. Only fiscal-thread
     * callers use it, so building and caching never overlap.
     */
    private FiscalDevice fiscal() throws IOException {
        String kind = link();
        // A cached USB driver is reused only while still open, so an unplugged and replugged
        // device gets a new link. For other links the cached driver is returned as it is.
        if (fiscal != null && (!kind.equals("usb") || fiscal.isOpen())) return fiscal;

        FiscalBrands.Brand brand = brand();
        FiscalBrands.Settings settings = new FiscalBrands.Settings();
        settings.operator = prefs.getString("operator", "1");
        settings.password = prefs.getString("password", "");
        settings.till = prefs.getString("till", "1");
        settings.host = prefs.getString("host", "");
        settings.port = prefs.getInt("port", brand.port);
        settings.webUser = prefs.getString("webUser", "");
        settings.webPassword = prefs.getString("webPassword", "");
        settings.dataDir = activity.getFilesDir();
        // A baud of 0 means the brand's default, as used for USB below.
        settings.baud = prefs.getInt("baud", 0);

        // Checked after the settings are built but before any link is opened.
        if (kind.isEmpty()) throw new IOException("Casa de marcat nu este aleasa pe aceasta tableta.");
        if (!brand.links.contains(kind)) {
            throw new IOException("Marca aleasa nu se poate lega asa. Alege alta legatura in Setari POS.");
        }
        Link link;
        // Brands that talk over HTTP get no link; their driver uses the host, port and web
        // credentials from settings.
        if (brand.http) {
            link = null;
        } else if (kind.equals("usb")) {
            UsbDevice device = usbDevice();
            if (device == null) {
                throw new IOException("Casa nu este legata la tableta prin cablu USB (sau cablul OTG nu e bun).");
            }
            UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
            // As with the card terminal, the first attempt triggers the dialog and fails; the user
            // repeats it after accepting.
            if (!manager.hasPermission(device)) {
                requestUsbPermission(device);
                throw new IOException("Accepta pe tableta permisiunea pentru aparatul USB, apoi incearca din nou.");
            }
            // Example: a stored baud of 0 uses brand.baud, while 9600 uses 9600.
            link = new UsbCdcLink(manager, device, settings.baud > 0 ? settings.baud : brand.baud);
        } else if (kind.equals("bt")) {
            if (!ensureBluetoothPermission()) {
                throw new IOException("Accepta pe tableta permisiunea „Dispozitive din apropiere”, apoi incearca din nou.");
            }
            link = new BtSppLink(prefs.getString("btAddress", ""),
                    prefs.getString("btName", ""));
        } else {
            link = new TcpLink(settings.host, settings.port);
        }
        // The new driver is cached, so later operations reuse it until settings change or the USB
        // link closes.
        fiscal = FiscalBrands.create(brand, link, settings);
        return fiscal;
    }

    private FiscalBrands.Brand brand() {
        // An unset brand falls back to the same default id that saveConfig uses.
        return FiscalBrands.find(prefs.getString("brand", "datecs"));
    }

    /** The brand registry as the settings screen draws it. */
    private static JSONArray brandsJson() throws JSONException {
        // One entry per registered brand, with the links, default port and extra fields the form
        // needs to draw.
        JSONArray array = new JSONArray();
        for (FiscalBrands.Brand brand : FiscalBrands.ALL) {
            array.put(new JSONObject()
                    .put("id", brand.id)
                    .put("name", brand.name)
                    .put("links", new JSONArray(brand.links))
                    .put("port", brand.port)
                    .put("fields", new JSONArray(brand.fields))
                    .put("passwordHint", brand.passwordHint)
                    .put("note", brand.note));
        }
        return array;
    }

    /** Bank -> terminal catalog for the settings form. */
    private static JSONArray banksJson() throws JSONException {
        // One entry per bank, each listing its terminals and whether the tablet can drive them.
        JSONArray banks = new JSONArray();
        for (String bank : PosCatalog.banks()) {
            JSONArray devices = new JSONArray();
            for (String name : PosCatalog.devices(bank)) {
                // The extra settings fields each terminal needs.
                JSONArray fields = new JSONArray();
                // Two named terminal types need a terminal id. The third named type needs its
                // client id, secret and store id.
                if (name.equals("Ingenico - GlobalPayments")
                        || name.equals("Ingenico - Mellon")) {
                    fields.put("terminalId");
                }
                if (name.equals("VivaWallet")) {
                    fields.put("vivaClientId").put("vivaSecret").put("storeId");
                }
                // tablet tells the form whether the device can be picked on the tablet; saveConfig
                // enforces the same rule.
                devices.put(new JSONObject()
                        .put("name", name)
                        .put("tablet", PosCatalog.supportedOnTablet(bank, name))
                        .put("link", PosCatalog.defaultLink(bank, name))
                        .put("fields", fields));
            }
            banks.put(new JSONObject().put("bank", bank).put("devices", devices));
        }
        return banks;
    }

    private UsbDevice usbDevice() {
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        if (manager == null) return null;
        // The device chosen for the card terminal is never taken as the fiscal device.
        String chosen = prefs.getString("usbDevice", "");
        // The card terminal's USB choice counts as taken only when the terminal is enabled and
        // linked by USB.
        String taken = prefs.getBoolean("posEnabled", false)
                && "usb".equals(prefs.getString("posLink", ""))
                ? prefs.getString("posUsbDevice", "") : "";
        UsbDevice first = null;
        for (UsbDevice device : manager.getDeviceList().values()) {
            // Devices the USB CDC link cannot drive are ignored for the fiscal device.
            if (!UsbCdcLink.compatible(device)) continue;
            // An exact match on the chosen key wins at once, whatever its order in the list.
            if (chosen.equals(usbKey(device))) return device;
            // Remembers the first compatible device not claimed by the card terminal, as a
            // fallback when nothing is chosen.
            if (first == null && !usbKey(device).equals(taken)) first = device;
        }
        // A chosen device that is not plugged in gives no device at all; only without a choice
        // is the first compatible one used.
        return chosen.isEmpty() ? first : null;
    }

    /** The key used on the wire and in the settings: vendor:product in hex. */
    static String usbKey(UsbDevice device) {
        // Example: vendor 255 and product 16 give "00ff:0010".
        return String.format(Locale.ROOT, "%04x:%04x", device.getVendorId(), device.getProductId());
    }

    /**
     * Lists every plugged device, compatible or not, so the settings screen can show them all.
     */
    private JSONArray usbDevices() throws JSONException {
        JSONArray array = new JSONArray();
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        if (manager == null) return array;
        for (UsbDevice device : manager.getDeviceList().values()) {
            // Without USB permission the product name may be withheld or throw; an empty name is
            // shown instead.
            String name = "";
            try {
                if (manager.hasPermission(device)) name = device.getProductName();
            } catch (SecurityException ignored) {
            }
            // serial says whether the CDC link can drive the device, and permission whether the
            // app may open it.
            array.put(new JSONObject()
                    .put("key", usbKey(device))
                    .put("name", name == null ? "" : name)
                    .put("serial", UsbCdcLink.compatible(device))
                    .put("permission", manager.hasPermission(device)));
        }
        return array;
    }

    private JSONArray bluetoothDevices() throws JSONException {
        JSONArray array = new JSONArray();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without the adapter or the permission the list is empty rather than an error.
        if (adapter == null || !hasBluetoothPermission()) return array;
        try {
            // Only bonded devices are listed; the tablet does not scan for new ones here.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                array.put(new JSONObject().put("address", device.getAddress())
                        .put("name", device.getName() == null ? "" : device.getName()));
            }
        } catch (SecurityException ignored) {
            // The list stays empty until the permission is granted.
        }
        return array;
    }

    private void requestUsbPermission(UsbDevice device) {
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Returns quietly when there is no USB service or permission is already granted, so
        // repeated calls raise no extra dialog.
        if (manager == null || manager.hasPermission(device)) return;
        // On API 31 and up the PendingIntent must be mutable so the system can add the device and
        // grant result to the broadcast.
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        // The explicit package keeps the permission broadcast within this app.
        Intent intent = new Intent(USB_PERMISSION).setPackage(activity.getPackageName());
        // The request is made on the UI thread; the answer arrives later as a broadcast with the
        // USB_PERMISSION action.
        activity.runOnUiThread(() -> manager.requestPermission(device,
                PendingIntent.getBroadcast(activity, 0, intent, flags)));
    }

    private boolean hasBluetoothPermission() {
        // Before API 31 there is no runtime Bluetooth connect permission, so access counts as
        // granted.
        return Build.VERSION.SDK_INT < 31
                || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request the permission only when it is missing, then report the current state. Android
     * delivers the dialog's answer on the same request code.
     */
    private boolean ensureBluetoothPermission() {
        if (hasBluetoothPermission()) return true;
        activity.runOnUiThread(() -> activity.requestPermissions(
                new String[]{Manifest.permission.BLUETOOTH_CONNECT}, BT_PERMISSION_REQUEST));
        // Returns false at once without waiting. Callers fail the current attempt and ask the user
        // to try again after accepting.
        return false;
    }

    /** The wire shape is {@code {ok, info, errorCode, errorLine, errorLineSource}}. */
    static JSONObject toJson(FiscalModel.Result result) throws JSONException {
        // With Android's org.json, putting a null value removes the key, so any null field of the
        // result is left out of the object.
        return new JSONObject()
                .put("ok", result.ok)
                .put("info", result.info)
                .put("errorCode", result.errorCode)
                .put("errorLine", result.errorLine)
                .put("errorLineSource", result.errorLineSource);
    }

    public void shutdown() {
        // Makes a running late listener stop at its next check of the flag.
        stopLate = true;
        // The close is queued behind any fiscal work already submitted, so a document in progress
        // finishes before the driver is closed.
        fiscalExec.execute(() -> {
            if (fiscal != null) fiscal.close();
        });
        // Tasks already queued still run, but no new ones are accepted after this.
        fiscalExec.shutdown();
        printExec.shutdown();
        posExec.shutdown();
    }
}
