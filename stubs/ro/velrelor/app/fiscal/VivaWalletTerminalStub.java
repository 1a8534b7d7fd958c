/*
 * Stand-in for a Viva Wallet card terminal on a TCP port of 127.0.0.1: on each connection it
 * sends READY, reads the SALE request (printing its client id and store id) and answers a
 * SALERESULT for the amount it received. Told a text at start, it declines with it instead.
 * Run: mvn -q exec:java -Dexec.mainClass=ro.velrelor.app.fiscal.VivaWalletTerminalStub -Dexec.args="5000 [DECLINED]"
 */
package ro.velrelor.app.fiscal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public final class VivaWalletTerminalStub extends DeviceStub {

    public VivaWalletTerminalStub(String decline) {
        super(decline);
    }

    public static void main(String[] args) throws Exception {
        run(new VivaWalletTerminalStub(refusal(args)), args);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        out.write(VivaWalletTerminal.message("READY", "VW000001"));
        out.flush();
        while (true) {
            int length = Integer.parseInt(PosSupport.ascii(exactly(in, 4)));
            String text = PosSupport.ascii(exactly(in, length));
            log(text);
            String[] f = text.split("\\|", -1);
            if (!"SALE".equals(f[0])) continue;
            pause(300);
            out.write(VivaWalletTerminal.message("SALERESULT", f[1], f[2], declines() ? "DECLINED" : "APPROVED",
                    "VW000001", "000042", declines() ? "" : "A1B2C3", "************1234", "VISA",
                    PosSupport.format(new Date(), "yyyyMMddHHmmss"), f[3], "612345678901",
                    declines() ? refuse : "Plata acceptata."));
            out.flush();
        }
    }
}
