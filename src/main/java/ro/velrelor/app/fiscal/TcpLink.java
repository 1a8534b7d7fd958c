/*
 * Link over a TCP socket: open connects with a short timeout, read waits at most the given time
 * for the first byte (a timeout reads as 0), and end of stream or a broken socket closes the link.
 */
package ro.velrelor.app.fiscal;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** Legatura prin retea (TCP) cu casa sau cu terminalul. */
public final class TcpLink implements Link {

    static final int CONNECT_MS = 4_000;

    private final String host;
    private final int port;
    private Socket socket;
    private InputStream in;

    public TcpLink(String host, int port) {
        this.host = host == null ? "" : host.trim();
        this.port = port;
    }

    @Override
    public void open() throws IOException {
        if (isOpen()) return;
        if (host.isEmpty() || port < 1 || port > 65535) {
            throw new IOException("Adresa sau portul nu sunt valide (" + describe() + ").");
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_MS);
            s.setTcpNoDelay(true);
            in = s.getInputStream();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            try { s.close(); } catch (IOException ignored) { }
            throw new IOException("Nu raspunde nimic la " + describe() + " (" + e.getMessage() + ").", e);
        }
        socket = s;
    }

    @Override
    public boolean isOpen() {
        return socket != null && !socket.isClosed();
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (!isOpen()) throw new IOException("Legatura " + describe() + " este inchisa.");
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length, int timeoutMs) throws IOException {
        if (!isOpen()) throw new IOException("Legatura " + describe() + " este inchisa.");
        int n;
        try {
            socket.setSoTimeout(Math.max(1, timeoutMs));
            n = in.read(buffer, offset, length);
        } catch (SocketTimeoutException e) {
            return 0;
        } catch (IOException e) {
            close();
            throw e;
        }
        if (n < 0) {
            close();
            throw new IOException("Legatura " + describe() + " s-a inchis.");
        }
        return n;
    }

    @Override
    public String describe() {
        return host + ":" + port;
    }

    @Override
    public void close() {
        Socket s = socket;
        socket = null;
        in = null;
        if (s != null) {
            try { s.close(); } catch (IOException ignored) { }
        }
    }
}
