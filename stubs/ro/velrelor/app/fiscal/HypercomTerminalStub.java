/*
 * Stand-in for a Hypercom card terminal on a TCP port of 127.0.0.1: it ACKs the sale message (10),
 * answers with the final message (12) for the amount it received, and ACKs the closing message
 * (13). Told a code at start, it declines with that response code instead.
 * Run: mvn -q exec:java -Dexec.mainClass=ro.velrelor.app.fiscal.HypercomTerminalStub -Dexec.args="5000 [05]"
 */
package ro.velrelor.app.fiscal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public final class HypercomTerminalStub extends DeviceStub {

    public HypercomTerminalStub(String decline) {
        super(decline);
    }

    public static void main(String[] args) throws Exception {
        run(new HypercomTerminalStub(refusal(args)), args);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        while (true) {
            String text = PosSupport.unframe(untilEtx(in, true));
            log(String.valueOf(text));
            out.write(HypercomTerminal.ACK);
            out.flush();
            if (text == null || !text.startsWith("MOL10.")) continue;
            pause(500);
            char fs = (char) HypercomTerminal.FS;
            String code = declines() ? refuse : "00";
            out.write(HypercomTerminal.frame("MOL", "12." + code + "************1234" + fs + "0000" + "000042"
                    + (declines() ? "      " : "A1B2C3") + PosSupport.format(new Date(), "yyMMddHHmmss")
                    + "VISA" + fs));
            out.flush();
        }
    }
}
