/*
 * Stand-in for Capacitor's BridgeActivity (Capacitor's Android library is not served to Maven
 * here). It creates the WebView and the Bridge in onCreate, makes each registered plugin, and loads
 * the page from server.url in assets/capacitor.config.json once the subclass's onCreate is done.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) {
        pluginClasses.add(plugin);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(this, webView);
        for (Class<? extends Plugin> type : pluginClasses) bridge.addPlugin(type);
        // Posted, so the page loads after the subclass has finished its own onCreate.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isDestroyed()) webView.loadUrl(serverUrl());
        });
    }

    private String serverUrl() {
        try (InputStream in = getAssets().open("capacitor.config.json")) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) text.write(buf, 0, n);
            JSONObject server = new JSONObject(text.toString(StandardCharsets.UTF_8.name()))
                    .optJSONObject("server");
            return server == null ? "about:blank" : server.optString("url", "about:blank");
        } catch (Exception e) {
            return "about:blank";
        }
    }
}
