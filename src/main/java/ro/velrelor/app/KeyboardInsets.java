/*
 * Installs a window-insets listener on the decor view that decides on each pass whether the view
 * pads for the system bars or the page draws under them, and republishes the resulting insets as
 * CSS safe-area variables. The choice depends on the WebView's major version and on whether the
 * current page declares viewport-fit=cover, which a page-commit listener probes before requesting
 * a fresh insets pass. The listener stores the keyboard state in fields that pan reads later; on
 * large screens pan moves the WebView up instead of padding it. A JavaScript interface lets the
 * page call pan again whenever focus moves.
 */
package ro.velrelor.app;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

/**
 * Aplica insets-urile barelor de sistem si ale tastaturii pe fereastra si
 * le transmite paginii ca variabile CSS safe-area. Pe telefon continutul
 * se ridica prin padding; pe ecrane mari WebView-ul e deplasat in sus doar
 * cat sa ramana vizibil elementul focusat.
 */
final class KeyboardInsets {
    /** Spatiul lasat intre elementul focusat si tastatura. */
    private static final int MARGIN_DP = 16;

    /** smallestScreenWidthDp de la care ecranul e tratat ca tableta. */
    static final int LARGE_SCREEN_DP = 600;

    /**
     * Only the last viewport meta tag is checked, and the boolean comes back as the string "true"
     * or "false".
     */
    static final String VIEWPORT_COVER_JS =
            "(function(){var m=document.querySelectorAll('meta[name=viewport]');"
                    + "return m.length>0&&m[m.length-1].content.indexOf('viewport-fit=cover')!==-1})()";

    /**
     * Compared with the major part of the WebView versionName, as returned by webViewMajorVersion.
     */
    private static final int WEBVIEW_VERSION_WITH_SAFE_AREA_FIX = 140;

    private static final int WEBVIEW_VERSION_WITH_SAFE_AREA_KEYBOARD_FIX = 144;

    /** Pagina curenta declara viewport-fit=cover. */
    private boolean hasViewportCover = false;
    /**
     * Written by the insets listener and read later by pan, which runs posted or from the JS
     * interface, so these reflect the last insets pass.
     */
    private boolean keyboardVisible = false;
    private int imeBottom = 0;

    private final Activity activity;
    private final Bridge bridge;

    KeyboardInsets(Activity activity, Bridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }

    void install() {
        WebView webView = bridge.getWebView();
        // Without a WebView nothing is installed, not even the insets listener.
        if (webView == null) return;
        webView.addJavascriptInterface(new JsBridge(), "VelreLorKeyboard");
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Clears any pan offset left over from the previous page.
                view.setTranslationY(0);
                view.evaluateJavascript(VIEWPORT_COVER_JS,
                        result -> {
                    hasViewportCover = "true".equals(result);
                    // Asks for a new insets pass so the padding choice follows this page's cover
                    // flag.
                    view.requestApplyInsets();
                });
            }
        });
        View decorView = activity.getWindow().getDecorView();
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, windowInsets) -> {
            // Both conditions are needed: a page without viewport-fit=cover, or version 0 when the
            // package can't be read, takes the padding branch.
            boolean hasCoverFix = webViewMajorVersion() >= WEBVIEW_VERSION_WITH_SAFE_AREA_FIX && hasViewportCover;
            Insets systemInsets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            keyboardVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime());
            // Zeroed while the keyboard is hidden, so pan's overlap calculation treats the whole
            // window as free.
            imeBottom = keyboardVisible ? imeInsets.bottom : 0;
            // On large screens the keyboard never adds padding; pan moves the WebView instead.
            boolean shiftWithKeyboard = keyboardVisible && !largeScreen();

            WindowInsetsCompat passed;
            if (hasCoverFix) {
                // Pagina deseneaza sub bare; ii lasam insets-urile de sistem.
                view.setPadding(0, 0, 0, shiftWithKeyboard ? imeInsets.bottom : 0);
                // System insets are passed on so the page receives them; the bottom one may be
                // withheld while the keyboard is open, as bottomInset decides.
                passed = new WindowInsetsCompat.Builder(windowInsets).setInsets(
                                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout(),
                                Insets.of(systemInsets.left, systemInsets.top, systemInsets.right,
                                        bottomInset(systemInsets, shiftWithKeyboard)))
                        .build();
            } else {
                // Without cover support the view makes room for the bars itself, and on a phone
                // with the keyboard open the IME inset replaces the bottom bar inset: a 48 px bar
                // and an 800 px keyboard give 800 px of bottom padding.
                view.setPadding(
                        systemInsets.left,
                        systemInsets.top,
                        systemInsets.right,
                        shiftWithKeyboard ? imeInsets.bottom : systemInsets.bottom);
                // The bars are already absorbed by the padding, so zero insets are passed on and
                // the CSS variables all become 0.
                passed = new WindowInsetsCompat.Builder(windowInsets).setInsets(
                                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout(),
                                Insets.of(0, 0, 0, 0))
                        .build();
            }

            injectSafeAreaCss(passed, shiftWithKeyboard);
            // Posted so that positions are measured after the new padding has been laid out.
            view.post(this::pan);
            return passed;
        });
        decorView.requestApplyInsets();
    }

    private boolean largeScreen() {
        int sw = activity.getResources().getConfiguration().smallestScreenWidthDp;
        return sw >= LARGE_SCREEN_DP;
    }

    /**
     * Pe ecrane mari, cu tastatura deschisa, ridica WebView-ul cat sa ramana
     * elementul focusat deasupra tastaturii; altfel il readuce la loc.
     */
    private void pan() {
        WebView webView = bridge.getWebView();
        if (webView == null) return;
        if (!keyboardVisible || !largeScreen()) {
            if (webView.getTranslationY() != 0) {
                webView.animate().translationY(0).setDuration(120).start();
            }
            return;
        }
        // Instaleaza o singura data listenerul de focus din pagina.
        webView.evaluateJavascript(FOCUS_WATCH_JS, null);
        // Marginea de jos a elementului focusat, in px CSS.
        webView.evaluateJavascript(FOCUS_BOTTOM_JS, raw -> {
            float bottom;
            // Non-numeric results, such as "null" when evaluation fails, end this pass through the
            // catch.
            try { bottom = Float.parseFloat(raw); }
            catch (Exception e) { return; }
            // -1: nimic focusat.
            if (bottom < 0 || !keyboardVisible) return;

            float density = activity.getResources().getDisplayMetrics().density;

            int[] position = new int[2];
            webView.getLocationInWindow(position);
            // Pozitia in fereastra, fara translatia curenta.
            float modal = (position[1] - webView.getTranslationY()) + bottom * density;

            int decorHeight = activity.getWindow().getDecorView().getHeight();
            // Continuing the example, a 1600 px decor height with imeBottom 700 leaves 900 px
            // free, so the overlap is 1000 + 32 - 900 = 132 px.
            float overlap = modal + MARGIN_DP * density - (decorHeight - imeBottom);

            // The shift is capped at the keyboard height and is 0 when nothing overlaps, which
            // gives -132 in the example.
            float target = overlap > 0
                    ? -Math.min(overlap, imeBottom)
                    : 0;
            // Differences of a pixel or less are ignored, so the animation is not restarted on
            // every focus event.
            if (Math.abs(webView.getTranslationY() - target) > 1f) {
                webView.animate().translationY(target).setDuration(120).start();
            }
        });
    }

    /** Publica insets-urile in pagina ca variabile CSS --safe-area-inset-*. */
    private void injectSafeAreaCss(WindowInsetsCompat windowInsets, boolean keyboardOpen) {
        Insets sys = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        float density = activity.getResources().getDisplayMetrics().density;
        // Locale.US keeps the digits ASCII; px values are divided by density and truncated to CSS
        // px, and the bottom value is 0 while the keyboard is open.
        String js = String.format(Locale.US,
                "try{var s=document.documentElement.style;"
                        + "s.setProperty('--safe-area-inset-top','%dpx');"
                        + "s.setProperty('--safe-area-inset-right','%dpx');"
                        + "s.setProperty('--safe-area-inset-bottom','%dpx');"
                        + "s.setProperty('--safe-area-inset-left','%dpx')}"
                        + "catch(e){}",
                (int) (sys.top / density),
                (int) (sys.right / density),
                (int) ((keyboardOpen ? 0 : sys.bottom) / density),
                (int) (sys.left / density));
        WebView webView = bridge.getWebView();
        if (webView != null) {
            // The script runs through a post on the WebView, and its try block makes a failure
            // inside the page do nothing.
            webView.post(() -> webView.evaluateJavascript(js, null));
        }
    }

    private int bottomInset(Insets insets, boolean keyboardOpen) {
        // Below the keyboard-fix version the bottom system inset is withheld while the keyboard is
        // open; from that version on, or with the keyboard closed, it is passed unchanged.
        return webViewMajorVersion() < WEBVIEW_VERSION_WITH_SAFE_AREA_KEYBOARD_FIX && keyboardOpen
                ? 0 : insets.bottom
                ;
    }

    private int webViewMajorVersion() {
        try {
            PackageInfo webViewPackage = WebViewCompat.getCurrentWebViewPackage(activity);
            if (webViewPackage != null && webViewPackage.versionName != null) {
                // Takes the text before the first dot, so "12.3.4" gives 12; a missing or
                // unparsable name ends in the catch or falls through to 0.
                return Integer.parseInt(webViewPackage.versionName.split("\\.")[0]);
            }
        } catch (Exception ignored) {
            // Versiune necunoscuta.
        }
        return 0;
    }

    /**
     * Exposed to the page as VelreLorKeyboard; its calls do not arrive on the UI thread, so
     * focusMoved hands pan over to it.
     */
    final class JsBridge {
        @JavascriptInterface
        public void focusMoved() {
            activity.runOnUiThread(KeyboardInsets.this::pan);
        }
    }

    static final String FOCUS_WATCH_JS =
            "(function(){if(window.__sgKbd||!window.VelreLorKeyboard)return;"
                    + "window.__sgKbd=1;document.addEventListener('focusin',"
                    + "function(){window.VelreLorKeyboard.focusMoved()},true)})()";

    /**
     * Returns -1 when only the body or the root element has focus, which pan treats as nothing to
     * reveal; otherwise it returns the focused element's bottom edge in viewport CSS px.
     */
    static final String FOCUS_BOTTOM_JS =
            "(function(){var e=document.activeElement;"
                    + "if(!e||e===document.body||e===document.documentElement)return -1;"
                    + "return e.getBoundingClientRect().bottom})()";
}
