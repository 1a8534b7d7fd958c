/*
 * Runs a card sale over a Link as a small state machine. A SYN frame opens the session, and an ACK
 * within loginWaitMs moves it on. Then either a device-info request (when no id is known) or the
 * payment frame is sent, and later replies are scanned for approval or decline words. Every frame
 * takes its counter from next(), so all frames of an instance share one wrapping sequence. Each
 * reply that does not end the sale is acknowledged, and decode copies the TLV fields of an
 * approving reply into the outcome.
 */
package ro.velrelor.app.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Terminalul bancar Ingenio, printr-un protocol binar.
 *
 * <p>Cadrul: SOH, tipul, <b>numarul mesajului</b>, lungimea corpului (uint16), corpul cu campuri TLV,
 * CRC16-Kermit si EOT.</p>
 *
 * <p>Daca nu avem un DeviceId fixat, il cerem terminalului inainte de plata. Operatia acopera
 * <b>numai plata cu cardul</b>.</p>
 */
public final class IngenioTerminal extends PosSupport.Base {

    /**
     * Mutable statics shared by every instance. maxWaitMs bounds the whole sale and loginWaitMs
     * only the wait for the first ACK. The two pauses are slept before the device-info frame and
     * before the payment frame that follows it.
     */
    static int maxWaitMs = 300_000;
    static int paymentPauseMs = 1_000;
    static int deviceInfoPauseMs = 2_000;
    static int loginWaitMs = 30_000;

    private enum Step { LOGIN, DEVICE_INFO, PAYMENT }

    /**
     * Empty means unknown. Once filled from a device-info reply it is kept, so later sales on the
     * same instance go straight from LOGIN to PAYMENT.
     */
    private String deviceId;
    /**
     * The last counter handed out; it is 0 before the first frame, so the SYN carries 1.
     */
    private int messageCounter;

    public IngenioTerminal(Link link) { this(link, ""); }

    public IngenioTerminal(Link link, String deviceId) {
        super(link);
        // Null is stored as empty, so the isEmpty test in doSale never meets null.
        this.deviceId = deviceId == null ? "" : deviceId;
    }

    public String deviceId() { return deviceId; }

    @Override
    PosTerminal.Outcome doSale(PosTerminal.Outcome out, long cents) throws IOException {
        // SYN deschide sesiunea cu terminalul
        write(frame(SYN, new byte[0], next()));

        Step step = Step.LOGIN;
        long loginStart = PosSupport.now();
        // The deadline is replaced each pass by what watch returns, so the overall limit may move.
        // The login limit, measured from loginStart, does not.
        long deadline = loginStart + maxWaitMs;

        while (PosSupport.now() < deadline) {
            deadline = watch(deadline);

            // logarea are un termen propriu, mai scurt
            if (step == Step.LOGIN && PosSupport.now() - loginStart > loginWaitMs) return PosSupport.timeout(out, false);

            // Each read waits up to one second. An empty reply skips the rest of the pass,
            // including the ACK at the end.
            byte[] reply = read(1_000);
            if (reply.length == 0) continue;
            String txt = PosSupport.ascii(reply);

            // In these arrow cases a break leaves only the switch, so a reply that does not
            // advance the step still gets the ACK written after the switch.
            switch (step) {
                case LOGIN -> {
                    // asteptam ACK-ul terminalului
                    if (txt.indexOf(ACK) < 0) break;
                    if (!deviceId.isEmpty()) {
                        write(paymentFrame(cents));
                        started = true;
                        step = Step.PAYMENT;
                    } else {
                        pause(deviceInfoPauseMs);
                        write(deviceInfoFrame());
                        step = Step.DEVICE_INFO;
                    }
                }
                case DEVICE_INFO -> {
                    // Until a reply holds tag 0x0070 the step stays DEVICE_INFO, and each reply is
                    // only acknowledged.
                    String id = findTag(reply, 0x0070);
                    if (id != null) {
                        deviceId = id;
                        pause(paymentPauseMs);
                        write(paymentFrame(cents));
                        started = true;
                        step = Step.PAYMENT;
                    }
                }
                case PAYMENT -> {
                    // Matching runs on the whole reply read as text, upper-cased with Locale.ROOT
                    // so the result does not depend on the device locale.
                    String upper = txt.toUpperCase(Locale.ROOT);
                    if (upper.contains("APROBAT")) {
                        decode(out, reply);
                        // An APROBAT reply without an authorization code does not end the sale. It
                        // falls through to the ACK, and the loop waits for a reply that has one.
                        if (!out.sale.getOrDefault("codAutorizare", "").isEmpty()) {
                            PosSupport.accepted(out, null);
                            writeQuietly(frame(ACK, new byte[0], next()));
                            return out;
                        }
                    } else if (upper.contains("ANULAT") || upper.contains("RESPINS")
                            || upper.contains("ESUAT") || upper.contains("DEZACTIVAT")) {
                        // APROBAT is tested first, so a reply holding both it and a decline word
                        // takes the approval branch.
                        PosSupport.declined(out, null);
                        writeQuietly(frame(ACK, new byte[0], next()));
                        return out;
                    }
                }
            }
            // confirmam fiecare mesaj primit
            write(frame(ACK, new byte[0], next()));
        }
        // Reached once the deadline passes after login without a final reply.
        return expired(out);
    }

    /** Campurile (TLV) ale raspunsului, stocate in rezultatul vanzarii. */
    private void decode(PosTerminal.Outcome out, byte[] reply) {
        PosSupport.put(out, "idTerminal", deviceId);

        String suma = findTag(reply, 0x012D);
        // The amount is stored only when the tag exists and PosSupport.amount returns non-null.
        String sumaText = suma == null ? null : PosSupport.amount(suma);
        if (sumaText != null) PosSupport.put(out, "suma", sumaText);

        // Missing text fields are stored as empty strings through nz. The amount, date and card
        // are instead skipped when absent.
        PosSupport.put(out, "raspunsTranzactie", nz(findTag(reply, 0x014A)));
        String completedAt = findTag(reply, 0x014D);      // yyMMddHHmmss
        if (completedAt != null) PosSupport.setDate(out, completedAt, "yyMMddHHmmss");
        PosSupport.put(out, "nrTranzactie", nz(findTag(reply, 0x014E)));
        PosSupport.put(out, "codAutorizare", nz(findTag(reply, 0x0150)));

        String card = findTag(reply, 0x0151);
        if (card != null) {
            // numarul cardului e completat cu '*' la stanga pana la 16 caractere
            StringBuilder masked = new StringBuilder();
            // Example: a card value "1234" gets twelve stars, giving "************1234". A value
            // of 16 or more characters is stored unchanged.
            for (int i = card.length(); i < 16; i++) masked.append('*');
            PosSupport.put(out, "nrCard", masked.append(card).toString());
        }
        PosSupport.put(out, "tipCard", nz(findTag(reply, 0x0156)));
        PosSupport.put(out, "nrBatch", nz(findTag(reply, 0x0076)));
        PosSupport.put(out, "rrn", nz(findTag(reply, 0x014F)));
    }

    private static String nz(String value) { return value == null ? "" : value; }

    /** Valoarea primului camp TLV cu eticheta data; campurile nu au separatoare intre ele. */
    static String findTag(byte[] frame, int tag) {
        int hi = (tag >> 8) & 0xFF, lo = tag & 0xFF;
        // Every offset is tried because fields have no separators. The bound i + 3 < length keeps
        // the two tag bytes and the two length bytes inside the array. For example, tag 0x014D is
        // matched as bytes 01 4D.
        for (int i = 0; i + 3 < frame.length; i++) {
            if ((frame[i] & 0xFF) == hi && (frame[i + 1] & 0xFF) == lo) {
                int len = ((frame[i + 2] & 0xFF) << 8) | (frame[i + 3] & 0xFF);
                // A match whose value would run past the end is skipped, and the scan goes on from
                // the next offset.
                if (i + 4 + len <= frame.length)
                    return PosSupport.ascii(PosSupport.copy(frame, i + 4, i + 4 + len));
            }
        }
        return null;
    }

    /**
     * Example: tag 0x012E with "RON" writes 01 2E 00 03 and then the three letters.
     * ByteArrayOutputStream.write(int) keeps only the low eight bits, which splits each value into
     * bytes.
     */
    static void tlv(ByteArrayOutputStream body, int tag, String value) {
        body.write(tag >> 8);
        body.write(tag);
        body.write(value.length() >> 8);
        body.write(value.length());
        byte[] chars = PosSupport.ascii(value);
        body.write(chars, 0, chars.length);
    }

    private int next() {
        // Masked to eight bits, so after 255 the counter wraps to 0.
        messageCounter = (messageCounter + 1) & 0xFF;
        return messageCounter;
    }

    byte[] deviceInfoFrame() {
        int counter = next();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The body opens with four bytes: command, 0, the same counter as the frame header, and 1.
        // The two TLV fields follow.
        body.write(GET_POS_INFO);
        body.write(0);
        body.write(counter);
        body.write(1);
        tlv(body, 0x0064, "STA");
        tlv(body, 0x0065, "51305");
        return frame(ENQ, body.toByteArray(), counter);
    }

    byte[] paymentFrame(long cents) {
        int counter = next();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(TRANSACTION);
        body.write(0);
        body.write(counter);
        // This prefix matches deviceInfoFrame except for TRANSACTION and a last byte of 3. The
        // operation, amount and currency fields follow.
        body.write(3);

        tlv(body, 0x012C, "PUR");                               // operatia
        tlv(body, 0x012D, PosSupport.cents(cents, 12));         // suma
        tlv(body, 0x012E, "RON");                               // moneda
        return frame(ENQ, body.toByteArray(), counter);
    }

    // ---------- protocol ----------

    static final int TRANSACTION = 0x02, SYN = 0x16, ACK = 0x06, ENQ = 0x05;
    static final int GET_POS_INFO = 0x12;
    static final int SOH = 0x01, EOT = 0x04;

    /** CRC16-Kermit (valoare initiala 0, polinom reflectat 0x8408) pe header+body. */
    static int crc16Kermit(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            // Each byte is XORed into the low bits and shifted out one bit at a time. A
            // shifted-out 1 folds the polynomial back in.
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                int low = crc & 1;
                crc >>= 1;
                if (low != 0) crc ^= 0x8408;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * The first argument is written as the type byte after SOH; SYN, ACK and ENQ are passed here.
     */
    static byte[] frame(int version, byte[] body, int counter) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(version);
        data.write(counter);
        // The body length takes two bytes, high byte first. An empty body, as for SYN and ACK,
        // gives an eight-byte frame: SOH, type, counter, 00 00, two CRC bytes and EOT.
        data.write(body.length >> 8);
        data.write(body.length);
        data.write(body, 0, body.length);
        byte[] payload = data.toByteArray();

        int crc = crc16Kermit(payload);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SOH);
        out.write(payload, 0, payload.length);
        // The CRC covers type through body, not SOH or EOT, and goes out low byte first, unlike
        // the length.
        out.write(crc & 0xFF);
        out.write(crc >> 8);
        out.write(EOT);
        return out.toByteArray();
    }
}
