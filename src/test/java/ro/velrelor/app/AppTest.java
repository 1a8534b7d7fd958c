/*
 * Robolectric tests that start MainActivity through Page and play the web page's side: requests go
 * in through the VelreLorFiscal JavaScript interface and come back as JSON envelopes with a status
 * and a body, while plugin calls on VelreLorHost are answered through Capacitor. Most tests build
 * one Page, and tearDown closes it unless the test already destroyed the activity. State the
 * activity must see at start (granted permissions, USB devices, a WebView package) is set before
 * the Page is built, and the main looper is idled so posted work runs before results are checked.
 */
package ro.velrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.ValueCallback;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private Page page;

    @After
    public void tearDown() {
        // Skips a page the test closed itself, so close is never run twice on a destroyed
        // activity.
        if (page != null && !page.activity.isDestroyed()) page.close();
    }

    @Test
    public void startsAnswersHealthAndIsDestroyedCleanly() throws Exception {
        page = new Page();
        JSONObject reply = page.get("/health");
        assertEquals(200, reply.getInt("status"));
        JSONObject body = reply.getJSONObject("body");
        assertTrue(body.getBoolean("ok"));
        assertEquals("1.0", body.getString("version"));
        // Closing here, not in tearDown, lets the test check that the activity really reaches
        // destroyed.
        page.close();
        assertTrue(page.activity.isDestroyed());
    }

    @Test
    public void theHostThePageSetsIsTheOnlyExtraOriginThatReachesTheChannel() throws Exception {
        page = new Page();
        // The host comes with spaces and capitals; the assertion below expects it trimmed,
        // lowercased and stored with an https scheme.
        page.call("VelreLorHost", "call", "set", "{\"host\":\" Shop.Local:8080 \"}", "h1");
        assertTrue(page.capacitorAnswer("h1", 5000).getBoolean("success"));
        assertEquals("https://shop.local:8080", page.activity.getSharedPreferences("velrelor_host",
                Context.MODE_PRIVATE).getString("origin", ""));
        // A page loaded from that saved origin must still get answers on the fiscal channel.
        page.web.loadUrl("https://shop.local:8080/casa");
        assertTrue(page.get("/health").getJSONObject("body").getBoolean("ok"));

        // A host with a path is refused, and the stored origin is removed rather than kept.
        page.call("VelreLorHost", "call", "set", "{\"host\":\"shop.local/casa\"}", "h2");
        page.capacitorAnswer("h2", 5000);
        assertFalse(page.activity.getSharedPreferences("velrelor_host", Context.MODE_PRIVATE).contains("origin"));
        // With the origin gone, this message must go unanswered: after 300 ms and a drained
        // looper, the last script must not carry the id "lost".
        page.call("VelreLorFiscal", "postMessage", "{\"id\":\"lost\",\"path\":\"/health\"}");
        Thread.sleep(300);
        Page.idle();
        String last = shadowOf(page.web).getLastEvaluatedJavascript();
        assertFalse(last != null && last.contains("lost"));
    }

    @Test
    public void configIsSavedAndReadBack() throws Exception {
        page = new Page();
        // The password goes in but never comes back: the read only reports hasWebPassword.
        JSONObject saved = page.post("/tablet/config", new JSONObject().put("brand", "orgtech").put("link", "tcp")
                .put("host", "192.168.1.60").put("port", 8080).put("webUser", "casier").put("webPassword", "p"));
        assertEquals(200, saved.getInt("status"));
        JSONObject config = page.get("/tablet/config").getJSONObject("body").getJSONObject("config");
        assertEquals("orgtech", config.getString("brand"));
        assertEquals("192.168.1.60", config.getString("host"));
        assertEquals(8080, config.getInt("port"));
        assertEquals("casier", config.getString("webUser"));
        assertTrue(config.getBoolean("hasWebPassword"));
        assertFalse(config.has("webPassword"));
    }

    @Test
    public void posConfigAndUnknownPaths() throws Exception {
        page = new Page();
        assertTrue(page.get("/config/pos").getJSONObject("body").getBoolean("ok"));
        JSONObject unknown = page.get("/fiscal/nope");
        // A path the channel does not know is still answered, with 404 and errorCode
        // NOT_SUPPORTED, so get does not wait out its timeout.
        assertEquals(404, unknown.getInt("status"));
        assertEquals("NOT_SUPPORTED", unknown.getJSONObject("body").getString("errorCode"));
    }

    @Test
    public void kioskStartsAndStops() throws Exception {
        page = new Page();
        assertTrue(page.post("/kiosk/start", null).getJSONObject("body").getBoolean("ok"));
        // The kiosk state is read back through /health, so start and stop are checked by their
        // effect and not only by their ok.
        assertTrue(page.get("/health").getJSONObject("body").getJSONObject("kiosk").getBoolean("on"));
        assertTrue(page.post("/kiosk/stop", null).getJSONObject("body").getBoolean("ok"));
        assertFalse(page.get("/health").getJSONObject("body").getJSONObject("kiosk").getBoolean("on"));
    }

    @Test
    public void updateStatusAndACheckThatFindsNoNetwork() throws Exception {
        page = new Page();
        JSONObject status = page.get("/tablet/update").getJSONObject("body");
        assertEquals(1, status.getLong("current"));
        // The manifest's server can't be reached from here, so the check ends offline.
        page.post("/tablet/update", null);
        String state = "";
        // The check runs in the background, so the state is polled up to 600 times at 50 ms, about
        // 30 s, until it turns offline.
        for (int i = 0; i < 600 && !"offline".equals(state); i++) {
            Thread.sleep(50);
            state = page.get("/tablet/update").getJSONObject("body").getString("state");
        }
        assertEquals("offline", state);
    }

    @Test
    public void theInstallersStatusReachesTheUpdater() throws Exception {
        page = new Page();
        Application app = RuntimeEnvironment.getApplication();
        // An installer status with a failure code and a message is sent straight to
        // UpdateReceiver; idling delivers it, and the updater must then show state error with the
        // message in info.
        app.sendBroadcast(new Intent(AppUpdater.ACTION_STATUS).setClass(app, UpdateReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "semnatura"));
        Page.idle();
        JSONObject status = page.get("/tablet/update").getJSONObject("body");
        assertEquals("error", status.getString("state"));
        assertTrue(status.getString("info"), status.getString("info").contains("semnatura"));
    }

    @Test
    public void replacedPackageClearsTheDownloadAndRelaunches() throws Exception {
        // No Page here: the receiver is called directly. The preferences say version 2 is
        // downloaded at this path and a relaunch is wanted; after MY_PACKAGE_REPLACED the file and
        // readyCode must be gone and MainActivity started.
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getFilesDir(), "velrelor-2.apk");
        assertTrue(apk.createNewFile());
        app.getSharedPreferences(AppUpdater.PREFS, Context.MODE_PRIVATE).edit()
                .putLong("readyCode", 2).putString("readyPath", apk.getAbsolutePath())
                .putBoolean("relaunch", true).commit();
        new UpdateReceiver.Replaced().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertFalse(apk.exists());
        assertFalse(app.getSharedPreferences(AppUpdater.PREFS, Context.MODE_PRIVATE).contains("readyCode"));
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void bluetoothWithThePermissionGranted() throws Exception {
        // Granted before the Page is built, so the request finishes without asking the user.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        page = new Page();
        JSONObject body = page.post("/tablet/bluetooth", null).getJSONObject("body");
        assertTrue(body.getBoolean("ok"));
        assertTrue(body.getBoolean("btPermission"));
    }

    @Test
    public void bluetoothRefusedSendsThePageToTheSettings() throws Exception {
        page = new Page();
        // Posted by hand because its reply only comes after the permission answer; the loop runs
        // the looper in 10 ms steps, up to 400 times, until the activity has asked.
        page.call("VelreLorFiscal", "postMessage", "{\"id\":\"bt\",\"path\":\"/tablet/bluetooth\",\"method\":\"POST\"}");
        for (int i = 0; i < 400 && shadowOf(page.activity).getLastRequestedPermission() == null; i++) {
            Thread.sleep(10);
            Page.idle();
        }
        assertNotNull(shadowOf(page.activity).getLastRequestedPermission());
        // The denial is fed back with request code 4711; the pending reply must then report ok
        // false and needsSettings within 10 s.
        page.activity.onRequestPermissionsResult(4711, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject body = page.reply("bt", 10_000).getJSONObject("body");
        assertFalse(body.getBoolean("ok"));
        assertTrue(body.getBoolean("needsSettings"));
    }

    @Test
    public void appSettingsOpenTheAppsDetailsScreen() throws Exception {
        page = new Page();
        assertTrue(page.post("/tablet/app-settings", null).getJSONObject("body").getBoolean("ok"));
        Page.idle();
        // Idling first lets any posted start run before the started intent is read.
        Intent opened = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:ro.velrelor.app", opened.getDataString());
    }

    @Test
    public void usbListTellsSerialDevicesApart() throws Exception {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Two devices, the first added with permission and the second without; the assertion
        // expects serial true only for the first, keyed by vendor and product in four hex digits
        // as 0403:6001.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 0x0403, 0x6001, 0x0A), true);
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 0x046d, 0xc52b, 0x03), false);
        page = new Page();
        JSONArray list = page.get("/tablet/config").getJSONObject("body").getJSONArray("usb");
        assertEquals(2, list.length());
        for (int i = 0; i < list.length(); i++) {
            JSONObject d = list.getJSONObject(i);
            assertEquals(d.toString(), d.getString("key").equals("0403:6001"), d.getBoolean("serial"));
        }
    }

    /** A device with one interface of the class given, with bulk IN and OUT endpoints. */
    static UsbDevice usbDevice(String name, int vendor, int product, int interfaceClass) {
        UsbInterface face = new UsbInterface(0, 0, "data", interfaceClass, 0, 0);
        // Both devices get the same endpoint pair, so only the interface class decides whether a
        // device counts as serial.
        face.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{face});
        // UsbDevice.Builder needs a serial reader; the stub only satisfies build.
        return new UsbDevice.Builder(name, vendor, product, 0, 0, 0, "maker", "product", "1.0",
                new UsbConfiguration[]{configuration}, "", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
    }

    @Test
    public void splashBarsAreGreenOnLaunchAndTheThemesOnceTheSplashIsGone() throws Exception {
        page = new Page();
        android.view.Window window = page.activity.getWindow();
        View decor = window.getDecorView();
        // At launch the decor background is not yet a plain color; that only comes once the probe
        // answers.
        assertFalse(decor.getBackground() instanceof ColorDrawable);
        // Edge to edge, the bars are see-through, so the splash's green shows in them.
        assertEquals(0, window.getStatusBarColor() >>> 24);
        assertEquals(0, window.getNavigationBarColor() >>> 24);
        // After 120 ms of main-looper time the activity must have run BootBars.PROBE in the
        // WebView.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        ShadowWebView web = shadowOf(page.web);
        assertEquals(BootBars.PROBE, web.getLastEvaluatedJavascript());
        @SuppressWarnings("unchecked")
        ValueCallback<String> probe = (ValueCallback<String>) web.getLastEvaluatedJavascriptCallback();
        // The probe's result is fed in by hand; the decor must then turn opaque white, 0xFFFFFFFF.
        probe.onReceiveValue("0");
        assertEquals(0xFFFFFFFF, ((ColorDrawable) decor.getBackground()).getColor());
    }

    @Test
    public void keyboardInsetsPadTheViewAndReachThePageAsCss() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "144.0.1";
        // Set before the Page so the activity sees this WebView version when it starts.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        page = new Page();
        View decor = page.activity.getWindow().getDecorView();
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 96)).build();
        // System bars of 48 px at the top and 96 px at the bottom must show up as the decor's
        // padding.
        ViewCompat.dispatchApplyWindowInsets(decor, insets);
        Page.idle();
        assertEquals(48, decor.getPaddingTop());
        assertEquals(96, decor.getPaddingBottom());

        // A page that draws under the bars (viewport-fit=cover) gets the insets as CSS instead.
        shadowOf(page.web).getWebViewClient().onPageCommitVisible(page.web, "https://shop.example/");
        @SuppressWarnings("unchecked")
        ValueCallback<String> cover = (ValueCallback<String>) shadowOf(page.web).getLastEvaluatedJavascriptCallback();
        cover.onReceiveValue("true");
        Page.idle();
        ViewCompat.dispatchApplyWindowInsets(decor, insets);
        Page.idle();
        assertEquals(0, decor.getPaddingTop());
        String css = shadowOf(page.web).getLastEvaluatedJavascript();
        assertTrue(css, css.contains("'--safe-area-inset-top','48px'") && css.contains("'--safe-area-inset-bottom','96px'"));
    }

    @Test
    public void theFocusScriptCallsTheInterfaceThePageWasGiven() throws Exception {
        page = new Page();
        // Each window.<name>.focusMoved( call in the focus script must name an interface the page
        // really has; the do-while checks the first match the assert found, then the rest.
        Matcher calls = Pattern.compile("window\\.(\\w+)\\.focusMoved\\(").matcher(KeyboardInsets.FOCUS_WATCH_JS);
        assertTrue(calls.find());
        do {
            assertNotNull(calls.group(1), shadowOf(page.web).getJavascriptInterface(calls.group(1)));
        } while (calls.find());
    }
}
