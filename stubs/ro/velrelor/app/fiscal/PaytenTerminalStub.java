/*
 * Stand-in for a Payten card terminal on a TCP port of 127.0.0.1: it ACKs the sale frame and
 * answers the transaction result (10) for the amount it received, in the layout PaytenTerminal
 * reads. Told a text at start, it declines (22) with it instead.
 * Run: mvn -q exec:java -Dexec.mainClass=ro.velrelor.app.fiscal.PaytenTerminalStub -Dexec.args="5000 [REFUZAT]"
 */
package ro.velrelor.app.fiscal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public final class PaytenTerminalStub extends DeviceStub {

    public PaytenTerminalStub(String decline) {
        super(decline);
    }

    public static void main(String[] args) throws Exception {
        run(new PaytenTerminalStub(refusal(args)), args);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        while (true) {
            byte[] frame = untilEtx(in, true);
            int start = 0;
            while (start < frame.length && frame[start] == PaytenTerminal.ACK) start++;
            if (PosSupport.xor(frame, start, frame.length - start - 1) != (frame[frame.length - 1] & 0xFF)) continue;
            String text = PosSupport.ascii(PosSupport.copy(frame, start, frame.length - 2));
            log(text);
            out.write(PaytenTerminal.ACK);
            out.flush();
            String amount = text.substring(0, text.indexOf(PaytenTerminal.FS));
            pause(500);
            String result;
            if (declines()) {
                result = "22000000" + refuse;
            } else {
                StringBuilder fields = new StringBuilder();
                String[] values = {"", amount, "", "", "", "", "", "", "", "", "A1B2C3", "PY000001", "M0001",
                        "", "", "", "", "", "", "", "APROBAT"};
                for (String v : values) fields.append(v).append(PaytenTerminal.FS);
                result = "1000000000" + "01" + "01" + "000042" + "0007"
                        + PosSupport.format(new Date(), "ddMMyyHHmmss") + fields;
            }
            out.write(PosSupport.ascii(result + (char) PaytenTerminal.ETX));
            out.flush();
        }
    }
}
