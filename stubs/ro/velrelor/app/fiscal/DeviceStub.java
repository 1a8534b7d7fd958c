/*
 * Stand-in scaffolding for the devices that can't be plugged in here (fiscal registers, card
 * terminals, the ticket printer): a TCP server on 127.0.0.1 whose connections a subclass serves,
 * one line printed for each command a device gets, and the error code it was told to refuse with.
 */
package ro.velrelor.app.fiscal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DeviceStub implements AutoCloseable {

    /** Error code to refuse with; empty = the device does its work. */
    public final String refuse;
    /** One line per command received, as printed. */
    public final List<String> seen = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    protected DeviceStub(String refuse) {
        this.refuse = refuse == null ? "" : refuse;
    }

    /** Serves one connection until it ends. */
    protected abstract void serve(InputStream in, OutputStream out) throws IOException;

    /** Listens on 127.0.0.1 (port 0 = any free one) and serves in the background. */
    public DeviceStub listen(int port) throws IOException {
        server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> {
                        try (Socket c = s) {
                            serve(c.getInputStream(), c.getOutputStream());
                        } catch (IOException ignored) {
                            // the other side went away
                        }
                    }, getClass().getSimpleName());
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, getClass().getSimpleName() + "-accept");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    protected void log(String line) {
        seen.add(line);
        System.out.println("[" + getClass().getSimpleName() + "] " + line);
    }

    @Override
    public void close() throws IOException {
        if (server != null) server.close();
    }

    /** Reads one byte; end of stream ends the connection. */
    protected static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new IOException("end");
        return b;
    }

    protected static byte[] exactly(InputStream in, int n) throws IOException {
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) out[i] = (byte) next(in);
        return out;
    }

    /** Reads up to and including ETX (0x03), then, with lrc, the byte after it; answers the bytes read. */
    protected static byte[] untilEtx(InputStream in, boolean lrc) throws IOException {
        java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
        int b;
        do {
            b = next(in);
            frame.write(b);
        } while (b != 0x03);
        if (lrc) frame.write(next(in));
        return frame.toByteArray();
    }

    /** A terminal's pause before its final answer, so the driver reads it apart from the ACK. */
    protected static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Whether this stand-in declines (it was told a code at start). */
    protected boolean declines() {
        return !refuse.isEmpty();
    }

    /** Runs a stand-in from the command line: arguments are the port and an optional refusal code. */
    protected static void run(DeviceStub stub, String[] args) throws Exception {
        stub.listen(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("[" + stub.getClass().getSimpleName() + "] listening on 127.0.0.1:" + stub.port()
                + (stub.refuse.isEmpty() ? "" : ", refusing with " + stub.refuse));
        Thread.currentThread().join();
    }

    protected static String refusal(String[] args) {
        return args.length > 1 ? args[1] : "";
    }
}
