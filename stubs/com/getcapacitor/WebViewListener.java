/*
 * Stand-in for Capacitor's WebViewListener: page callbacks that the Bridge forwards; each does
 * nothing unless overridden.
 */
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {
    public void onPageStarted(WebView webView) {
    }

    public void onPageCommitVisible(WebView webView, String url) {
    }
}
