/*
 * Runs a card sale on the payment terminal over the serial link. doSale calls attempt, which
 * builds the frame with saleMessage, adds parity with sevenE1, sends it, and passes each reply,
 * decoded by text, to interpret until a result arrives. interpret records the outcome through
 * PosSupport. On code 999 it sets terminalBusy instead, and that flag is the only way attempt and
 * doSale learn to replay the sale. terminalBusy and the inherited started flag are per-instance
 * state reset at the start of every attempt, so one instance runs one sale at a time.
 */
package ro.velrelor.app.fiscal;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.function.IntSupplier;

/**
 * Implementation for the Mellon-branded POS (MEL0101).
 *
 * <p>One serial session, framed at 7 data bits / even parity, and a small request/response
 * protocol.
 *
 * <p>Conversation, in order:
 *
 * <ol>
 *   <li>the host sends the transaction, an {@code ECR0101A} message behind an {@code RCE} header;
 *   <li>while the transaction runs, the terminal may send {@code MEL0101A};
 *   <li>finally it sends the result, an {@code MEL0101R} response recording the outcome, or an
 *       {@code MEL0101E} error.
 * </ol>
 *
 * <p>Error code 999 means the terminal is busy: the whole transaction is restarted, giving up
 * after {@link #MAX_BUSY_RETRIES} re-attempts.
 */
public final class MellonTerminal extends PosSupport.Base {

    /** The message ids of the Mellon protocol. */
    static final String MSG_TRANSACTION = "ECR0101A";

    /**
     * None of the three ids is a substring of another, so the contains checks in interpret can
     * match a frame to only one of them.
     */
    static final String MSG_RESPONSE = "MEL0101R";
    static final String MSG_RESPONSE_STARTED = "MEL0101A";
    static final String MSG_RESPONSE_ERROR = "MEL0101E";

    /** At most this many busy re-attempts, then the sale is declined with "Restart POS". */
    static final int MAX_BUSY_RETRIES = 5;

    /** How long to wait for the terminal's first reply to a sale message. */
    static int ackWaitMs = 2000;

    /** Pause before the next re-attempt after a busy reply. */
    static int busyPauseMs = 240;

    /** Longest the customer has to finish a transaction on the terminal. */
    static int maxWaitMs = 180_000;

    /**
     * Software parity: when set, the 7-bit even-parity framing is done in this driver (parity
     * added on write, stripped on read).
     */
    static boolean softwareParity = true;

    /**
     * Never null, because the constructor turns null into an empty string. It is sent in the /T
     * field of every sale and stored as both idComerciant and idTerminal on approval.
     */
    private final String terminalId;

    /** Source of transaction ids (injectable for tests). */
    private final IntSupplier transactionId;

    /** Set when the terminal reports busy (code 999); reset at the start of every attempt. */
    private boolean terminalBusy;

    public MellonTerminal(Link link, String terminalId) {
        // Passing null selects the built-in random id source.
        this(link, terminalId, null);
    }

    MellonTerminal(Link link, String terminalId, IntSupplier transactionId) {
        super(link);
        this.terminalId = terminalId == null ? "" : terminalId;
        Random rng = new Random();
        // Without a supplier, ids come from rng.nextInt(999_998) + 1, which is 1 to 999998, so the
        // six-digit invoice is never 000000. For example, 42 formats as 000042. The lambda
        // captures one Random, which all attempts of this instance share.
        this.transactionId = transactionId == null ? () -> rng.nextInt(999_998) + 1 : transactionId;
    }

    @Override
    PosTerminal.Outcome doSale(PosTerminal.Outcome out, long bani) throws IOException {
        // busyTries counts re-attempts. The first attempt runs at 0, and a busy reply at busyTries
        // 5 breaks out, so there are at most six attempts with five pauses before the sale is
        // declined.
        for (int busyTries = 0; ; busyTries++) {
            attempt(out, bani);
            // Any non-busy end of an attempt (accepted, declined, timed out or expired) is final,
            // and out already holds it.
            if (!terminalBusy) return out;
            // busy: retry after a pause
            if (busyTries >= MAX_BUSY_RETRIES) break;
            pause(busyPauseMs);
        }
        return PosSupport.declined(out, "Restart POS");
    }

    /** One transaction attempt. Sets {@link #terminalBusy} if the terminal reported busy. */
    private void attempt(PosTerminal.Outcome out, long bani) throws IOException {
        // Both flags are cleared first so a busy state from the previous attempt cannot carry into
        // this one.
        terminalBusy = false;
        started = false;
        // Each attempt gets a fresh id, so a replay after busy is a new transaction. Resends
        // inside this attempt reuse the same id.
        String invoice = String.format(Locale.ROOT, "%06d", transactionId.getAsInt());
        // resend up to three times while the terminal stays silent
        String first = null;
        for (int i = 0; i < 3 && first == null; i++) {
            checkCancel();
            // The frame is rebuilt on each resend so its /D timestamp is current. With ackWaitMs
            // at 2000, three silent tries end in a timeout after about 6 s.
            write(sevenE1(saleMessage(invoice, bani, terminalId, new Date())));
            String ack = text(read(ackWaitMs));
            if (!ack.isEmpty()) first = ack;
        }
        if (first == null) {
            PosSupport.timeout(out, false);
            return;
        }
        // Any non-empty reply counts as the terminal having taken the sale, not only a started
        // frame.
        started = true;
        // The maxWaitMs deadline counts from the first reply, not from the first send.
        long end = PosSupport.now() + maxWaitMs;
        String msg = first;
        // CRLF pairs are removed before parsing. An empty read gives a frame with no NUL, which
        // interpret treats as keep waiting.
        while (!interpret(out, msg.replace("\r\n", ""), bani)) {
            // interpret also returns false for busy, so only this flag tells busy apart from keep
            // waiting.
            if (terminalBusy) {
                started = false;
                return; // busy: outer loop retries
            }
            if (PosSupport.now() >= end) {
                expired(out);
                return;
            }
            // The deadline is replaced by whatever watch returns, then the next read waits up to
            // one second.
            end = watch(end);
            msg = text(read(1000));
        }
    }

    /**
     * Interpret one response frame. Returns true when it was a terminal result (accepted,
     * declined, refused or errored), false to keep waiting. Sets {@link #terminalBusy} on code 999.
     */
    private boolean interpret(PosTerminal.Outcome out, String msg, long bani) {
        // The -1 limit keeps trailing empty fields. The payload is the field after the first NUL,
        // and a frame without a NUL or with an empty payload means keep waiting.
        String[] p = msg.split("\0", -1);
        if (p.length <= 1 || p[1].isEmpty()) return false;
        String m = p[1];
        char type = m.charAt(0);
        String[] q = m.split("/", -1);
        // not an error frame: no "MEL0101E" and the first character is above form feed
        if (!m.contains(MSG_RESPONSE_ERROR) && type > '\f') {
            // This is checked before the result id, so a started frame never ends the wait.
            if (m.contains(MSG_RESPONSE_STARTED)) {
                return false; // transaction started, keep waiting
            }
            if (m.contains(MSG_RESPONSE) && q.length > 2) {
                String code = q[2];
                // Codes are matched with contains and in this order, so a field containing both 00
                // and 33 counts as approved.
                if (code.contains("00")) {
                    parseApproval(out, msg, bani);
                    PosSupport.accepted(out, null);
                    return true;
                } else if (code.contains("33")) {
                    PosSupport.declined(out, null);
                    return true;
                } else if (code.contains("66")) {
                    PosSupport.declined(out, "Transaction failed error:" + msg);
                    return true;
                }
            }
            // A result frame with any other code, or with fewer than three slash fields, is
            // ignored and the wait goes on.
            return false;
        }
        // error frame: the code is the second '/' field
        String code = q.length > 1 ? q[1] : "";
        // 999 is tested first. Every other error ends the attempt as declined, with a label and
        // the whole frame. For example, a payload MEL0101E/004 splits to q[1] = 004 and gives
        // InvalidCurrC error.
        if (code.contains("999")) {
            // terminal busy: doSale replays the sale with a new transaction id
            terminalBusy = true;
            return false;
        } else if (code.contains("001")) PosSupport.declined(out, "ProtocolNotSupportedC error:" + msg);
        else if (code.contains("002")) PosSupport.declined(out, "DuplicateRequestC error:" + msg);
        else if (code.contains("003")) PosSupport.declined(out, "SyntaxErrorC error:" + msg);
        else if (code.contains("004")) PosSupport.declined(out, "InvalidCurrC error:" + msg);
        else if (code.contains("100")) PosSupport.declined(out, "TerminalProblemC error:" + msg);
        else PosSupport.declined(out, "Error:" + msg);
        return true;
    }

    /** Copy the approved-payment fields off a colon record into the outcome. */
    private void parseApproval(PosTerminal.Outcome out, String msg, long bani) {
        // Splits the whole frame, not only the payload, and needs exactly 11 colon fields.
        // Otherwise nothing is copied, but interpret still records the sale as accepted.
        String[] t = msg.split(":", -1);
        if (t.length != 11) return;
        PosSupport.put(out, "idComerciant", terminalId);
        PosSupport.put(out, "idTerminal", terminalId);
        PosSupport.put(out, "nrTranzactie", t[8]);
        PosSupport.put(out, "nrBatch", t[6]);
        PosSupport.put(out, "codAutorizare", t[9]);
        PosSupport.put(out, "suma", PosSupport.lei(bani));
        PosSupport.put(out, "raspunsTranzactie", "APROBAT");
        PosSupport.setDate(out, t[10], "yyyyMMddHHmmss");
        // The card type is whatever follows /D in the first colon field, up to that field's end.
        int idx = t[0].indexOf("/D");
        if (idx >= 0) PosSupport.put(out, "tipCard", t[0].substring(idx + 2));
    }

    /** Terminal output as text, with the parity bit stripped if needed. */
    private static String text(byte[] bytes) {
        if (softwareParity) {
            // Bit 7 is cleared on a copy, so the caller's array stays as it was read.
            byte[] d = bytes.clone();
            for (int i = 0; i < d.length; i++) d[i] &= 0x7F;
            bytes = d;
        }
        return PosSupport.ascii(bytes);
    }

    /** 7 data bits + even parity emulation (set bit 7 when the 7-bit count is odd). */
    static byte[] sevenE1(byte[] bytes) {
        // Without software parity, the same array is returned rather than a copy.
        if (!softwareParity) return bytes;
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0x7F;
            // For example, 'A' (0x41) has two set bits and goes out unchanged, while 'C' (0x43)
            // has three and becomes 0xC3. This makes the set-bit count of every byte even.
            if ((Integer.bitCount(b) & 1) == 1) b |= 0x80;
            out[i] = (byte) b;
        }
        return out;
    }

    /** {@code RCE}, a NUL, a length character, then the body. */
    static byte[] saleMessage(String invoice, long bani, String terminalId, Date now) {
        // The amount goes in as a whole number, so 1250 is sent as /F1250, followed by the fixed
        // :946:2 suffix.
        String body =
                MSG_TRANSACTION
                        + "/S"
                        + invoice
                        + "/F"
                        + bani
                        + ":946:2"
                        + "/D"
                        + PosSupport.format(now, "yyyyMMddHHmmss")
                        + "/R001/H001"
                        + "/T"
                        + terminalId
                        + "/G:::/";
        // The body length is sent as a single character code between the NUL and the body, not as
        // digits.
        return PosSupport.ascii("RCE" + (char) 0 + (char) body.length() + body);
    }
}
