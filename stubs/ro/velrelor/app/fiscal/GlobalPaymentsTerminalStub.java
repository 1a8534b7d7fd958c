/*
 * Stand-in for a Global Payments card terminal on a TCP port of 127.0.0.1: it reads the sale
 * packet (printing its header: terminal id and timestamp) and approves it in the field layout
 * GlobalPaymentsTerminal reads: each field after its tag letter, and an empty field before ETX, so
 * the batch number ends at its separator. The driver's acknowledge is read and printed too. Told a
 * code at start, it declines with that response code instead.
 * Run: mvn -q exec:java -Dexec.mainClass=ro.velrelor.app.fiscal.GlobalPaymentsTerminalStub -Dexec.args="5000 [R051]"
 */
package ro.velrelor.app.fiscal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public final class GlobalPaymentsTerminalStub extends DeviceStub {

    public GlobalPaymentsTerminalStub(String decline) {
        super(decline);
    }

    public static void main(String[] args) throws Exception {
        run(new GlobalPaymentsTerminalStub(refusal(args)), args);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        String fs = String.valueOf(GlobalPaymentsTerminal.FS);
        while (true) {
            String text = PosSupport.ascii(untilEtx(in, false));
            log(text.substring(1, text.length() - 1));
            String[] f = text.split(fs, -1);
            if (f.length < 2) continue;                 // the driver's acknowledge
            String header = f[0].substring(1);
            String terminal = header.substring(4, header.length() - 24);
            String response = String.join(fs, (char) GlobalPaymentsTerminal.STX + "B001" + terminal, "",
                    declines() ? refuse : "R000", "P************1234", "AA1B2C3  ", "CVISA", "",
                    "MM0001", "D" + PosSupport.format(new Date(), "yyMMddHHmmss"), "", "BB0007", "")
                    + (char) GlobalPaymentsTerminal.ETX;
            out.write(PosSupport.ascii(response));
            out.flush();
        }
    }
}
