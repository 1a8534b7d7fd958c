/*
 * Stand-in for a Garanti Verifone (Vmac) card terminal on a TCP port of 127.0.0.1: it ACKs the
 * SALE message and answers a RESULT for the amount it received, in the layout VmacTerminal reads.
 * Told a code at start, it declines with that response code instead.
 * Run: mvn -q exec:java -Dexec.mainClass=ro.velrelor.app.fiscal.VmacTerminalStub -Dexec.args="5000 [051]"
 */
package ro.velrelor.app.fiscal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public final class VmacTerminalStub extends DeviceStub {

    public VmacTerminalStub(String decline) {
        super(decline);
    }

    public static void main(String[] args) throws Exception {
        run(new VmacTerminalStub(refusal(args)), args);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        String fs = String.valueOf(VmacTerminal.FS);
        while (true) {
            String text = PosSupport.unframe(untilEtx(in, true));
            log(String.valueOf(text));
            if (text == null) {
                out.write(VmacTerminal.NAK);
                continue;
            }
            out.write(VmacTerminal.ACK);
            out.flush();
            String[] f = text.substring(4).split(fs, -1);
            pause(500);
            out.write(VmacTerminal.frame(String.join(fs, "RESULT", declines() ? refuse : "000", "GV000001",
                    "000042", declines() ? "" : "A1B2C3", "************1234", "VISA",
                    PosSupport.format(new Date(), "yyyyMMddHHmmss"), Long.toString(Long.parseLong(f[1])),
                    "612345678901")));
            out.flush();
        }
    }
}
