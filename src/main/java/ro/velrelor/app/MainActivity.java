/*
 * Capacitor activity that wires the native helpers to its WebView: it registers the local host
 * plugin, creates the tablet agent, registers the fiscal channel, starts splash-bar tracking and
 * installs keyboard insets handling. Each helper is skipped when the bridge or its WebView is
 * missing, and on destroy the agent is shut down and the splash polling stopped.
 */
package ro.velrelor.app;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import ro.velrelor.app.fiscal.FiscalChannel;
import ro.velrelor.app.fiscal.TabletAgent;

public class MainActivity extends BridgeActivity {

    private TabletAgent agent;
    private FiscalChannel channel;
    private BootBars bootBars;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Pluginurile locale se inregistreaza inainte de super.onCreate.
        registerPlugin(HostPlugin.class);
        super.onCreate(savedInstanceState);
        // The agent must exist before registerFiscalChannel, which hands it to the channel.
        agent = new TabletAgent(this);
        registerFiscalChannel();
        watchBootBars();
        if (null != getBridge()) {
            new KeyboardInsets(this, getBridge()).install();
        }
    }

    // Urmareste splash-ul la fiecare pagina noua.
    private void watchBootBars() {
        if (null == this.getBridge() || null == this.getBridge().getWebView()) {
            return;
        }
        bootBars = new BootBars(this, this.getBridge().getWebView());
        // Every page start and every first visible commit restarts the watch with a new generation
        // and deadline, so a splash on a reloaded page is tracked again.
        this.getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView webView) {
                bootBars.watch();
            }
            @Override public void onPageCommitVisible(WebView webView, String s) {
                bootBars.watch();
            }
        });
        bootBars.launch();
    }

    /**
     * Also called from HostPlugin after a host change; the channel is built once, and register is
     * repeated on that same instance.
     */
    void registerFiscalChannel() {
        if (this.getBridge() == null || this.getBridge().getWebView() == null) {
            return;
        }
        if (channel == null) {
            channel = new FiscalChannel(this, this.getBridge().getWebView(), agent);
        }
        channel.register();
    }

    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] permissions, @NonNull int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (agent != null) {
            // Only the request code is forwarded; the permission names and grant results stay
            // here.
            agent.onPermissionResult(code);
        }
    }

    @Override
    public void onDestroy() {
        if (agent != null) {
            agent.shutdown();
        }
        if (bootBars != null) {
            // Removes pending ticks before the activity is torn down.
            bootBars.stop();
        }
        super.onDestroy();
    }
}
