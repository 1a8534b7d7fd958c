/*
 * Stand-in for a Mellon card terminal on a TCP port of 127.0.0.1: 7 data bits with even parity as
 * MellonTerminal writes them; it reads the ECR0101A transaction and answers an MEL0101R response
 * for it. Told a code at start, it declines with that response code instead.
 * Run: mvn -q exec:java -Dexec.mainClass=ro.velrelor.app.fiscal.MellonTerminalStub -Dexec.args="5000 [33]"
 */
package ro.velrelor.app.fiscal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public final class MellonTerminalStub extends DeviceStub {

    public MellonTerminalStub(String decline) {
        super(decline);
    }

    public static void main(String[] args) throws Exception {
        run(new MellonTerminalStub(refusal(args)), args);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        while (true) {
            if ((next(in) & 0x7F) != 'R') continue;
            exactly(in, 3);                              // "CE", NUL
            int length = next(in) & 0x7F;
            byte[] body = exactly(in, length);
            for (int i = 0; i < body.length; i++) body[i] &= 0x7F;
            String text = PosSupport.ascii(body);
            log(text);
            String invoice = text.substring(text.indexOf("/S") + 2, text.indexOf("/F"));
            String m = MellonTerminal.MSG_RESPONSE + "/S" + invoice + "/" + (declines() ? refuse : "00")
                    + "/DVISA:0:0:0:0:0:0007:0:000042:" + (declines() ? "" : "A1B2C3") + ":"
                    + PosSupport.format(new Date(), "yyyyMMddHHmmss");
            pause(300);
            out.write(MellonTerminal.sevenE1(PosSupport.ascii("MEL" + (char) 0 + (char) m.length() + m)));
            out.flush();
        }
    }
}
