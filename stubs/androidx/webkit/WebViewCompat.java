/*
 * Stand-in for androidx.webkit.WebViewCompat (the real AAR reports WEB_MESSAGE_LISTENER unsupported
 * under Robolectric and its addWebMessageListener throws). The listener's object is a JavaScript
 * interface with postMessage(String); a message is delivered only while the page's origin matches
 * one of the rules.
 */
package androidx.webkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class WebViewCompat {

    private WebViewCompat() {
    }

    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                           boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }

    public static void addWebMessageListener(WebView webView, String jsObjectName,
                                             Set<String> allowedOriginRules,
                                             WebMessageListener listener) {
        List<String> rules = new ArrayList<>();
        for (String rule : allowedOriginRules) {
            String r = rule == null ? "" : rule.trim().toLowerCase(Locale.ROOT);
            if (!r.equals("*") && !r.matches("https?://(\\*\\.)?[a-z0-9]([a-z0-9.-]*[a-z0-9])?(:\\d{1,5})?")) {
                throw new IllegalArgumentException("regula de origine nevalida: " + rule);
            }
            rules.add(r);
        }
        webView.addJavascriptInterface(new PageObject(webView, jsObjectName, rules, listener), jsObjectName);
    }

    public static void removeWebMessageListener(WebView webView, String jsObjectName) {
        webView.removeJavascriptInterface(jsObjectName);
    }

    public static PackageInfo getCurrentWebViewPackage(Context context) {
        return WebView.getCurrentWebViewPackage();
    }

    /** The page's origin: scheme, host and a port other than the scheme's own. */
    static String originOf(String url) {
        Uri uri = Uri.parse(url == null ? "" : url);
        if (uri.getScheme() == null || uri.getHost() == null) return "";
        String origin = uri.getScheme().toLowerCase(Locale.ROOT) + "://" + uri.getHost().toLowerCase(Locale.ROOT);
        return uri.getPort() > 0 ? origin + ":" + uri.getPort() : origin;
    }

    static boolean matches(List<String> rules, String origin) {
        for (String rule : rules) {
            if (rule.equals("*") || rule.equals(origin)) return true;
            int star = rule.indexOf("://*.");
            if (star > 0 && origin.startsWith(rule.substring(0, star + 3))
                    && origin.endsWith(rule.substring(star + 4))
                    && origin.length() > rule.length() - 1) {
                return true;
            }
        }
        return false;
    }

    /** The object the page posts to. */
    static final class PageObject {
        private final WebView webView;
        private final String name;
        private final List<String> rules;
        private final WebMessageListener listener;

        PageObject(WebView webView, String name, List<String> rules, WebMessageListener listener) {
            this.webView = webView;
            this.name = name;
            this.rules = rules;
            this.listener = listener;
        }

        @JavascriptInterface
        public void postMessage(String data) {
            // The origin checked is that of the WebView's current top-level URL, whereas androidx
            // checks the origin of the frame that actually posted, so a message posted from an
            // iframe is judged here by the page around it.
            String origin = originOf(webView.getUrl());
            if (!matches(rules, origin)) return;
            JavaScriptReplyProxy reply = new JavaScriptReplyProxy() {
                @Override
                public void postMessage(String text) {
                    webView.evaluateJavascript("window." + name + "&&" + name + ".onmessage&&"
                            + name + ".onmessage({data:" + org.json.JSONObject.quote(text) + "})", null);
                }
            };
            // isMainFrame is always true in this stub, while androidx reports whether the posting
            // frame is the main frame.
            listener.onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), true, reply);
        }
    }
}
