/*
 * Stand-in for a Datecs-protocol fiscal register (brands datecs and partner-fp) on a TCP port of
 * 127.0.0.1: it reads frames as DatecsProtocol writes them, answers each with result "0", OK status
 * bytes and the fields the driver reads, from the receipt it is holding. Told a code at start, it
 * refuses every command but the presence check (90) with it.
 * Run: mvn -q exec:java -Dexec.mainClass=ro.velrelor.app.fiscal.DatecsRegisterStub -Dexec.args="4999 [-111024]"
 */
package ro.velrelor.app.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.List;

/**
 * The eight status bytes are always 0x80, and command 90 always gives the same model, version and
 * serial, so a real register's own identity and status flags are not reproduced.
 */
public final class DatecsRegisterStub extends DeviceStub {

    private final Till till = new Till();

    public DatecsRegisterStub(String refuse) {
        super(refuse);
    }

    public static void main(String[] args) throws Exception {
        run(new DatecsRegisterStub(refusal(args)), args);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        while (true) {
            byte[] request = readFrame(in);
            int sum = DatecsProtocol.checksum(request, 1, request.length - 6);
            int sent = 0;
            for (int i = request.length - 5; i < request.length - 1; i++) sent = (sent << 4) | ((request[i] & 0xFF) - 0x30);
            if (sum != sent) {
                out.write(0x15);
                continue;
            }
            List<String> fields = DatecsProtocol.decodeRequest(request);
            int seq = Integer.parseInt(fields.get(0));
            int cmd = Integer.parseInt(fields.get(1));
            List<String> args = fields.subList(2, fields.size());
            log(cmd + " " + String.join("|", args));
            String data = cmd != 90 && !refuse.isEmpty() ? refuse : answer(cmd, args);
            out.write(reply(seq, cmd, data));
            out.flush();
        }
    }

    private synchronized String answer(int cmd, List<String> a) {
        switch (cmd) {
            case 90:
                return "0\tFP-700MX\t1.00\t\t\t\t\tDT000001";
            case 48:
                if (till.open) return "-111015";
                till.openReceipt();
                return "0\t" + (till.receipts + 1);
            case 49: {
                if (!till.open) return "-111016";
                till.sell(FiscalModel.parse(a.get(2)), FiscalModel.parse(a.get(3)));
                adjust(a.get(4), a.get(5));
                return "0\t" + (till.receipts + 1);
            }
            case 51:
                if (!"0".equals(a.get(2))) {
                    till.subtotal();
                    adjust(a.get(2), a.get(3));
                }
                return "0\t" + (till.receipts + 1) + "\t" + FiscalModel.dec2(till.due());
            case 53: {
                if (!till.open) return "-111016";
                BigDecimal amount = a.size() > 1 && !a.get(1).isEmpty() ? FiscalModel.parse(a.get(1)) : null;
                BigDecimal change = amount == null ? BigDecimal.ZERO : amount.subtract(till.due()).max(BigDecimal.ZERO);
                BigDecimal rest = till.pay(amount);
                return rest.signum() == 0 ? "0\tR\t" + FiscalModel.dec2(change) : "0\tD\t" + FiscalModel.dec2(rest);
            }
            case 54:
            case 42:
                return "0";
            case 56:
                if (!till.open) return "-111016";
                if (till.due().signum() > 0) return "-111018";
                return "0\t" + till.close() + "\t" + till.receipts + "\t" + till.z;
            case 60:
                till.cancel();
                return "0";
            case 38:
                till.nonFiscal = true;
                return "0\t" + (till.receipts + 1);
            case 39:
                till.nonFiscal = false;
                return "0\t" + (++till.receipts);
            case 69:
                return "0\t" + ("Z".equals(a.get(0)) ? till.z++ : till.z);
            case 70: {
                BigDecimal amount = FiscalModel.parse(a.get(1));
                return till.move("1".equals(a.get(0)) ? amount.negate() : amount)
                        ? "0\t" + FiscalModel.dec2(till.cash) : "-111017";
            }
            default:
                return "-111003";
        }
    }

    /** 1 and 2: a percent added or taken off; 3 and 4: a value; 0: none. */
    private void adjust(String type, String value) {
        int t = Integer.parseInt(type);
        BigDecimal amount = FiscalModel.parse(value);
        if (t > 0) till.adjust(t % 2 == 0 ? amount.negate() : amount, t < 3);
    }

    /** The next request frame, 01 through 03. */
    static byte[] readFrame(InputStream in) throws IOException {
        while (next(in) != 0x01) {
            // bytes before a frame are dropped
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x01);
        int b;
        do {
            b = next(in);
            frame.write(b);
        } while (b != 0x03);
        return frame.toByteArray();
    }

    /** 01, length, sequence, command, data, 04, status(8), 05, sum, 03. */
    static byte[] reply(int seq, int cmd, String data) {
        byte[] text = DatecsProtocol.encode(data.split("\t", -1));
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DatecsProtocol.word(payload, 51 + text.length);
        payload.write(seq);
        DatecsProtocol.word(payload, cmd);
        payload.write(text, 0, text.length);
        payload.write(0x04);
        for (int i = 0; i < 8; i++) payload.write(0x80);
        payload.write(0x05);
        byte[] body = payload.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x01);
        out.write(body, 0, body.length);
        DatecsProtocol.word(out, DatecsProtocol.checksum(body, 0, body.length));
        out.write(0x03);
        return out.toByteArray();
    }
}
