package ro.velrelor.app.fiscal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import ro.velrelor.app.Page;

/**
 * The start command: Robolectric launches MainActivity as Android would, and this plays the page
 * and nothing more. Each line of standard input is a request posted through VelreLorFiscal, or
 * "host ADDRESS", which calls VelreLorHost.set through the bridge; each reply is printed as a line.
 * When the input ends, the activity is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class PageConsole {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(PageConsole.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The stand-ins listen on 127.0.0.1; LAN drivers refuse loopback otherwise.
        LanHttp.allowLoopbackForTests = true;
        Page page = new Page();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int calls = 0;
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("host ")) {
                String callback = "host" + (++calls);
                page.call("VelreLorHost", "call", "set",
                        new JSONObject().put("host", line.substring(5).trim()).toString(), callback);
                System.out.println(page.capacitorAnswer(callback, 10_000));
                continue;
            }
            try {
                System.out.println(page.send(new JSONObject(line)));
            } catch (org.json.JSONException e) {
                System.out.println(new JSONObject().put("error", "not a JSON request: " + e.getMessage()));
            }
        }
        page.close();
    }
}
