/*
 * Capacitor plugin through which the page hands over a host string; set saves it and has
 * MainActivity re-register the fiscal channel before resolving.
 */
package ro.velrelor.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import ro.velrelor.app.fiscal.FiscalChannel;

/**
 * Primeste din pagina host-ul canalului fiscal, il salveaza si
 * reinregistreaza canalul.
 */
@CapacitorPlugin(name = "VelreLorHost")
public class HostPlugin extends Plugin {

    @PluginMethod
    public void set(PluginCall call) {
        // A call without host saves an empty string.
        String host = call.getString("host", "");
        FiscalChannel.saveHost(getContext(), host);
        // Registration touches the WebView, so it and the resolve run on the UI thread, and the
        // page only gets ok after the channel is registered again.
        getActivity().runOnUiThread(() -> {
            ((MainActivity) getActivity()).registerFiscalChannel();
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        });
    }
}
