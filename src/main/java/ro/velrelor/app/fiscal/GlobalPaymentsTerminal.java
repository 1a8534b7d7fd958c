/*
 * Runs a card sale on a Global Payments terminal over the Link held by PosSupport.Base. doSale
 * sends a framed sale request up to three times until any reply arrives. It then reads until a
 * reply has at least three FS-separated fields, acknowledges it and treats it as declined or
 * accepted, with parseApproval unpacking approved replies into out.sale. salePacket and
 * acknowledge build outgoing frames from a common header of terminal id and timestamp, with a
 * CRC-16 over the field block, and packet wraps them in STX and ETX.
 */
package ro.velrelor.app.fiscal;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

/**
 * Terminal de plata Global Payments.
 */
public final class GlobalPaymentsTerminal extends PosSupport.Base {

    static final int STX = 2;
    static final int ETX = 3;
    /**
     * Separates fields in replies and starts each field of a request.
     */
    static final char FS = (char) 28;

    /**
     * ackWaitMs bounds each wait after a send, and maxWaitMs bounds the whole wait for a usable
     * reply once the first one has arrived. Both are mutable statics shared by all instances.
     */
    static int ackWaitMs = 3000;
    static int maxWaitMs = 60000;

    private final String terminalId;

    public GlobalPaymentsTerminal(Link link, String terminalId) {
        super(link);
        this.terminalId = terminalId == null ? "" : terminalId;
    }

    @Override
    PosTerminal.Outcome doSale(PosTerminal.Outcome out, long amount) throws IOException {
        // Cererea se trimite de cel mult trei ori, pana vine un raspuns.
        String reply = null;
        // An attempt counts as answered when read returns any bytes at all, even a partial reply.
        // Each retry sends a fresh packet with a new timestamp.
        for (int attempt = 0; attempt < 3 && reply == null; attempt++) {
            checkCancel();
            write(salePacket(amount, terminalId, new Date()));
            String got = PosSupport.ascii(read(ackWaitMs));
            if (!got.isEmpty()) {
                reply = got;
            }
        }
        if (reply == null) {
            // Nothing arrived after three sends, so the sale ends here through PosSupport.timeout.
            return PosSupport.timeout(out, false);
        }

        // started is set only once the terminal has answered, before the long wait begins.
        started = true;
        long wait = PosSupport.now() + maxWaitMs;
        while (true) {
            // The limit of -1 keeps trailing empty fields, so field indexes stay fixed even when
            // the last fields are blank.
            String[] parts = reply.split(String.valueOf(FS), -1);
            if (parts.length > 2) {
                writeQuietly(acknowledge(terminalId, new Date()));
                // Field 2 carries the response code. Any reply without R000 in it is declined,
                // after the acknowledgement has already been sent.
                if (!parts[2].contains("R000")) {
                    PosSupport.put(out, "raspunsTranzactie", "Tranzactie refuzata!");
                    return PosSupport.declined(out, null);
                }

                // A reply with exactly three fields is still accepted, just with no card details.
                if (parts.length > 3) {
                    parseApproval(out, parts, amount);
                }
                return PosSupport.accepted(out, null);
            }

            // Until the deadline passes, the terminal is polled with one-second reads that add to
            // the reply so far, and each round the deadline is replaced by whatever watch returns.
            if (PosSupport.now() >= wait) {
                return expired(out);
            }
            wait = watch(wait);
            reply += PosSupport.ascii(read(1000));
        }
    }

    private static void parseApproval(PosTerminal.Outcome out, String[] parts, long amount) {
        // Each optional field is guarded by a length check, so a short reply leaves the matching
        // keys unset instead of throwing.
        if (parts[0].length() > 9) {
            PosSupport.put(out, "idTerminal", PosSupport.sub(parts[0], 5, 8));
        }
        PosSupport.put(out, "nrCard", PosSupport.sub(parts[3], 1));
        if (parts.length > 4) PosSupport.put(out, "codAutorizare", PosSupport.trimEnd(PosSupport.sub(parts[4], 1)));
        if (parts.length > 5) PosSupport.put(out, "tipCard", PosSupport.sub(parts[5], 1));
        if (parts.length > 7) PosSupport.put(out, "idComerciant", PosSupport.sub(parts[7], 1));
        PosSupport.put(out, "suma", PosSupport.lei(amount));
        if (parts.length > 8 && parts[8].length() > 2) {
            PosSupport.put(out, "raspunsTranzactie", "Tranzactie acceptata!");
        }
        if (parts.length > 8 && parts[8].length() > 12) {
            PosSupport.setDate(out, PosSupport.sub(parts[8], 1, 12), "yyMMddHHmmss");
        }
        if (parts.length > 10 && parts[10].length() > 2) {
            PosSupport.put(out, "nrBatch", PosSupport.sub(parts[10], 2));
        }
        // nrTranzactie si nrBatch lipsa iau valoarea codului de autorizare.
        String cod = out.sale.getOrDefault("codAutorizare", "");
        // nrTranzactie is never taken from the reply here, so unless out.sale already holds one,
        // it always equals the authorisation code. nrBatch falls back the same way when field 10
        // is missing or too short.
        if (out.sale.getOrDefault("nrTranzactie", "").isEmpty()) {
            PosSupport.put(out, "nrTranzactie", cod);
        }
        if (out.sale.getOrDefault("nrBatch", "").isEmpty()) {
            PosSupport.put(out, "nrBatch", cod);
        }
    }

    static int crc16(byte[] data) {
        // Bitwise CRC-16 with polynomial 0x1021, initial value 0, most significant bit first and
        // no final XOR (the XMODEM variant); an empty array gives 0.
        int crc = 0;
        for (byte raw : data) {
            crc ^= (raw & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                boolean top = (crc & 0x8000) != 0;
                crc <<= 1;
                if (top) {
                    crc ^= 0x1021;
                }
                // Masking after each shift keeps the value within 16 bits, so the top-bit test
                // stays correct.
                crc &= 0xffff;
            }
        }
        return crc;
    }

    // ---- Protocol --------------------------------------------------------

    /** Antet cu lungimea si CRC-ul campurilor, urmat de campuri. */
    static byte[] salePacket(long amount, String terminalId, Date at) {
        StringBuilder tlv = new StringBuilder();
        // Each field starts with the FS character and a tag letter: B carries the amount digits, T
        // the fixed value 00.
        tlv.append(FS).append('B').append(PosSupport.decimalDigits(amount));
        tlv.append(FS).append("T00");
        byte[] tlvBytes = PosSupport.ascii(tlv.toString());

        StringBuilder body = new StringBuilder();
        // The header is B001, the terminal id, a 12-character timestamp and 0000, then the field
        // block's byte length and its CRC as four upper-case hex digits each; a 12-byte block
        // gives length 000C.
        body.append("B001").append(terminalId).append(stamp(at))
                .append("0000")
                .append(String.format(Locale.ROOT, "%04X", tlvBytes.length))
                .append(String.format(Locale.ROOT, "%04X", crc16(tlvBytes)));
        body.append(tlv);
        return packet(body.toString());
    }

    static byte[] acknowledge(String terminalId, Date at) {
        // Uses the same header with zero length and A5A5 in the CRC position, and has no field
        // block.
        return packet("B001" + terminalId + stamp(at) + "00000000A5A5");
    }

    private static String stamp(Date at) {
        return PosSupport.format(at, "yyMMddHHmmss");
    }

    private static byte[] packet(String body) {
        // Beyond the header CRC, a frame is only STX, the ASCII body and ETX.
        return PosSupport.concat(new byte[]{STX}, PosSupport.ascii(body), new byte[]{ETX});
    }

}
