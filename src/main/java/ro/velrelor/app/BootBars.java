/*
 * Paints the window's decor view with a vertical green gradient and switches the system bars to
 * light icons while the page splash is showing, then restores the theme background and icon
 * appearance once the splash is gone. launch puts the green bars up and calls watch, which bumps a
 * generation counter, extends a 60-second deadline and starts a main-thread polling loop only if
 * none is running. Each tick runs PROBE in the WebView, maps the string result through verdict and
 * passes it to set, dropping results from older generations. stop cancels the loop, and the on
 * flag makes repeated calls to set cost nothing.
 */
package ro.velrelor.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Cat timp splash-ul din pagina e vizibil, fundalul ferestrei (si deci
 * barele de sistem) primeste gradientul verde al splash-ului, cu iconite
 * luminoase pe bare. Cand splash-ul dispare, revenim la barele temei.
 */
final class BootBars {
    /** Rezultatele lui PROBE. */
    static final int UNKNOWN = 2;
    /**
     * The values match the numbers PROBE returns, so verdict can compare the trimmed result string
     * directly with "0" and "1".
     */
    static final int GONE = 0;
    static final int UP = 1;

    /**
     * Sonda rulata in pagina: 1 = splash-ul e vizibil, 0 = splash-ul a
     * disparut (sau pagina s-a incarcat fara el), 2 = inca nu se stie.
     */
    static final String PROBE =
            "(function(){try{var d=document,s=d.getElementById('sg-splash');if(s){"
                    + "var g=window.VelreLorSplash;return (g&&g.done)||/(^| )sg-out( |$)/.test(s.className)?0:1}"
                    + "if(d.documentElement.className==='boot')return 1;"
                    + "return d.readyState==='loading'?2:0"
                    + "}catch(e){return 2}})()";

    /**
     * The delay between probes; with MAX_MS this allows at most about 60000 / 120 = 500 probes per
     * watch generation before the deadline ends polling.
     */
    private static final long TICK_MS = 120;
    private static final long MAX_MS = 60_000; // oprire de siguranta, fara polling vesnic

    /** Culorile gradientului din splash, de sus in jos. */
    static final int[] COLORS = {
            0xFF11A35C,
            0xFF0F9D58,
            0xFF0D854B,
    };
    /**
     * Each stop pairs with one entry of COLORS, so both arrays must keep the same length; the
     * middle color sits at 40% of the height.
     */
    static final float[] STOPS = {0.0f, 0.40f, 1.0f};
    /**
     * Fills its bounds with a top-to-bottom gradient, and the shader is rebuilt whenever the
     * bounds change, so it always spans the full height of the view it is set on.
     */
    private static final class Gradient extends Drawable {
        private final Paint paint = new Paint();

        @Override protected void onBoundsChange(Rect bounds) {
            // x stays at 0 at both ends, so the color varies only vertically, and CLAMP extends
            // the end colors past the first and last stop.
            paint.setShader(new LinearGradient(
                    0f, bounds.top, 0f, bounds.bottom,
                    COLORS, STOPS, Shader.TileMode.CLAMP));
        }

        @Override public void draw(Canvas canvas) {
            canvas.drawRect(getBounds(), paint);
        }

        @Override public void setAlpha(int alpha) { }

        @Override public void setColorFilter(ColorFilter colorFilter) { }

        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    private final Activity activity;
    private final WebView web;
    /**
     * Bound to the main looper, so tick, set and paint all run on the UI thread, where the window
     * and WebView may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so paint can tell by identity whether the decor view still shows it.
     */
    private final Drawable green = new Gradient();
    /** Generatia curenta a urmaririi; raspunsurile din generatii vechi se ignora. */
    private int round;
    /**
     * Absolute wall-clock time in ms after which tick gives up and restores the theme bars; every
     * watch call moves it forward.
     */
    private long deadline;
    /**
     * True while the loop is scheduled or running; it keeps a second loop from starting and turns
     * late probe callbacks into no-ops after stop.
     */
    private boolean polling;
    /**
     * Whether the green background and light icons are currently applied; set compares against it
     * to skip repeated work.
     */
    private boolean on;

    /**
     * Stored once so that removeCallbacks in stop matches the exact Runnable instance that was
     * posted.
     */
    private final Runnable tick = this::tick;

    BootBars(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    /**
     * Interpreteaza raspunsul la PROBE. Orice altceva decat "1" sau "0"
     * (inclusiv null) inseamna UNKNOWN.
     */
    static int verdict(String raw) {
        if (raw == null) return UNKNOWN;
        // The WebView result " 1 " trims to "1" and maps to UP; a string result such as "\"1\"" or
        // the text "null" falls through to UNKNOWN.
        raw = raw.trim();
        if (raw.equals("1")) return UP;
        if (raw.equals("0")) return GONE;
        return UNKNOWN;
    }

    /** Pune barele verzi imediat si incepe sa urmareasca splash-ul. */
    void launch() {
        // Posted rather than run inline, so the window changes happen on the main thread whichever
        // thread calls launch.
        handler.post(() -> {
            set(true);
            watch();
        });
    }

    /** Porneste (sau reporneste) urmarirea splash-ului si prelungeste termenul. */
    void watch() {
        // A new generation invalidates any probe already in flight, so a late answer from the
        // previous page cannot end the splash on the new one.
        round++;
        deadline = System.currentTimeMillis() + MAX_MS;
        // If a loop is already running, only the generation and deadline change, and that loop
        // picks them up on its next tick.
        if (polling) return;
        polling = true;
        handler.post(tick);
    }

    /** Opreste urmarirea. */
    void stop() {
        polling = false;
        // The bars are left as they are here; callers that want the theme back call set(false)
        // themselves.
        handler.removeCallbacks(tick);
    }

    private void tick() {
        if (!polling) return;
        if (activity.isFinishing() || activity.isDestroyed()) {
            // Stops without restoring the bars, since the window is going away.
            stop();
            return;
        }
        if (System.currentTimeMillis() > deadline) {
            // Termen depasit: revenim la barele temei.
            stop();
            set(false);
            return;
        }
        // Fundalul poate fi inlocuit intre timp; il repunem.
        if (on) paint();

        // A snapshot of the generation at send time, which the callback compares with the field
        // when the answer arrives.
        int round = this.round;
        try {
            web.evaluateJavascript(PROBE, raw -> {
                // The answer arrives asynchronously; after stop or a newer watch call it must not
                // change the bars.
                if (!polling || round != this.round) return;
                int verdict = verdict(raw);
                // UNKNOWN leaves the bars unchanged and lets polling continue until a definite
                // answer or the deadline.
                if (verdict == UP) {
                    // Splash-ul e (din nou) vizibil.
                    set(true);
                } else if (verdict == GONE) {
                    stop();
                    set(false);
                }
            });
        } catch (RuntimeException e) {
            // WebView-ul nu mai poate evalua JS; renuntam si lasam barele temei.
            stop();
            set(false);
            return;
        }
        // The next tick is scheduled without waiting for the probe result; a later GONE verdict
        // still cancels it through removeCallbacks in stop.
        handler.postDelayed(tick, TICK_MS);
    }

    private void set(boolean dark) {
        // Repeated UP verdicts every 120 ms end here at no cost.
        if (dark == on) return;
        Window window = activity.getWindow();
        WindowInsetsControllerCompat bars =
                WindowCompat.getInsetsController(window, window.getDecorView());
        if (dark) {
            // Pe fundalul verde, iconite luminoase.
            bars.setAppearanceLightStatusBars(false);
            bars.setAppearanceLightNavigationBars(false);
            on = true;
            paint();
        } else {
            on = false;
            // Aspectul barelor dupa modul zi/noapte si fundalul din tema.
            boolean night = (activity.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            // The icons follow day or night mode: dark icons in day mode and light icons at night.
            bars.setAppearanceLightStatusBars(!night);
            bars.setAppearanceLightNavigationBars(!night);
            TypedValue tv = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.windowBackground, tv, true);
            // Replacing the decor background drops the gradient, and since on is now false, tick
            // will not paint it back.
            window.getDecorView().setBackgroundColor(tv.data);
        }
    }

    private void paint() {
        View view = activity.getWindow().getDecorView();
        // The identity check avoids setting the same drawable again on every tick.
        if (view.getBackground() != green) {
            view.setBackground(green);
        }
    }
}
