/*
 * Helpers the terminal drivers share: outcome builders that fill PosTerminal.Outcome with a fixed
 * status and error code, amount formatting, byte and string utilities for wire frames, and date
 * stamping of the result map. Base is the common driver skeleton. Its sale() resets the per-call
 * state, runs the subclass's doSale, maps exceptions to outcomes and always closes the link, while
 * read and write open the link lazily and record a hex trail. Cancellation crosses threads through
 * the volatile cancelled flag that cancel() sets. doSale must set started once the payment goes
 * out, because checkCancel, watch and expired all decide on it.
 */
package ro.velrelor.app.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** Helpers shared by the POS terminal implementations. */
final class PosSupport {

    private PosSupport() {}

    static final String ACCEPTED = "Plata acceptata.";

    static final String DECLINED = "Plata neacceptata.";

    static final String CANCELLED = "Operatiune anulata.";

    /**
     * Returned by Base.settlement for drivers that do not override it.
     */
    static final String NO_SETTLEMENT = "Inchiderea de zi nu e disponibila pe acest terminal.";

    /**
     * Once a cancel is asked after the payment went out, how long to keep
     * waiting for the terminal's final reply.
     */
    static int cancelGraceMs = 3_000;

    /** Silence that ends a reply in read(). */
    static int quietMs = 300;

    /**
     * The builders overwrite every status field of the given outcome and return it, so doSale can
     * end with a call to one of them; a null or empty info falls back to the fixed message.
     */
    static PosTerminal.Outcome accepted(PosTerminal.Outcome o, String info) {
        o.ok = true;
        o.unknown = false;
        o.errorCode = "";
        o.info = (info == null || info.isEmpty()) ? ACCEPTED : info;
        return o;
    }

    static PosTerminal.Outcome declined(PosTerminal.Outcome o, String info) {
        o.ok = false;
        o.unknown = false;
        o.errorCode = "SG-2002";
        o.info = (info == null || info.isEmpty()) ? DECLINED : info;
        return o;
    }

    /** With unknown set, the terminal may have charged the card. */
    static PosTerminal.Outcome timeout(PosTerminal.Outcome o, boolean unknown) {
        o.ok = false;
        o.unknown = unknown;
        // These are the same two codes that sale() uses for I/O failures, so callers see one code
        // whether the terminal went silent or the link broke.
        o.errorCode = unknown ? "SG-2003" : "SG-2004";
        o.info = unknown
                ? "Terminalul nu a dat raspunsul final la timp. Verifica pe terminal"
                        + " daca plata a trecut inainte sa o repeti."
                : "Terminalul POS nu raspunde (pornit? legat de tableta?). Nu s-a trimis nicio plata.";
        return o;
    }

    /**
     * Wall-clock time, which every deadline here is measured against, so a change of the system
     * clock moves them.
     */
    static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Left-pads the decimal amount with zeros to digits characters without truncating: cents(1250,
     * 8) gives "00001250", and a longer value is returned whole.
     */
    static String cents(long amount, int digits) {
        String s = Long.toString(amount);
        StringBuilder b = new StringBuilder();
        for (int i = s.length(); i < digits; ++i) {
            b.append('0');
        }
        return b.append(s).toString();
    }

    /**
     * Plain digits with at least three characters: 1250 gives "1250" and 5 gives "005".
     */
    static String decimalDigits(long cents) {
        return String.format(Locale.ROOT, "%d%02d", cents / 100, cents % 100);
    }

    /**
     * A dot and two decimals: 1250 gives "12.50".
     */
    static String lei(long cents) {
        return String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
    }

    /**
     * Parses a digit string of cents into lei form, so "1250" becomes "12.50"; null, blank or
     * non-numeric input gives null instead of throwing.
     */
    static String amount(String cents) {
        try {
            String s = cents == null ? "" : cents.trim();
            return s.isEmpty() ? null : lei(Long.parseLong(s));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** XOR of the bytes, limited to the low byte. */
    static int xor(byte[] data, int offset, int len) {
        // The sign-extended high bits cancel under the final mask, so for example {0x02, 0x31}
        // yields 0x33.
        int v = 0;
        for (int i = offset; i < offset + len; ++i) {
            v ^= data[i];
        }
        return v & 0xff;
    }

    static int xor(byte[] data) {
        return xor(data, 0, data.length);
    }

    /**
     * Decodes one char per byte; bytes 0x80 and above become '?', so the result stays 7-bit.
     */
    static String ascii(byte[] data) {
        StringBuilder s = new StringBuilder(data.length);
        for (byte datum : data) {
            int c = datum & 0xff;
            s.append(c < 0x80 ? (char) c : '?');
        }
        return s.toString();
    }

    /**
     * Encodes one byte per char; chars 0x80 and above become '?', so the output length always
     * equals s.length().
     */
    static byte[] ascii(String s) {
        byte[] data = new byte[s.length()];
        for (int i = 0; i < data.length; ++i) {
            char c = s.charAt(i);
            data[i] = (byte) (c < 0x80 ? c : '?');
        }
        return data;
    }

    /**
     * Upper-case pairs separated by single spaces, such as "02 31", with no trailing space; the
     * raw trail uses this format.
     */
    static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte datum : data) {
            s.append(String.format(Locale.ROOT, "%02X ", datum & 0xff));
        }
        return s.toString().trim();
    }

    /** Substring that returns "" instead of throwing when from is out of range. */
    static String sub(String text, int from, int length) {
        if (text == null || from < 0 || from >= text.length()) {
            return "";
        }
        // The length is clipped to the end of the text: sub("ABCDEF", 4, 5) gives "EF".
        return text.substring(from, Math.min(text.length(), from + length));
    }

    static String sub(String text, int from) {
        if (text == null || from < 0 || from >= text.length()) {
            return "";
        }
        return text.substring(from);
    }

    /**
     * Position of the first byte equal to b read as an unsigned value from 0 to 255, or -1 when
     * there is none.
     */
    static int indexOf(byte[] data, int b) {
        for (int i = 0; i < data.length; ++i) {
            if ((data[i] & 0xff) == b) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The text of the first STX ... ETX frame in data when the LRC byte after ETX (the XOR from
     * after STX through ETX, as HypercomTerminal.frame writes it) matches; null otherwise.
     */
    static String unframe(byte[] data) {
        int start = indexOf(data, 0x02);
        for (int end = start + 1; start >= 0 && end + 1 < data.length; end++) {
            if (data[end] == 0x03) {
                return xor(data, start + 1, end - start) == (data[end + 1] & 0xff)
                        ? ascii(copy(data, start + 1, end)) : null;
            }
        }
        return null;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Strips only trailing whitespace and leaves leading characters untouched.
     */
    static String trimEnd(String s) {
        int end = s.length();
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
            --end;
        }
        return s.substring(0, end);
    }

    /**
     * Stores null as "", so the result map never holds null values.
     */
    static void put(PosTerminal.Outcome o, String key, String value) {
        o.sale.put(key, value == null ? "" : value);
    }

    /**
     * Creates a new SimpleDateFormat on every call, because that class is not safe to share
     * between threads.
     */
    static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(date);
    }

    /**
     * Writes the date (day first) and the time under fixed keys in the result map.
     */
    static void setDate(PosTerminal.Outcome o, Date date) {
        o.sale.put("dataTranzactie", format(date, "dd.MM.yyyy"));
        o.sale.put("oraTranzactie", format(date, "HH:mm:ss"));
    }

    static void setDate(PosTerminal.Outcome o, String raw, String pattern) {
        Date parsed = null;
        if (raw != null) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            parsed = f.parse(raw, pos);
            // Accepts raw only if a strict parse consumes all of it and it is exactly as long as
            // the pattern. Anything else, null included, stamps the current time instead; with
            // pattern "HHmmss", a five-character raw falls back to now.
            if (parsed == null || pos.getIndex() != raw.length() || raw.length() != pattern.length()) {
                parsed = null;
            }
        }
        setDate(o, parsed == null ? new Date() : parsed);
        // A pattern with no day in it, such as "HHmmss", gives a time of today.
        if (parsed != null && !pattern.contains("d")) {
            o.sale.put("dataTranzactie", format(new Date(), "dd.MM.yyyy"));
        }
    }

    static byte[] copy(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }

    /** Shared by the workers: wire log, cancellation and the cancel-wait rule. */
    abstract static class Base implements PosTerminal {

        /**
         * sale() closes the link at the end of every call, and the write and read helpers reopen
         * it on demand.
         */
        final Link link;

        /**
         * busy and cancelled are volatile because cancel() and busy() are called from other
         * threads while sale() runs.
         */
        private volatile boolean busy;
        private volatile boolean cancelled;
        /**
         * doSale sets this once the payment request has been sent; from then on a cancel can no
         * longer simply abort, and failures are reported as unknown.
         */
        boolean started;
        /**
         * Makes watch shorten the deadline only on the first check after a cancel.
         */
        private boolean stopAsked;
        /**
         * Hex of every reply read during the current sale, separated by " | " and copied to
         * Outcome.raw.
         */
        private final StringBuilder rawLog = new StringBuilder();

        Base(Link link) {
            this.link = link;
        }

        @Override
        public boolean busy() {
            return busy;
        }

        @Override
        public boolean cancel() {
            // Refused when idle; sale() also clears the flag when it starts, so a stale cancel
            // never reaches the next sale.
            if (!busy) {
                return false;
            }
            cancelled = true;
            return true;
        }

        @Override
        public void close() {
            try {
                // Close errors are ignored because this runs in sale()'s finally block and must
                // not replace the outcome.
                link.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public PosTerminal.Outcome sale(long amountBani) {
            PosTerminal.Outcome o = new PosTerminal.Outcome();
            // Checked before busy is set, so a non-positive amount never touches the link.
            if (amountBani <= 0) {
                return declined(o, "Suma trimisa la POS trebuie sa fie pozitiva.");
            }
            // Per-call state is reset before doSale runs; busy is set last, and from then on
            // cancel() is accepted and its flag is not cleared by this reset.
            cancelled = false;
            started = false;
            stopAsked = false;
            rawLog.setLength(0);
            busy = true;
            try {
                doSale(o, amountBani);
            } catch (Cancelled ignored) {
                declined(o, CANCELLED);
            } catch (IOException ex) {
                o.ok = false;
                // started decides whether the card may have been charged: a failure after the
                // request went out is unknown (SG-2003), and an earlier one means nothing was sent
                // (SG-2004).
                o.unknown = started;
                o.errorCode = started ? "SG-2003" : "SG-2004";
                String cause = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
                o.info = started
                        ? "Legatura cu terminalul s-a rupt dupa trimiterea platii (" + cause
                                + "). Verifica pe terminal daca plata a trecut inainte sa o repeti."
                        : "Verificati terminalul POS. " + cause;
            } catch (RuntimeException ex) {
                // Uses the same mapping as for I/O errors, so a runtime failure after sending
                // still warns about a possible charge.
                o.ok = false;
                o.unknown = started;
                o.errorCode = started ? "SG-2003" : "SG-2004";
                String cause = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
                o.info = started
                        ? "Legatura cu terminalul s-a rupt dupa trimiterea platii (" + cause
                                + "). Verifica pe terminal daca plata a trecut inainte sa o repeti."
                        : "Verificati terminalul POS. " + cause;
            } finally {
                // Runs on every path, so the link is closed after each sale and the next sale
                // reopens it through write or read.
                close();
                busy = false;
                cancelled = false;
                // raw is filled for failures too, so the wire trail is there to diagnose them.
                o.raw = rawLog.toString();
            }
            return o;
        }

        @Override
        public PosTerminal.Outcome settlement() {
            PosTerminal.Outcome o = new PosTerminal.Outcome();
            // Default for drivers without a day-end closing; unknown stays false because nothing
            // was sent.
            o.ok = false;
            o.errorCode = "NOT_SUPPORTED";
            o.info = NO_SETTLEMENT;
            return o;
        }

        abstract PosTerminal.Outcome doSale(PosTerminal.Outcome o, long amount) throws IOException;

        /**
         * Opens the link lazily, which is how a sale reopens it after the previous call closed it.
         */
        void write(byte[] data) throws IOException {
            if (!link.isOpen()) {
                link.open();
            }
            link.write(data);
        }

        void write(int b) throws IOException {
            write(new byte[] {(byte) b});
        }

        /** Writes, ignoring I/O errors. */
        void writeQuietly(byte[] data) {
            try {
                write(data);
            } catch (IOException ignored) {
            }
        }

        void writeQuietly(int b) {
            writeQuietly(new byte[] {(byte) b});
        }

        /**
         * Reads what the terminal sends: waits up to timeoutMs for the first bytes,
         * then quietMs of silence ends the reply.
         */
        byte[] read(int timeoutMs) throws IOException {
            // The first wait uses the caller's timeout; after the first chunk, each further read
            // waits only quietMs, so a reply ends at the first quiet gap. With quietMs at 300, a
            // reply sent in two bursts 100 ms apart comes back whole, while a burst 400 ms later
            // is left for the next read.
            if (!link.isOpen()) {
                link.open();
            }
            byte[] buffer = new byte[4096];
            int n = link.read(buffer, 0, buffer.length, timeoutMs);
            // Zero or a negative count means nothing arrived in time; the caller gets an empty
            // array rather than an exception, and nothing is logged.
            if (n <= 0) {
                return new byte[0];
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(buffer, 0, n);
            // Collection stops at about 64 KiB; the limit is checked before each read, so the last
            // chunk is still added whole.
            while (out.size() < 65536) {
                n = link.read(buffer, 0, buffer.length, quietMs);
                if (n <= 0) {
                    break;
                }
                out.write(buffer, 0, n);
            }
            byte[] data = out.toByteArray();
            // The trail stops growing once it reaches 8000 characters; a chunk that starts below
            // that cap is appended whole.
            if (rawLog.length() < 8_000) {
                if (rawLog.length() > 0) {
                    rawLog.append(" | ");
                }
                rawLog.append(hex(data));
            }
            return data;
        }

        /** Sends the request up to three times, until a reply holding an ACK byte comes within waitMs. */
        boolean sendUntilAck(byte[] request, int ack, int waitMs) throws IOException {
            for (int attempt = 0; attempt < 3; attempt++) {
                checkCancel();
                write(request);
                if (indexOf(read(waitMs), ack) >= 0) return true;
            }
            return false;
        }

        void checkCancel() {
            // Only a cancel that comes before sending aborts outright; once started is set, the
            // sale has to wait for the terminal's answer.
            if (cancelled && !started) {
                throw new Cancelled();
            }
        }

        /**
         * On a cancel before the payment went out, throws; after it went out,
         * shortens the deadline to the cancel grace period once.
         */
        long watch(long deadline) {
            // Suppose the deadline is 60 s away and a cancel arrives after sending: the first call
            // returns now + 3000 ms and sets stopAsked, and later calls return whatever deadline
            // they are given, so the grace period is applied only once.
            if (!cancelled || stopAsked) {
                return deadline;
            }
            if (!started) {
                throw new Cancelled();
            }
            stopAsked = true;
            return Math.min(deadline, now() + cancelGraceMs);
        }

        /**
         * A timeout: a cancel only shortens the wait once the payment went out, so the card may
         * still have been charged and the outcome stays unknown.
         */
        PosTerminal.Outcome expired(PosTerminal.Outcome o) {
            return timeout(o, started);
        }

        /** A sleep that wakes within 20 ms of cancellation and stops on interrupt. */
        void pause(int ms) {
            long stop = now() + ms;
            while (now() < stop) {
                // Throws on a cancel that comes before sending; after sending, a cancel just ends
                // the pause early.
                checkCancel();
                if (cancelled) {
                    return;
                }
                try {
                    // Sleeps in slices of at most 20 ms, and of at least 1 ms so the loop does not
                    // spin near the stop time.
                    Thread.sleep(Math.max(1, Math.min(20, stop - now())));
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag so that code running after the pause can still
                    // see it.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    static final class Cancelled extends RuntimeException {
        Cancelled() {
            // Suppression and the stack trace are disabled, which makes the exception cheap to
            // throw as a cancel signal; its message is the CANCELLED text.
            super(CANCELLED, null, false, false);
        }
    }
}
