/*
 * Stand-in for a Custom fiscal register on a TCP port of 127.0.0.1, speaking what
 * CustomEcrProtocol sends: ENQ answered by ACK, and framed commands answered by ACK and a reply
 * frame that echoes the counter and the command, built from the receipt it is holding. Told an
 * "ERR.." code at start, it refuses every command but the serial and model reads with it.
 * Run: mvn -q exec:java -Dexec.mainClass=ro.velrelor.app.fiscal.CustomRegisterStub -Dexec.args="9100 [ERR16]"
 */
package ro.velrelor.app.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class CustomRegisterStub extends DeviceStub {

    private final Till till = new Till();

    public CustomRegisterStub(String refuse) {
        super(refuse);
    }

    public static void main(String[] args) throws Exception {
        run(new CustomRegisterStub(refusal(args)), args);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        while (true) {
            int b = next(in);
            if (b == CustomEcrProtocol.ENQ) {
                out.write(CustomEcrProtocol.ACK);
                out.flush();
                continue;
            }
            if (b != CustomEcrProtocol.STX) continue;
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            while ((b = next(in)) != CustomEcrProtocol.ETX) frame.write(b);
            String all = frame.toString(StandardCharsets.ISO_8859_1.name());
            String text = all.substring(0, all.length() - 2);
            if (!all.endsWith(CustomEcrProtocol.checksum(text))) {
                out.write(CustomEcrProtocol.NAK);
                out.flush();
                continue;
            }
            String command = text.substring(3);
            log(command);
            String cmd = command.substring(0, 4);
            String answer = !refuse.isEmpty() && !cmd.equals("1008") && !cmd.equals("1013")
                    ? refuse : answer(cmd, command.substring(4));
            String reply = answer.startsWith("ERR") ? answer : "0" + cmd + answer;
            out.write(CustomEcrProtocol.ACK);
            out.write(CustomEcrProtocol.frame(text.substring(0, 2) + reply));
            out.flush();
        }
    }

    private synchronized String answer(String cmd, String data) {
        switch (cmd) {
            case "1008": return "A000000001 CUSTOM";
            case "1013": return "K3 Custom";
            case "3302": {
                if (!till.open) till.openReceipt();
                BigDecimal price = new BigDecimal(data.substring(4, 13)).movePointLeft(2);
                BigDecimal quantity = new BigDecimal(data.substring(data.length() - 9)).movePointLeft(5);
                if (data.charAt(0) == '4') price = price.negate();
                till.sell(price, quantity);
                return "";
            }
            case "3003":
                till.subtotal();
                return "";
            case "3101": {
                // 2 and 3: a value added or taken off; B and C: a percent.
                char type = data.charAt(0);
                BigDecimal amount = new BigDecimal(data.substring(data.length() - 9)).movePointLeft(2);
                till.adjust(type == '3' || type == 'C' ? amount.negate() : amount, type == 'B' || type == 'C');
                return "";
            }
            case "3007":
                till.pay(new BigDecimal(data.substring(data.length() - 9)).movePointLeft(2));
                return "";
            case "1003": {
                // The rest: a sign and nine digits at position 53 of the reply.
                StringBuilder pad = new StringBuilder();
                while (pad.length() < 46) pad.append('0');
                BigDecimal due = till.due();
                return pad + (due.signum() > 0 ? "+" : "-")
                        + String.format(Locale.ROOT, "%09d", due.movePointRight(2).longValue());
            }
            case "3011":
                till.close();
                return "";
            case "1017":
                return "0000000000" + String.format(Locale.ROOT, "%04d", till.receipts) + "0";
            case "3001":
                till.cancel();
                return "";
            case "2002":
                till.z++;
                return "";
            case "7106": {
                BigDecimal amount = new BigDecimal(data.substring(1)).movePointLeft(2);
                return till.move(data.charAt(0) == 'P' ? amount.negate() : amount) ? "" : "ERR058";
            }
            default:
                return "";
        }
    }
}
