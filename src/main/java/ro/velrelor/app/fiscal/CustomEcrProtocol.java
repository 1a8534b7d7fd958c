/*
 * Frames ASCII commands for a Custom fiscal register over a byte Link and reads its replies.
 * A request is STX, a two-digit counter, '0', the command (four digits and its data), a checksum
 * and ETX; the register answers ACK and a reply frame of the same shape that echoes the counter
 * and the command, or NAK, or a reply whose text after the counter is its "ERR.." code. Anything
 * broken after a frame went out closes the link. probe() opens the link and asks with ENQ.
 *
 * Inferred from what CustomFiscal reads (no public description was at hand): the checksum is the
 * byte sum, low eight bits, as two upper-case hex digits; ENQ is answered by ACK.
 */
package ro.velrelor.app.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

/** Protocolul caselor Custom peste un {@link Link} generic. */
public final class CustomEcrProtocol {

    static final int STX = 0x02, ETX = 0x03, ENQ = 0x05, ACK = 0x06, NAK = 0x15;

    /** Per-byte wait cap while a reply is being read. */
    static int IDLE_MS = 3000;

    private final Link link;
    private int counter;
    private boolean primed;

    public CustomEcrProtocol(Link link) {
        this.link = link;
    }

    public Link link() {
        return link;
    }

    public void close() {
        primed = false;
        try {
            link.close();
        } catch (IOException ignored) { }
    }

    /** Deschide legatura daca e nevoie si verifica prezenta casei (ENQ -> ACK). */
    public void probe() throws IOException {
        if (!link.isOpen()) {
            try {
                link.open();
            } catch (IOException e) {
                throw new NotConnected("Nu am putut deschide legatura cu casa Custom ("
                        + link.describe() + "): " + e.getMessage(), e);
            }
            primed = false;
        }
        int answer;
        try {
            LinkReads.drain(link);
            link.write(new byte[]{ENQ});
            answer = LinkReads.readByte(link, System.currentTimeMillis() + 3000, IDLE_MS);
        } catch (IOException e) {
            answer = -1;
        }
        if (answer != ACK) {
            close();
            throw new NotConnected("Casa Custom nu raspunde pe " + link.describe()
                    + ". Verifica cablul si ca este pornita.", null);
        }
        primed = true;
    }

    /** Comanda cu raspuns; deschide legatura cand e nevoie. */
    public Reply command(String command, int timeoutMs) throws IOException, DeviceError {
        if (!link.isOpen() || !primed) probe();
        counter = (counter + 1) % 100;
        String count = String.format(Locale.ROOT, "%02d", counter);
        byte[] frame = frame(count + "0" + ascii(command));
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            LinkReads.drain(link);
            link.write(frame);
            int b = LinkReads.readByte(link, deadline, IDLE_MS);
            if (b == NAK) throw new DeviceError("NAK");
            if (b != ACK) throw new IOException("Casa nu a confirmat comanda (" + b + ").");
            while ((b = LinkReads.readByte(link, deadline, IDLE_MS)) != STX) {
                if (b != ACK) throw new IOException("Inceput de raspuns nevalid (" + b + ").");
            }
            String raw = readFrame(deadline);
            if (!raw.startsWith(count)) throw new IOException("Raspuns pentru alta comanda (contor).");
            if (raw.startsWith("ERR", 2)) throw new DeviceError(raw.substring(2).trim());
            if (raw.length() < 7 || !raw.startsWith("0" + command.substring(0, 4), 2)) {
                throw new IOException("Raspuns pentru alta comanda.");
            }
            return new Reply(raw, raw.substring(7));
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /** Textul cadrului pana la ETX, dupa verificarea sumei de control. */
    private String readFrame(long deadline) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int b;
        while ((b = LinkReads.readByte(link, deadline, IDLE_MS)) != ETX) {
            body.write(b);
            if (body.size() > 4096) throw new IOException("Raspuns prea lung.");
        }
        byte[] all = body.toByteArray();
        if (all.length < 2) throw new IOException("Raspuns prea scurt.");
        String text = new String(all, 0, all.length - 2, java.nio.charset.StandardCharsets.ISO_8859_1);
        String sum = new String(all, all.length - 2, 2, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (!sum.equals(checksum(text))) throw new IOException("Suma de control gresita.");
        return text;
    }

    static byte[] frame(String text) {
        byte[] body = TremolProtocol.bytes(text + checksum(text));
        byte[] out = new byte[body.length + 2];
        out[0] = STX;
        System.arraycopy(body, 0, out, 1, body.length);
        out[out.length - 1] = ETX;
        return out;
    }

    static String checksum(String text) {
        int sum = 0;
        for (int i = 0; i < text.length(); i++) sum += text.charAt(i) & 0xFF;
        return String.format(Locale.ROOT, "%02X", sum & 0xFF);
    }

    /** Un caracter pe octet: literele romanesti devin ASCII. */
    static String ascii(String text) {
        return TremolProtocol.ascii(text);
    }

    /** Raspunsul casei: tot textul, si datele fara antetul de sapte caractere. */
    public static final class Reply {
        public final String raw;
        public final String data;

        Reply(String raw, String data) {
            this.raw = raw;
            this.data = data;
        }
    }

    /** Casa a refuzat comanda: "NAK" sau codul "ERR.." al casei. */
    public static final class DeviceError extends Exception {
        public final String code;

        DeviceError(String code) {
            super("Casa Custom a refuzat comanda (" + code + ")");
            this.code = code;
        }
    }

    /** Nu s-a ajuns la casa: nimic nu a fost trimis. */
    public static final class NotConnected extends IOException {
        NotConnected(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
