/*
 * Stand-in for a Tremol fiscal register on a TCP port of 127.0.0.1, speaking what TremolProtocol
 * sends: the LAN password first, the ping, and framed commands answered with an ACK frame (status
 * "00") or, for the serial (0x60), a data frame. It keeps the receipt it is printing, discounts
 * taken off. Started with its LAN password (default 123456) and then a two-character status, it
 * refuses every command but the serial with that status.
 * Run: mvn -q exec:java -Dexec.mainClass=ro.velrelor.app.fiscal.TremolRegisterStub -Dexec.args="8000 [123456 [;3]]"
 */
package ro.velrelor.app.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

public final class TremolRegisterStub extends DeviceStub {

    /** The LAN password the register asks for. */
    public final String lanPassword;
    private final Till till = new Till();

    public TremolRegisterStub(String refuse, String lanPassword) {
        super(refuse);
        this.lanPassword = lanPassword;
    }

    public static void main(String[] args) throws Exception {
        run(new TremolRegisterStub(args.length > 2 ? args[2] : "", args.length > 1 ? args[1] : "123456"), args);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream pass = new ByteArrayOutputStream();
        for (int b; (b = next(in)) != TremolProtocol.ETX; ) pass.write(b);
        String given = pass.toString(StandardCharsets.ISO_8859_1.name());
        log("LAN password " + given);
        boolean accepted = given.equals(lanPassword);
        out.write(accepted ? TremolProtocol.ACK : TremolProtocol.NAK);
        out.flush();
        if (!accepted) return;
        while (true) {
            int b = next(in);
            if (b == TremolProtocol.PING) out.write(TremolProtocol.READY);
            else if (b == TremolProtocol.DETECT) out.write(TremolProtocol.DETECTED);
            else if (b == TremolProtocol.STX) answer(in, out);
            out.flush();
        }
    }

    private void answer(InputStream in, OutputStream out) throws IOException {
        int len = next(in);
        byte[] body = exactly(in, len - 0x21);          // NBL, command, data
        byte[] tail = exactly(in, 3);
        int cs = len ^ TremolProtocol.checksum(body);
        if (tail[0] != (byte) (0x30 + (cs >> 4)) || tail[1] != (byte) (0x30 + (cs & 0x0F))) {
            out.write(TremolProtocol.NAK);
            return;
        }
        int nbl = body[0] & 0xFF;
        String command = new String(body, 1, body.length - 1, StandardCharsets.ISO_8859_1);
        log(command);
        if (command.charAt(0) == 0x60) {
            byte[] data = TremolProtocol.bytes("\u0060TR000001;Tremol M20");
            out.write(TremolProtocol.frame(nbl, data));
            return;
        }
        String status = refuse.isEmpty() ? status(command) : refuse;
        out.write(TremolProtocol.frame(TremolProtocol.ACK, nbl, TremolProtocol.bytes(status)));
    }

    private synchronized String status(String c) {
        String[] f = c.substring(1).split(";", -1);
        switch (c.charAt(0)) {
            case '0':
                if (till.open) return "40";
                till.openReceipt();
                return "00";
            case '1': {
                if (!till.open) return "02";
                // Price*Qty, then ",percent" or ":value" (signed), then &department.
                String[] amount = f[2].split("&")[0].split("(?=[,:])");
                String[] pq = amount[0].split("\\*");
                till.sell(FiscalModel.parse(pq[0]), FiscalModel.parse(pq[1]));
                if (amount.length > 1) till.adjust(FiscalModel.parse(amount[1].substring(1)), amount[1].charAt(0) == ',');
                return "00";
            }
            case '5':
                if (!till.open) return "02";
                till.pay(FiscalModel.parse(f[2]));
                return "00";
            case '8':
                if (!till.open) return "02";
                if (till.due().signum() > 0) return "52";
                till.close();
                return "00";
            case '9':
                till.cancel();
                return "00";
            case '.':
                till.nonFiscal = true;
                return "00";
            case '/':
                till.nonFiscal = false;
                return "00";
            case '7':
                return till.open || till.nonFiscal ? "00" : "02";
            case '|':
                if (c.endsWith("Z")) till.z++;
                return "00";
            case ';':
                return till.move(FiscalModel.parse(f[2])) ? "00" : "08";
            default:
                return "01";
        }
    }

    BigDecimal total() {
        return till.total;
    }
}
