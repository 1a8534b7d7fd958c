/*
 * Stand-in for a network ticket printer on a TCP port of 127.0.0.1: it accepts connections and
 * keeps the bytes each one sends.
 * Run: mvn -q exec:java -Dexec.mainClass=ro.velrelor.app.fiscal.PrinterStub -Dexec.args="9100"
 */
package ro.velrelor.app.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PrinterStub extends DeviceStub {

    /** The bytes of each ticket, one entry per connection. */
    public final List<byte[]> tickets = new CopyOnWriteArrayList<>();

    public PrinterStub() {
        super("");
    }

    public static void main(String[] args) throws Exception {
        run(new PrinterStub(), args);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream ticket = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) ticket.write(buf, 0, n);
        tickets.add(ticket.toByteArray());
        log("ticket of " + ticket.size() + " bytes");
    }
}
