/*
 * Stand-in for Capacitor's Bridge: holds the WebView, forwards its page-started and
 * page-commit-visible callbacks to every WebViewListener, and gives each plugin a JavaScript
 * interface under the plugin's name.
 */
package com.getcapacitor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Bridge {

    private final Activity activity;
    private final WebView webView;
    private final List<WebViewListener> listeners = new CopyOnWriteArrayList<>();

    Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                for (WebViewListener l : listeners) l.onPageStarted(view);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                for (WebViewListener l : listeners) l.onPageCommitVisible(view, url);
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    public void addWebViewListener(WebViewListener listener) {
        listeners.add(listener);
    }

    void addPlugin(Class<? extends Plugin> type) {
        Plugin plugin;
        try {
            plugin = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Pluginul " + type.getName() + " nu se poate crea.", e);
        }
        plugin.activity = activity;
        CapacitorPlugin about = type.getAnnotation(CapacitorPlugin.class);
        String name = about != null ? about.name() : type.getSimpleName();
        // Each plugin gets its own JavaScript interface, named by @CapacitorPlugin's name or the
        // class's simple name, whereas Capacitor routes every plugin call through one shared
        // bridge object.
        webView.addJavascriptInterface(new Handle(plugin), name);
    }

    /** What the page sees under the plugin's name: call(method, optionsJson, callbackId). */
    final class Handle {
        private final Plugin plugin;

        Handle(Plugin plugin) {
            this.plugin = plugin;
        }

        @JavascriptInterface
        public void call(String method, String options, String callbackId) {
            PluginCall call = new PluginCall(webView, callbackId, options);
            try {
                Method m = plugin.getClass().getMethod(method, PluginCall.class);
                if (m.getAnnotation(PluginMethod.class) == null) {
                    call.reject("Metoda " + method + " nu e a pluginului.");
                    return;
                }
                m.invoke(plugin, call);
            } catch (ReflectiveOperationException e) {
                call.reject(String.valueOf(e.getCause() != null ? e.getCause() : e));
            }
        }
    }
}
