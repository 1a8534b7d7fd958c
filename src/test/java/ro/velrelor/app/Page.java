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
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/** The page's side, as the tests play it: MainActivity started by Robolectric, messages to VelreLorFiscal. */
public final class Page implements AutoCloseable {
    private static final AtomicInteger IDS = new AtomicInteger();

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView web;

    public Page() {
        forgetUpdater();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.getBridge().getWebView();
        idle();
    }

    /** The updater is a process-wide singleton: each test starts with none, as a new process would. */
    public static void forgetUpdater() {
        try {
            Field f = AppUpdater.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a method of a JavaScript interface the page was given, as the page's script would. */
    public Object call(String object, String method, Object... args) throws Exception {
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
    public JSONObject send(String path, String method, String key, JSONObject body) throws Exception {
        return send(new JSONObject().put("id", "t" + IDS.incrementAndGet()).put("path", path).put("method", method)
                .put("key", key == null ? "" : key).put("body", body == null ? new JSONObject() : body));
    }

    /** Posts the request as the page does and waits for the reply with its id. */
    public JSONObject send(JSONObject request) throws Exception {
        call("VelreLorFiscal", "postMessage", request.toString());
        return reply(request.optString("id"), 240_000);
    }

    public JSONObject get(String path) throws Exception {
        return send(path, "GET", null, null);
    }

    public JSONObject post(String path, JSONObject body) throws Exception {
        return send(path, "POST", null, body);
    }

    /**
     * The reply with this id, read from the script the channel hands back to the page. Tasks run
     * one at a time, so a later script (insets, splash probe) can't hide the reply.
     */
    public JSONObject reply(String id, long waitMs) throws Exception {
        return awaitScript("window.VelreLorFiscal&&", js -> {
            String literal = js.substring(js.indexOf("{data:") + 6, js.lastIndexOf("})"));
            JSONObject envelope = new JSONObject(new JSONArray("[" + literal + "]").getString(0));
            return id.equals(envelope.optString("id")) ? envelope : null;
        }, waitMs, "no reply to " + id);
    }

    interface Reader {
        JSONObject read(String script) throws Exception;
    }

    private JSONObject awaitScript(String prefix, Reader reader, long waitMs, String failure) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long stop = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < stop) {
            while (true) {
                String js = shadowOf(web).getLastEvaluatedJavascript();
                JSONObject found = js != null && js.startsWith(prefix) ? reader.read(js) : null;
                if (found != null) return found;
                if (looper.isIdle()) break;
                looper.runOneTask();
            }
            Thread.sleep(5);
        }
        fail(failure);
        return null;
    }

    /** What the bridge handed back to the page for a plugin call (window.Capacitor.answer). */
    public JSONObject capacitorAnswer(String callbackId, long waitMs) throws Exception {
        return awaitScript("window.Capacitor&&Capacitor.answer(", js -> {
            JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            return callbackId.equals(answer.optString("callbackId")) ? answer : null;
        }, waitMs, "no answer to " + callbackId);
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
        idle();
    }
}
