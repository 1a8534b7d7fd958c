/*
 * Stand-in for a Printec-family card terminal (any dialect) on a TCP port of 127.0.0.1: it ACKs
 * the sale frame and answers an approval for the amount it received, in the reply layout
 * PrintecTerminal reads. Told a code at start, it declines with that response code instead.
 * Run: mvn -q exec:java -Dexec.mainClass=ro.velrelor.app.fiscal.PrintecTerminalStub -Dexec.args="5000 [51]"
 */
package ro.velrelor.app.fiscal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public final class PrintecTerminalStub extends DeviceStub {

    public PrintecTerminalStub(String decline) {
        super(decline);
    }

    public static void main(String[] args) throws Exception {
        run(new PrintecTerminalStub(refusal(args)), args);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        String fs = String.valueOf(PrintecTerminal.FS);
        while (true) {
            String text = PosSupport.unframe(untilEtx(in, true));
            log(String.valueOf(text));
            if (text == null) {
                out.write(PrintecTerminal.NAK);
                continue;
            }
            out.write(PrintecTerminal.ACK);
            out.flush();
            String[] f = text.split(fs, -1);
            long amount = Long.parseLong(f[1]);
            pause(500);
            String code = declines() ? refuse : "00";
            out.write(HypercomTerminal.frame("", String.join(fs, "R", code, "PT000001", "000042", "612345678901",
                    declines() ? "" : "A1B2C3", "************1234", "MASTERCARD", Long.toString(amount),
                    PosSupport.format(new Date(), "yyMMddHHmmss"), declines() ? "REFUZAT" : "APROBAT")));
            out.flush();
        }
    }
}
