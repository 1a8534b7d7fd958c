/*
 * Runs a card sale on a payment terminal over a link. The sale frame is sent up to three times,
 * each time waiting `ackWaitMs` for a reply that contains ACK. Once acknowledged, the code polls
 * in one-second reads until a deadline that `watch` can move. During polling it acknowledges "20"
 * messages, treats "22" as a decline and turns a long enough "10" message into the outcome.
 * Replies are cut at their last ETX before any check.
 */
package ro.velrelor.app.fiscal;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Terminal de plata Payten: cadru de vanzare cu octet de control xor, incercari pana la ACK,
 * apoi bucla raspuns-ACK pana la rezultatul tranzactiei.
 */
public final class PaytenTerminal extends PosSupport.Base {

    static final int ACK = 6;
    static final int ETX = 3;
    static final char FS = '\u001c';
    static final int STX = 2;
    /**
     * Static and non-final, so these timeouts are shared by every instance and any change affects
     * all terminals.
     */
    static int ackWaitMs = 2_000;
    static int maxWaitMs = 180_000;

    public PaytenTerminal(Link link) { super(link); }

    @Override PosTerminal.Outcome doSale(PosTerminal.Outcome out, long bani) throws IOException {
        boolean ok = false;
        // Each attempt checks for cancellation and resends the whole frame.
        for (int i = 0; i < 3 && !ok; i++) {
            checkCancel();
            write(saleFrame(bani));
            String raspuns = normalize(read(ackWaitMs));
            // An ACK byte anywhere in the normalized text counts as acknowledgement.
            if (raspuns.indexOf(ACK) >= 0) {
                if (!raspuns.equals("")) {
                    write(ACK);
                }
                ok = true;
            }
        }
        // No ACK after three attempts gives a timeout outcome, with false passed on.
        if (!ok) {
            return PosSupport.timeout(out, false);
        }
        // Set only after the terminal acknowledged the frame.
        started = true;
        long limita = PosSupport.now() + maxWaitMs;
        while (PosSupport.now() < limita) {
            // The deadline is replaced by whatever `watch` returns on each round, so the loop can
            // be extended or shortened.
            limita = watch(limita);
            String raspuns = normalize(read(1_000));
            if (raspuns.isEmpty()) {
                continue;
            }
            // Intermediate "20" messages are acknowledged and waiting continues.
            if (raspuns.startsWith("20")) {
                write(ACK);
                continue;
            }
            if (raspuns.startsWith("22")) {
                writeQuietly(ACK);
                // The decline text starts after the first 8 characters; if the message has 8 or
                // fewer, the reason is null.
                return PosSupport.declined(out, raspuns.length() > 8
                        ? raspuns.substring(8) : null);
            }
            // More than 14 characters keeps `substring(10, 12)` and `substring(12, 14)` in
            // `parseResult` in range.
            if (raspuns.startsWith("10") && raspuns.length() > 14) {
                parseResult(out, raspuns);
                writeQuietly(ACK);
                return out;
            }
        }
        // The deadline passed without a result or decline message.
        return expired(out);
    }

    // ---------------- Raspunsul ----------------

    /** Textul raspunsului pana la ultimul ETX. */
    private static String normalize(byte[] buf) {
        String s = PosSupport.ascii(buf);
        // Text from the last ETX on is dropped; without ETX the whole text is kept.
        int i = s.lastIndexOf(ETX);
        if (i >= 0) {
            s = s.substring(0, i);
        }
        return s.replace("", "");
    }

    /** Acceptata daca starea (pozitiile 12-14) e "01" sau "02". */
    private static void parseResult(PosTerminal.Outcome out, String msg) {
        // Characters 10-11 hold the type and 12-13 the status, so status "02" at those positions
        // means accepted.
        String tip = msg.substring(10, 12);
        String stare = msg.substring(12, 14);
        boolean ok = stare.equals("01") || stare.equals("02");
        // Only type "01" carries transaction details; other types yield just accepted or declined.
        if (tip.equals("01")) {
            PosSupport.put(out, "nrTranzactie", PosSupport.sub(msg, 14, 6));
            PosSupport.put(out, "nrBatch", PosSupport.sub(msg, 20, 4));
            String data = PosSupport.sub(msg, 24, 6);
            String ora = PosSupport.sub(msg, 30, 6);
            // The limit -1 keeps trailing empty fields, so field indices such as 10, 11, 12 and 20
            // stay fixed.
            String[] parti = PosSupport.sub(msg, 36).split(String.valueOf(FS), -1);
            if (parti.length > 1 && parti[1].length() > 2) {
                String suma = PosSupport.amount(parti[1]);
                if (suma != null) {
                    PosSupport.put(out, "suma", suma);
                }
            }
            if (parti.length > 10) {
                PosSupport.put(out, "codAutorizare", parti[10]);
            }
            if (parti.length > 11) {
                PosSupport.put(out, "idTerminal", parti[11]);
            }
            if (parti.length > 12) {
                PosSupport.put(out, "idComerciant", parti[12]);
            }
            if (parti.length > 20) {
                PosSupport.put(out, "raspunsTranzactie", parti[20]);
            }
            // Date (6) plus time (6) normally makes 12 characters; if they do not parse, the raw
            // strings are stored instead.
            Date date = parse(data + ora);
            if (date != null) {
                PosSupport.setDate(out, date);
            } else {
                PosSupport.put(out, "dataTranzactie", data);
                PosSupport.put(out, "oraTranzactie", ora);
            }
        }
        if (ok) {
            PosSupport.accepted(out, null);
        } else {
            PosSupport.declined(out, out.sale.get("raspunsTranzactie"));
        }
    }

    /**
     * Data si ora tranzactiei; intoarce null daca textul nu are exact 12 caractere sau nu se
     * parseaza complet.
     */
    private static Date parse(String raw) {
        if (raw.length() != 12) {
            return null;
        }
        SimpleDateFormat df = new SimpleDateFormat("", Locale.ROOT);
        // Non-lenient parsing rejects out-of-range fields, and the index check rejects leftover
        // text.
        df.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = df.parse(raw, pos);
        if (date == null || pos.getIndex() != raw.length()) {
            return null;
        }
        return date;
    }

    // ---------------- Comenzile ----------------

    /**
     * Cadrul de vanzare: suma, 11×FS, "00", 3×FS, ETX, apoi octetul de control xor al cadrului.
     */
    static byte[] saleFrame(long suma) {
        StringBuilder sb = new StringBuilder("");
        sb.append(PosSupport.decimalDigits(suma)).append("");
        for (int i = 0; i < 11; i++) {
            sb.append(FS);
        }
        sb.append("00");

        for (int i = 0; i < 3; i++) {
            sb.append(FS);
        }
        // The xor byte is computed over the whole frame including ETX and appended last.
        sb.append((char) ETX);
        byte[] frame = PosSupport.ascii(sb.toString());
        return PosSupport.concat(frame, new byte[]{(byte) PosSupport.xor(frame)});
    }
}
