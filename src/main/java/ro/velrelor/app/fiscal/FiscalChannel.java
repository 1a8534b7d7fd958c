/*
 * Gives the page in a WebView a web-message listener through which its script sends fiscal
 * commands to a TabletAgent and receives text replies. register() installs the listener for the
 * default origins plus one origin saved through saveHost(), and reinstalls it only when that set
 * changes. onMessage() forwards main-frame messages and posts each answer back on the UI thread.
 * originFor() turns installer input into an origin or rejects it.
 */
package ro.velrelor.app.fiscal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Canalul prin care pagina din WebView trimite comenzi casei de marcat de pe
 * tabletă, prin obiectul {@code VelreLorFiscal}, doar de pe originile permise.
 */
public final class FiscalChannel {
    static final String NAME = "VelreLorFiscal";

    static final String HOST_PREFS = "velrelor_host";
    private static final String TAG = "VelreLorFiscal";

    private final Activity activity;
    private final WebView webView;
    private final TabletAgent agent;
    /**
     * Origin set of the installed listener; null until register() first succeeds.
     */
    private Set<String> rules;

    public FiscalChannel(Activity activity, WebView webView,
                         TabletAgent agent) {
        this.activity = activity;
        this.webView = webView;
        this.agent = agent;
    }

    /** Canalul există doar dacă WebView-ul are WEB_MESSAGE_LISTENER. */
    public static boolean supported() {
        return WebViewFeature.isFeatureSupported(
                WebViewFeature.WEB_MESSAGE_LISTENER);
    }

    /** Înregistrează canalul; îl reînregistrează doar când regulile de origine
     *  s-au schimbat. Dacă regula salvată e respinsă, rămân cele implicite. */
    public void register() {
        if (!supported()) {
            Log.w(TAG, "WebView fara WEB_MESSAGE_LISTENER: casa de pe tableta nu e disponibila");
            return;
        }
        Set<String> wanted = originRules(activity);
        if (rules != null) {
            // Registering again with unchanged rules does nothing, so register() can be called
            // repeatedly.
            if (rules.equals(wanted)) return;
            // The old listener is removed first because the same name is reused.
            WebViewCompat.removeWebMessageListener(webView, NAME);
        }
        try {
            WebViewCompat.addWebMessageListener(
                    webView, NAME, wanted, this::onMessage);
        } catch (IllegalArgumentException e) {   // regula de origine respinsă
            Log.w(TAG, "regula de origine refuzata: " + e.getMessage());
            // The fallback drops only the saved origin; the defaults are always registered.
            wanted = defaultRules();
            WebViewCompat.addWebMessageListener(
                    webView, NAME, wanted, this::onMessage);
        }
        rules = wanted;
    }

    private void onMessage(WebView view,
                           WebMessageCompat message,
                           Uri sourceUrl, boolean isMainFrame,
                           JavaScriptReplyProxy reply) {
        // doar pagina de nivel întâi, nu vreun iframe
        if (!isMainFrame || message.getData() == null) return;
        // agent.handle gets the raw text and a callback; whatever thread invokes the callback, the
        // reply is posted from the UI thread.
        agent.handle(message.getData(), text -> activity.runOnUiThread(() -> {
            try {
                reply.postMessage(text);
            } catch (RuntimeException e) {
                // pagina s-a închis între timp: răspunsul se pierde
                Log.w(TAG, "raspuns netrimis (pagina inchisa?)", e);
            }
        }));
    }

    /** Originile permise implicit. */
    static Set<String> defaultRules() {
        // A new mutable set on each call, so originRules can add to it without affecting other
        // callers.
        Set<String> rules = new LinkedHashSet<>();
        rules.add("https://shop.example");
        rules.add("https://*.shop.example");
        return rules;
    }

    /** Regulile efective: cele implicite plus originea salvată de instalator. */
    static Set<String> originRules(Context ctx) {
        Set<String> rules = defaultRules();
        String stored = ctx.getSharedPreferences(HOST_PREFS, Context.MODE_PRIVATE)
                .getString("origin", "");
        // At most one saved origin is added; an empty string means none.
        if (!stored.isEmpty()) rules.add(stored);
        return rules;
    }

    /** Originea pentru adresa tipată de instalator,
     *  sau "" când valoarea nu e o adresă validă. */
    static String originFor(String raw) {
        String host = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        // Only letters, digits, dots and hyphens with an optional 2–5 digit port pass, so a
        // scheme, path or inner space yields ""; e.g. " Shop.Local:8080 " passes as
        // shop.local:8080.
        if (!host.matches("[a-z0-9]([a-z0-9.-]*[a-z0-9])?(:\\d{2,5})?")) return "";
        // adresă locală = http; restul = https
        boolean local = host.matches("^(localhost|127\\..*|10\\..*|192\\.168\\..*)(:\\d+)?$")
                || host.matches(".*\\.(test|localhost)(:\\d+)?$");
        // Hosts that are localhost, start with 127., 10. or 192.168., or end in .test or
        // .localhost get http; every other host gets https.
        return (local ? "http://" : "https://") + host;
    }

    /** Reține originea introdusă de instalator (nevalidă = doar cele implicite). */
    public static void saveHost(Context ctx, String raw) {
        SharedPreferences.Editor editor = ctx
                .getSharedPreferences(HOST_PREFS, Context.MODE_PRIVATE).edit();
        String origin = originFor(raw);
        // Invalid input clears any saved origin instead of keeping an old one; the listener picks
        // up the change on the next register() call.
        if (origin.isEmpty()) editor.remove("origin"); else editor.putString("origin", origin);
        editor.apply();
    }
}
