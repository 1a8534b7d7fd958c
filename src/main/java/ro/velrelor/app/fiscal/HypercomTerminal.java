/*
 * Runs a card sale on a Hypercom terminal over the Link held by PosSupport.Base. doSale sends a
 * MOL frame with message 10 and the amount, then waits for an ACK byte. It reads one-second chunks
 * and acknowledges intermediate messages (type 11) until the final reply (type 12) arrives, then
 * sends message 13 and waits for its ACK whatever the outcome. parse unpacks the final reply into
 * the sale map through a Reader cursor, and frame builds every outgoing message as STX, text, ETX
 * and a trailing XOR byte.
 */
package ro.velrelor.app.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Terminal de plata Hypercom.
 */
public final class HypercomTerminal extends PosSupport.Base {

    static final int ACK = 6;
    static final int STX = 2;
    static final int ETX = 3;
    static final int FS = 28;

    /**
     * Bounds the wait for the ACK after each sent frame, while maxWaitMs bounds the wait for the
     * final reply.
     */
    static int ackWaitMs = 25000;
    /** Pauza inainte de ACK la un mesaj intermediar. */
    static int intermediatePauseMs = 100;
    /** Pauza inainte de ACK la raspunsul final. */
    static int finalPauseMs = 200;
    static int maxWaitMs = 180000;

    public HypercomTerminal(Link link) {
        super(link);
    }

    @Override
    PosTerminal.Outcome doSale(PosTerminal.Outcome out, long amount) throws IOException {
        write(frame("MOL", "10." + PosSupport.cents(amount, 12)));

        // Anything other than ACK as the first byte within ackWaitMs, no data included, ends the
        // sale as a timeout.
        if (!waitAck())
            return PosSupport.timeout(out, false);

        started = true;
        long wait = PosSupport.now() + maxWaitMs;
        byte[] reply = null;
        while (reply == null && PosSupport.now() < wait) {
            wait = watch(wait);
            byte[] chunk = read(1000);
            // Chunks too short to hold the type at bytes 4 and 5 are ignored, and other types are
            // skipped without an ACK.
            if (chunk.length < 6)
                continue;
            // "11" = mesaj intermediar, "12" = raspunsul final.
            if (chunk[4] == '1' && chunk[5] == '1') {
                pause(intermediatePauseMs);
                // Unlike the final ACK, a failure here is not swallowed and ends doSale with an
                // IOException.
                write(ACK);
            } else if (chunk[4] == '1' && chunk[5] == '2') {
                pause(finalPauseMs);
                writeQuietly(ACK);
                reply = chunk;
            }
        }
        if (reply == null)
            return expired(out);
        // The closing message 13 is best-effort: write errors are suppressed and a missing or
        // failed ACK is ignored, since the reply is already in hand.
        writeQuietly(frame("MOL", "13."));
        try {
            waitAck();
        } catch (IOException ignored) {
        }

        parse(out.sale, reply, amount);
        // A sale is accepted only for code 00 with a non-empty authorisation code. Code 05 is
        // parsed in full but gets an empty codAutorizare, and code 00 with a blank authorisation
        // field is declined as well.
        if ("00".equals(out.sale.get("raspunsTranzactie")) && !out.sale.getOrDefault("codAutorizare", "").isEmpty()) {
            PosSupport.put(out, "raspunsTranzactie", "Aprobat");
            return PosSupport.accepted(out, null);
        }
        return PosSupport.declined(out, null);
    }

    private boolean waitAck() throws IOException {
        byte[] chunk = read(ackWaitMs);
        return chunk.length > 0 && chunk[0] == ACK;
    }

    static void parse(Map<String, String> sale, byte[] frame, long amount) {
        // Trailing zero bytes are trimmed first, so padding does not count toward the length.
        int end = frame.length - 1;
        while (end >= 0 && frame[end] == 0)
            end--;
        byte[] data = PosSupport.copy(frame, 0, end + 1);
        // A reply shorter than 9 bytes cannot hold the code and leaves the map unchanged.
        if (data.length < 9)
            return;

        // The response code is the two characters at bytes 7 and 8; suma and raspunsTranzactie are
        // recorded even for a decline.
        String code = PosSupport.ascii(PosSupport.copy(data, 7, 9));
        sale.put("suma", PosSupport.lei(amount));
        sale.put("raspunsTranzactie", code);
        // Codes not starting with 0 stop here, so the card fields stay unset.
        if (code.charAt(0) != '0')
            return;

        // After the code come the card number up to FS and 4 skipped characters. Then follow
        // transaction number, authorisation, date and time at 6 characters each, and the card type
        // up to FS or the end.
        Reader r = new Reader(PosSupport.copy(data, 9, data.length));
        sale.put("nrCard", r.untilFs());
        r.take(4);
        sale.put("nrTranzactie", r.take(6));
        String autorizare = r.take(6);
        // Codul de autorizare se pastreaza doar la raspunsul "00".
        sale.put("codAutorizare", "00".equals(code) ? autorizare : "");
        sale.put("dataTranzactie", r.take(6));
        sale.put("oraTranzactie", r.take(6));
        sale.put("tipCard", r.untilFs());
    }

    static byte[] frame(String signature, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        byte[] ascii = PosSupport.ascii(signature + text);
        out.write(ascii, 0, ascii.length);
        out.write(ETX);
        byte[] partial = out.toByteArray();
        // The trailing byte is computed by PosSupport.xor starting after STX, and write(int)
        // stores its low eight bits.
        out.write(PosSupport.xor(partial, 1, partial.length - 1));
        return out.toByteArray();
    }

    private static final class Reader {
        private final byte[] data;
        private int pos;

        Reader(byte[] data) {
            this.data = data;
        }

        String take(int chars) {
            // Clamped to the bytes left, so take(6) with 3 bytes remaining returns 3 characters,
            // and a later take returns "" without throwing.
            int stop = Math.max(0, Math.min(chars, data.length - pos));
            String out = PosSupport.ascii(PosSupport.copy(data, pos, pos + stop));
            pos += stop;
            return out;
        }

        String untilFs() {
            int start = pos;
            while (pos < data.length && data[pos] != FS)
                pos++;
            String out = PosSupport.ascii(PosSupport.copy(data, start, pos));
            // Consumes the FS so the next read starts after it; with no FS, the field runs to the
            // end of the data.
            if (pos < data.length)
                pos++;
            return out;
        }
    }
}
