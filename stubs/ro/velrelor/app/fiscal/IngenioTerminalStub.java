/*
 * Stand-in for an Ingenio card terminal on a TCP port of 127.0.0.1: frames as IngenioTerminal
 * writes them; it answers the login with ACK, the device-info request with its id (tag 0070) and
 * the payment with an approval (APROBAT) for the amount it received. Told a text at start, it
 * declines (RESPINS) instead.
 * Run: mvn -q exec:java -Dexec.mainClass=ro.velrelor.app.fiscal.IngenioTerminalStub -Dexec.args="5000 [x]"
 */
package ro.velrelor.app.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public final class IngenioTerminalStub extends DeviceStub {

    public IngenioTerminalStub(String decline) {
        super(decline);
    }

    public static void main(String[] args) throws Exception {
        run(new IngenioTerminalStub(refusal(args)), args);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        while (true) {
            if (next(in) != IngenioTerminal.SOH) continue;
            int version = next(in);
            int counter = next(in);
            byte[] len = exactly(in, 2);
            byte[] body = exactly(in, ((len[0] & 0xFF) << 8) | (len[1] & 0xFF));
            exactly(in, 3);                              // CRC, EOT
            log(String.format("%02X %s", version, PosSupport.hex(body)));
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (version == IngenioTerminal.SYN) {
                out.write(IngenioTerminal.frame(IngenioTerminal.ACK, new byte[0], counter));
            } else if (version == IngenioTerminal.ENQ && body[0] == IngenioTerminal.GET_POS_INFO) {
                IngenioTerminal.tlv(reply, 0x0070, "IG000001");
                out.write(IngenioTerminal.frame(IngenioTerminal.ENQ, reply.toByteArray(), counter));
            } else if (version == IngenioTerminal.ENQ && body[0] == IngenioTerminal.TRANSACTION) {
                pause(300);
                IngenioTerminal.tlv(reply, 0x012D, IngenioTerminal.findTag(body, 0x012D));
                IngenioTerminal.tlv(reply, 0x014A, declines() ? "RESPINS" : "APROBAT");
                IngenioTerminal.tlv(reply, 0x014D, PosSupport.format(new Date(), "yyMMddHHmmss"));
                IngenioTerminal.tlv(reply, 0x014E, "000042");
                IngenioTerminal.tlv(reply, 0x0150, declines() ? "" : "A1B2C3");
                IngenioTerminal.tlv(reply, 0x0151, "1234");
                IngenioTerminal.tlv(reply, 0x0156, "VISA");
                IngenioTerminal.tlv(reply, 0x0076, "0007");
                IngenioTerminal.tlv(reply, 0x014F, "612345678901");
                out.write(IngenioTerminal.frame(IngenioTerminal.ENQ, reply.toByteArray(), counter));
            }
            out.flush();
        }
    }
}
