/*
 * Stand-in for Capacitor's PluginCall: the options the page sent, and the answer handed back to
 * the page through window.Capacitor.answer.
 */
package com.getcapacitor;

import android.webkit.WebView;

import org.json.JSONException;

public class PluginCall {
    private final WebView webView;
    private final String callbackId;
    private final JSObject options;

    PluginCall(WebView webView, String callbackId, String options) {
        this.webView = webView;
        this.callbackId = callbackId == null ? "" : callbackId;
        JSObject parsed;
        try {
            parsed = new JSObject(options == null || options.isEmpty() ? "{}" : options);
        } catch (JSONException e) {
            parsed = new JSObject();
        }
        this.options = parsed;
    }

    public String getString(String name, String defaultValue) {
        Object value = options.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve(JSObject data) {
        answer(true, data);
    }

    /**
     * Package-private here and taking only a message, whereas Capacitor's PluginCall offers public
     * reject overloads.
     */
    void reject(String message) {
        answer(false, new JSObject().put("message", message));
    }

    private void answer(boolean success, JSObject data) {
        JSObject message = new JSObject().put("callbackId", callbackId).put("success", success);
        try {
            message.put(success ? "data" : "error", data);
        } catch (JSONException ignored) {
        }
        String js = "window.Capacitor&&Capacitor.answer(" + message + ")";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }
}
