/*
 * Stand-in for a SmartPay card terminal on a TCP port of 127.0.0.1: ENQ answered by ACK, each
 * request frame (checked CRC) ACKed, then a response frame for the sale (echoing its unique id and
 * amount) or for the settlement (the total of the sales it approved since the last one); journal
 * requests are answered "not found". With lateMs > 0 the sale answer comes only that long after
 * the request, as a late result. Told a host code at start, it declines with it instead.
 * Run: mvn -q exec:java -Dexec.mainClass=ro.velrelor.app.fiscal.SmartPayTerminalStub -Dexec.args="5000 [05 [lateMs]]"
 * (a decline code of "" approves).
 */
package ro.velrelor.app.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class SmartPayTerminalStub extends DeviceStub {

    /** How long the sale answer is held back; 0 = at once. */
    public volatile int lateMs;
    /** Total of the sales approved since the last settlement, in bani. */
    private final AtomicLong batch = new AtomicLong();

    public SmartPayTerminalStub(String decline) {
        super(decline);
    }

    public static void main(String[] args) throws Exception {
        SmartPayTerminalStub stub = new SmartPayTerminalStub(refusal(args));
        stub.lateMs = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        run(stub, args);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        while (true) {
            int b = next(in);
            if (b == SmartPayTerminal.ENQ) {
                send(out, new byte[]{SmartPayTerminal.ACK});
                continue;
            }
            if (b != SmartPayTerminal.STX) continue;
            byte[] len = exactly(in, 2);
            int length = ((len[0] & 0xFF) << 8) | (len[1] & 0xFF);
            byte[] rest = exactly(in, length + 3);
            byte[] frame = PosSupport.concat(new byte[]{SmartPayTerminal.STX}, len, rest);
            if (!SmartPayTerminal.valid(frame)) {
                send(out, new byte[]{SmartPayTerminal.NAK});
                continue;
            }
            send(out, new byte[]{SmartPayTerminal.ACK});
            Map<Integer, byte[]> f = SmartPayTerminal.fields(frame);
            int command = f.get(SmartPayTerminal.TAG_COMMAND)[0];
            log("command " + command + (f.containsKey(SmartPayTerminal.TAG_AMOUNT)
                    ? " amount " + SmartPayTerminal.text(f, SmartPayTerminal.TAG_AMOUNT) : ""));
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            if (command == SmartPayTerminal.CMD_SALE) {
                String amount = SmartPayTerminal.text(f, SmartPayTerminal.TAG_AMOUNT);
                if (!declines()) batch.addAndGet(Long.parseLong(amount));
                field(r, SmartPayTerminal.TAG_ECHO_ID, SmartPayTerminal.text(f, SmartPayTerminal.TAG_UNIQUE_ID));
                field(r, SmartPayTerminal.TAG_APPROVED_AMOUNT, amount);
                field(r, SmartPayTerminal.TAG_AUTH_CODE, declines() ? "" : "A1B2C3");
                field(r, SmartPayTerminal.TAG_PAN, "************1234");
                field(r, SmartPayTerminal.TAG_CARD_LABEL, "VISA");
                field(r, SmartPayTerminal.TAG_STAN, "000042");
                field(r, SmartPayTerminal.TAG_RRN, "612345678901");
            } else if (command == SmartPayTerminal.CMD_SETTLEMENT) {
                field(r, SmartPayTerminal.TAG_TOTAL, String.format(Locale.ROOT, "%012d", batch.getAndSet(0)));
            } else {
                field(r, SmartPayTerminal.TAG_RESULT, "03");
                send(out, SmartPayTerminal.frame(r.toByteArray()));
                continue;
            }
            field(r, SmartPayTerminal.TAG_RESULT, "00");
            field(r, SmartPayTerminal.TAG_HOST_CODE, declines() ? refuse : "00");
            field(r, SmartPayTerminal.TAG_HOST_TEXT, declines() ? "REFUZAT" : "APROBAT");
            field(r, SmartPayTerminal.TAG_TERMINAL, "SP000001");
            field(r, SmartPayTerminal.TAG_MERCHANT, "M0001");
            field(r, SmartPayTerminal.TAG_BATCH, "0007");
            field(r, SmartPayTerminal.TAG_DATE, PosSupport.format(new Date(), "yyyyMMddHHmmss"));
            byte[] answer = SmartPayTerminal.frame(r.toByteArray());
            int delay = command == SmartPayTerminal.CMD_SALE ? lateMs : 0;
            if (delay <= 0) {
                send(out, answer);
                continue;
            }
            Thread late = new Thread(() -> {
                pause(delay);
                try {
                    send(out, answer);
                } catch (IOException ignored) {
                    // the driver stopped listening
                }
            });
            late.setDaemon(true);
            late.start();
        }
    }

    private static synchronized void send(OutputStream out, byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    private static void field(ByteArrayOutputStream out, int tag, String value) {
        SmartPayTerminal.field(out, tag, PosSupport.ascii(value));
    }
}
