/*
 * Frames commands for a Datecs-style fiscal device over a byte Link and parses its replies.
 * exchange() joins fields with tabs, wraps them with a cycling sequence number, the command and a
 * 16-bit sum, and sends the frame. It resends only on NAK and parses the answer in readReply();
 * any transport or framing failure closes the link and becomes Unconfirmed. ensureOpen() and
 * probe() open the link and send command 90 as a presence check, and command() adds the
 * result-code check, turning a nonzero code into DeviceError. No method is synchronized, so every
 * call shares one sequence counter, the primed flag, lastStatus and the link.
 */
package ro.velrelor.app.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;

/**
 * Protocolul Datecs peste un {@link Link} generic.
 *
 * Cadrul: 01 lungime(4 hex) secv comanda(4 hex) date 05 suma(4 hex) 03.
 * Cadrul se trimite din nou doar când casa răspunde cu NAK (cel mult 2 încercări).
 */
public final class DatecsProtocol {
    /**
     * Used both to encode outgoing fields and to decode reply text.
     */
    public static final Charset CHARSET =
            Charset.forName("windows-1250");
    /**
     * Limit on the encoded data bytes, checked in exchange before the sequence number advances.
     */
    static final int MAX_DATA = 480;

    private final Link link;
    /**
     * Incremented before each frame, so the first frame after construction carries 0x21.
     */
    private int seq = 0x20;
    /** Octeții de stare din ultimul răspuns. */
    private byte[] lastStatus = new byte[8];
    /**
     * True only after a successful ping on the currently open link; close() clears it.
     */
    private boolean primed;
    /**
     * Per-byte wait cap used by readByte; it is a mutable static shared by all instances.
     */
    static int IDLE_MS = 3000;

    public DatecsProtocol(Link link) {
        this.link = link;
    }

    public Link link() {
        return link;
    }

    public byte[] lastStatus() {
        return lastStatus.clone();
    }

    /** Deschide conexiunea și confirmă prezența casei; aruncă
     *  {@link NotConnected} când nu răspunde. */
    public void ensureOpen() throws IOException {
        // An open, already confirmed link skips the ping entirely; probe() is the call that
        // re-checks a primed link.
        if (link.isOpen() && primed) return;
        if (!link.isOpen()) {
            try {
                link.open();
            } catch (IOException e) {
                throw new NotConnected("Nu am putut deschide legatura cu casa ("
                        + link.describe() + "): " + e.getMessage(), e);
            }
            // A freshly opened link counts as unconfirmed until the ping below succeeds.
            primed = false;
        }
        try {
            // Command 90 with one empty field is the presence check; it goes through exchange
            // directly, so only a well-formed reply matters and not its result code, within a 10 s
            // budget.
            exchange(90, new String[]{""}, 10000);
        } catch (Unconfirmed e) {
            // Closing leaves the link closed and primed false, so the next call reopens from
            // scratch.
            close();
            throw new NotConnected("Casa nu raspunde pe " + link.describe()
                    + ". Verifica cablul si ca este pornita.", e);
        }
        primed = true;
    }

    /** Sondaj înaintea unei comenzi: dacă legătura deschisă nu mai răspunde,
     *  o închide și o redeschide (deschidere nouă + ping). */
    public void probe() throws IOException {
        // An unopened or unconfirmed link goes through ensureOpen, whose own ping makes a second
        // one here unnecessary.
        if (!link.isOpen() || !primed) {
            ensureOpen();
            return;
        }
        try {
            exchange(90, new String[]{""}, 10000);
        } catch (Unconfirmed e) {
            close();
            ensureOpen();
        }
    }

    public void close() {
        primed = false;
        try {
            link.close();
        } catch (IOException ignored) { }
    }

    /** Comandă cu confirmare: cod 0 → câmpuri răspuns; eroarea casei →
     *  {@link DeviceError} cu codul; răspunsul lipsă sau murdar → {@link Unconfirmed}. */
    public Reply command(int cmd, String[] args, int waitMs)
            throws IOException, DeviceError {
        // ensureOpen may throw NotConnected before anything is sent; Unconfirmed from exchange
        // passes through unchanged.
        ensureOpen();
        Reply reply = exchange(cmd, args, waitMs);
        String code = reply.field(0).trim();
        // The first field must be digits with an optional sign, e.g. "0" or "-112"; anything else
        // cannot be interpreted, so the link is dropped like a dirty frame.
        if (!code.matches("[+-]?\\d+")) {
            // fără cod de rezultat: legătura se închide
            close();
            throw new Unconfirmed(cmd, "Raspuns fara cod de rezultat la comanda "
                    + cmd + ".", null);
        }
        int value = Integer.parseInt(code);
        // The link stays open here because the device did answer; DeviceError keeps the trimmed
        // code text as written.
        if (value != 0) throw new DeviceError(cmd, code);
        return reply;
    }

    Reply exchange(int cmd, String[] args, int waitMs) throws Unconfirmed {
        // Encoding and the size check run before seq advances, so an oversized request throws
        // IllegalArgumentException without using a sequence number or closing the link.
        byte[] data = encode(args);
        if (data.length > MAX_DATA) {
            throw new IllegalArgumentException("Prea multe date pentru comanda "
                    + cmd + ".");
        }
        // Sequence numbers cycle 0x21, 0x22 … 0x7F, 0x20, 0x21; readReply rejects a reply that
        // carries a different one.
        seq = seq >= 0x7F ? 0x20 : seq + 1;
        byte[] frame = frame(seq, cmd, data);
        // One deadline covers both attempts and every read, so a NAK does not extend the total
        // wait.
        long deadline = System.currentTimeMillis() + waitMs;
        try {
            // Leftover bytes from an earlier, abandoned reply are discarded so they cannot be read
            // as this frame's answer.
            drain();
            for (int attempt = 0; attempt < 2; attempt++) {
                link.write(frame);
                int byteRead;
                do {
                    // Each single-byte wait is also capped at IDLE_MS inside readByte, even when
                    // waitMs is longer.
                    byteRead = readByte(deadline);
                } while (byteRead == 0x16);           // SYN-urile sunt de ignorat
                // After two NAKs the loop ends and the IOException below closes the link like any
                // other failure.
                if (byteRead == 0x15) continue;       // NAK: repetă cadrul
                if (byteRead != 0x01) {
                    throw new IOException("Inceput de raspuns nevalid ("
                            + byteRead + ").");
                }
                Reply reply = readReply(seq, cmd, deadline);
                // lastStatus shares the reply's status array; lastStatus() hands out copies.
                lastStatus = reply.status;
                return reply;
            }
            throw new IOException("Casa a respins cadrul de doua ori (NAK).");
        } catch (IOException e) {
            close();   // cadru pornit, răspuns incomplet: murdar
            throw new Unconfirmed(cmd, "Raspunsul casei la comanda " + cmd
                    + " nu a venit intreg: " + e.getMessage(), e);
        }
    }

    // ---- cadre -----------------------------------------------------------

    static byte[] frame(int seq, int cmd, byte[] data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The length word is 42 plus the data size: with 3 data bytes it is 45 = 0x002D, which
        // word() writes as 0x30 0x30 0x32 0x3D.
        word(body, 42 + data.length);
        body.write(seq);
        word(body, cmd);
        body.write(data, 0, data.length);
        body.write(0x05);               // sfârșit de date
        byte[] payload = body.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x01);
        out.write(payload, 0, payload.length);
        // The sum covers the payload from the length word through 0x05, the same span readReply
        // checks in replies.
        word(out, checksum(payload, 0, payload.length));
        out.write(0x03);
        return out.toByteArray();
    }

    private Reply readReply(int seq, int cmd, long deadline) throws IOException {
        // The reply's length word uses the same nibble-plus-0x30 encoding, so any byte outside
        // 0x30..0x3F is rejected.
        byte[] lenHex = readExact(4, deadline);
        int length = 0;
        for (byte b : lenHex) {
            int digit = (b & 0xFF) - 0x30;
            if (digit < 0 || digit > 15) throw new IOException("Lungime nevalida.");
            length = (length << 4) | digit;
        }
        length -= 51;                    // lungimea datelor
        // Limits the data to 0..1024 bytes, so a corrupt length cannot make readExact wait for or
        // allocate an oversized body.
        if (length < 0 || length > 0x400) throw new IOException("Lungime in afara limitelor.");
        length += 20;                    // + secv(1) + cmd(4) + separator(1) + stare(8) + sfârșit(1) + crc(4) + 0x03
        // Example: a length word of 54 means 3 data bytes, so 23 more bytes are read and the 0x04
        // separator is expected at body[8].
        byte[] body = readExact(length, deadline);
        // A different sequence means a stale or foreign reply; the IOException makes exchange
        // close the link instead of reading on.
        if ((body[0] & 0xFF) != seq) {
            throw new IOException("Raspuns pentru alta comanda (secventa).");
        }
        int pos = 1;
        int echo = 0;
        for (int i = 0; i < 4; i++) echo = (echo << 4) | ((body[pos++] & 0xFF) - 0x30);
        if (echo != cmd) throw new IOException("Raspuns pentru alta comanda ("
                + echo + ").");
        // length now includes the 20 fixed bytes, so with pos = 5 this is the index of the 0x04
        // separator.
        int dataEnd = pos + length - 20; // octeții de date: până la separator
        if (body[dataEnd] != 0x04) throw new IOException("Separator lipsa.");
        byte[] status = new byte[8];
        // Exactly 8 status bytes follow the separator; exchange stores them as lastStatus on
        // success.
        System.arraycopy(body, dataEnd + 1, status, 0, 8);
        int afterStatus = dataEnd + 9;
        if (body[afterStatus] != 0x05) throw new IOException("Sfarsit de date lipsa.");
        int crcAt = afterStatus + 1;
        int expected = 0;
        for (int i = 0; i < 4; i++) expected = (expected << 4) | ((body[crcAt++] & 0xFF) - 0x30);
        // suma de control acoperă de la octetul de lungime până la 05 (inclusiv)
        byte[] crcRegion = new byte[(dataEnd + 10) + 4];
        // The checked region is the 4 length bytes plus body through 0x05; in the 3-byte example
        // that is 4 + 18 = 22 bytes, and crcAt ends at body[22].
        System.arraycopy(lenHex, 0, crcRegion, 0, 4);
        System.arraycopy(body, 0, crcRegion, 4, dataEnd + 10);
        if (checksum(crcRegion, 0, crcRegion.length) != expected) {
            throw new IOException("Suma de control gresita.");
        }
        // The closing 0x03 is checked only after the sum matches, at the byte right after the four
        // sum digits.
        if (body[crcAt] != 0x03) throw new IOException("Sfarsit de cadru lipsa.");
        String text = new String(body, pos, dataEnd - pos, CHARSET);
        // Only one trailing tab is stripped; split with limit -1 keeps empty fields elsewhere, so
        // field positions match the device's order.
        if (text.endsWith("\t")) text = text.substring(0, text.length() - 1);
        return new Reply(text.split("\t", -1), status);
    }

    // ---- I/O -------------------------------------------------------------

    private void drain() throws IOException {
        // At most 16 reads of up to 256 bytes with a 1 ms timeout, so at most 4096 stale bytes are
        // dropped, and a quiet line returns after the first empty read.
        byte[] buf = new byte[256];
        for (int i = 0; i < 16; i++) {
            int n = link.read(buf, 0, buf.length, 1);
            if (n <= 0) return;
        }
    }

    private int readByte(long deadline) throws IOException {
        byte[] one = new byte[1];
        // Each byte waits at most IDLE_MS from this call, or less when the overall deadline is
        // nearer; the link is polled in slices of at most 500 ms.
        long stop = Math.min(deadline, System.currentTimeMillis() + IDLE_MS);
        while (true) {
            long left = stop - System.currentTimeMillis();
            if (left <= 0) throw new IOException("Casa nu a raspuns la timp.");
            if (link.read(one, 0, 1, (int) Math.min(left, 500)) == 1) {
                return one[0] & 0xFF;
            }
        }
    }

    private byte[] readExact(int count, long deadline) throws IOException {
        byte[] out = new byte[count];
        int filled = 0;
        while (filled < count) {
            // Unlike readByte, only the overall deadline limits a multi-byte read, so a slow but
            // steady reply can use the whole waitMs.
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) throw new IOException("Raspuns incomplet.");
            int n = link.read(out, filled, count - filled, (int) Math.min(left, 500));
            filled += n;
        }
        return out;
    }

    // ---- detalii ---------------------------------------------------------

    static int checksum(byte[] data, int off, int len) {
        int sum = 0;
        // Unsigned bytes are summed and kept to 16 bits, e.g. bytes 0xFF and 0x02 give 0x0101.
        for (int i = off; i < off + len; i++) sum += data[i] & 0xFF;
        return sum & 0xFFFF;
    }

    static void word(ByteArrayOutputStream out, int value) {
        // Writes four nibbles, high first, each as nibble + 0x30, so 90 = 0x005A becomes 0x30 0x30
        // 0x35 0x3A; bits above 0xFFFF are dropped.
        for (int shift = 12; shift >= 0; shift -= 4) {
            out.write(((value >> shift) & 0xF) + 0x30);
        }
    }

    /** Câmpurile se unesc cu tab și se scriu în windows-1250; diacriticele cu
     *  virgulă se înlocuiesc cu cele cu sedilă. */
    static byte[] encode(String[] args) {
        StringBuilder text = new StringBuilder();
        for (String arg : args) {
            // Null fields become empty; the comma-below S and T letters, upper and lower case,
            // become their cedilla forms, and control characters including tab become spaces, so a
            // field cannot add separators.
            String field = arg == null ? "" : arg
                    .replace('\u0218', '\u015E')
                    .replace('\u0219', '\u015F')
                    .replace('\u021A', '\u0162')
                    .replace('\u021B', '\u0163')
                    .replaceAll("[\\x00-\\x1F\\x7F]", " ");
            // Every field, the last included, is followed by a tab, so {""} encodes to a single
            // tab byte.
            text.append(field).append('\t');
        }
        // Characters windows-1250 cannot represent are written as '?' instead of failing.
        CharsetEncoder encoder = CHARSET.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE)
                .replaceWith(new byte[]{'?'});
        try {
            ByteBuffer buf = encoder.encode(CharBuffer.wrap(text));
            byte[] out = new byte[buf.remaining()];
            buf.get(out);
            return out;
        } catch (CharacterCodingException e) {
            throw new IllegalStateException(e);   // înlocuiește totul, n-ajunge aici
        }
    }

    /** Decodează un cadru de cerere: [secv, cmd, arg1..]. */
    static List<String> decodeRequest(byte[] frame) {
        List<String> out = new ArrayList<>();
        // Offsets assume the layout frame() produces: byte 0 is 0x01, bytes 1–4 the length, byte 5
        // the sequence, bytes 6–9 the command, and the last six bytes 0x05, the sum and 0x03; the
        // sum is not checked.
        int seq = frame[5] & 0xFF;
        int cmd = 0;                             // 4 hex
        for (int i = 6; i < 10; i++) cmd = (cmd << 4) | ((frame[i] & 0xFF) - 0x30);
        // Sequence and command are returned as decimal text, e.g. frame(0x21, 90, encode(new
        // String[]{""})) decodes to ["33", "90", ""].
        out.add(String.valueOf(seq));
        out.add(String.valueOf(cmd));
        // date între cmd și octetul 05
        int dataStart = 10, dataEnd = frame.length - 6; // ... 05 crc(4) 03
        String data = new String(frame, dataStart, dataEnd - dataStart, CHARSET);
        if (data.endsWith("\t")) data = data.substring(0, data.length() - 1);
        // A frame with any data bytes yields at least one field, even when its only byte was the
        // trailing tab; a frame with none yields just sequence and command.
        if (!data.isEmpty() || frame.length - 6 > dataStart) {
            for (String f : data.split("\t", -1)) out.add(f);
        }
        return out;
    }

    /**
     * The parsed fields and the 8 status bytes of one reply, both held as public arrays.
     */
    public static final class Reply {
        public final String[] fields;
        public final byte[] status;

        Reply(String[] fields, byte[] status) {
            this.fields = fields;
            this.status = status;
        }

        public String field(int index) {
            // Missing positions read as empty, so callers can ask for optional fields without a
            // length check.
            return index < fields.length ? fields[index] : "";
        }
    }

    /** Casa a refuzat comanda (cod de eroare); textul e gata de citit. */
    public static final class DeviceError extends Exception {
        /**
         * DeviceError is a checked Exception, not an IOException, so a refusal from a device that
         * answered is caught apart from transport failures.
         */
        public final int command;
        public final String code;

        DeviceError(int command, String code) {
            super("Casa a refuzat comanda " + command + " (cod " + code + ")");
            this.command = command;
            this.code = code;
        }
    }

    /** Răspunsul casei lipsește sau e incomplet; comanda nu e confirmată. */
    public static final class Unconfirmed extends IOException {
        /**
         * Unconfirmed is an IOException, so it must be caught before generic IOException handling;
         * by the time it reaches a caller the link has been closed.
         */
        public final int command;

        Unconfirmed(int command, String message, Throwable cause) {
            super(message, cause);
            this.command = command;
        }
    }

    /** Nu s-a putut stabili prezența casei. */
    public static final class NotConnected extends IOException {
        /**
         * Thrown only from ensureOpen, when the link cannot be opened or the presence ping fails;
         * in the second case the link has been closed.
         */
        NotConnected(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
