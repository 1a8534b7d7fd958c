package ro.velrelor.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/** The page's side, as the tests play it: MainActivity started by Robolectric, messages to VelreLorFiscal. */
final class Page implements AutoCloseable {
    private static final AtomicInteger IDS = new AtomicInteger();

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;

    Page() {
        forgetUpdater();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.getBridge().getWebView();
        idle();
    }

    /** The updater is a process-wide singleton: each test starts with none, as a new process would. */
    static void forgetUpdater() {
        try {
            Field f = AppUpdater.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a method of a JavaScript interface the page was given, as the page's script would. */
    Object call(String object, String method, Object... args) throws Exception {
        Object target = shadowOf(web).getJavascriptInterface(object);
        assertNotNull("the page has no " + object, target);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new AssertionError(object + " has no " + method);
    }

    /** Sends one request through VelreLorFiscal and waits for its reply envelope. */
    JSONObject send(String path, String method, String key, JSONObject body) throws Exception {
        String id = "t" + IDS.incrementAndGet();
        JSONObject request = new JSONObject().put("id", id).put("path", path).put("method", method)
                .put("key", key == null ? "" : key).put("body", body == null ? new JSONObject() : body);
        call("VelreLorFiscal", "postMessage", request.toString());
        return reply(id, 60_000);
    }

    JSONObject get(String path) throws Exception {
        return send(path, "GET", null, null);
    }

    JSONObject post(String path, JSONObject body) throws Exception {
        return send(path, "POST", null, body);
    }

    /** The reply with this id, read from the script the channel hands back to the page. */
    JSONObject reply(String id, long waitMs) throws Exception {
        long stop = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < stop) {
            idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.VelreLorFiscal&&")) {
                String literal = js.substring(js.indexOf("{data:") + 6, js.lastIndexOf("})"));
                JSONObject envelope = new JSONObject(new JSONArray("[" + literal + "]").getString(0));
                if (id.equals(envelope.optString("id"))) return envelope;
            }
            Thread.sleep(5);
        }
        fail("no reply to " + id);
        return null;
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
        idle();
    }
}
