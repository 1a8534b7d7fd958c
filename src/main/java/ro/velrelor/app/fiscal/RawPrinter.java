/*
 * Sends a raw ticket to a network printer (ip:port): connects with a short timeout and writes every
 * byte. It never throws: input the caller can fix answers BAD_REQUEST, a printer that can't be
 * reached or drops the connection answers RAW_PRINT.
 */
package ro.velrelor.app.fiscal;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Bon brut (ESC/POS) trimis direct la o imprimanta de retea. */
final class RawPrinter {

    static final int CONNECT_MS = 4_000;
    static final int WRITE_MS = 15_000;

    private RawPrinter() {}

    static FiscalModel.Result send(String ip, int port, byte[] data) {
        String host = ip == null ? "" : ip.trim();
        if (!host.matches("(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}")) {
            return FiscalModel.Result.error("BAD_REQUEST",
                    "Scrie adresa IP a imprimantei (de exemplu 192.168.1.80).");
        }
        if (port < 1 || port > 65535) {
            return FiscalModel.Result.error("BAD_REQUEST", "Portul imprimantei nu este valid.");
        }
        if (data == null || data.length == 0) {
            return FiscalModel.Result.error("BAD_REQUEST", "Bonul de tiparit este gol.");
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_MS);
            socket.setSoTimeout(WRITE_MS);
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
            socket.shutdownOutput();
            return FiscalModel.Result.success("Bonul a fost trimis la imprimanta " + host + ":" + port + ".");
        } catch (IOException | SecurityException e) {
            return FiscalModel.Result.error("RAW_PRINT", "Imprimanta " + host + ":" + port
                    + " nu raspunde (" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())
                    + "). Verifica daca e pornita si legata la retea.");
        }
    }
}
