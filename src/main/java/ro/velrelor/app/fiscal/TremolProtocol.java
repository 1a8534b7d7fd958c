/*
 * Frames commands for a Tremol fiscal device over a byte Link (ZFP framing) and reads its answers.
 * A request is STX, LEN, NBL (sequence), the command byte, its data, a two-character XOR checksum
 * and the terminator; the register answers with a data frame of the same shape, or with an ACK
 * frame that carries two status characters ("00" = done). A NAK makes the frame go out once more,
 * and busy bytes only extend the wait. Anything broken after a frame went out closes the link.
 * ensureOpen() opens the link, gives the LAN password over TCP and pings the register.
 *
 * The public facts cover the framing; where they stop (the LAN password exchange and the legacy
 * ping answer), this does the plainest thing its caller implies, said at each place.
 */
package ro.velrelor.app.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Protocolul Tremol (ZFP) peste un {@link Link} generic. */
public final class TremolProtocol {

    static final int STX = 0x02, ETX = 0x0A, ACK = 0x06, NAK = 0x15, BUSY = 0x0E;
    static final int PING = 0x09, READY = 0x40;
    /** Older firmware: the detect byte, answered by 0x04. */
    static final int DETECT = 0x03, DETECTED = 0x04;

    /** Per-byte wait cap while an answer is being read. */
    static int IDLE_MS = 3000;

    private final Link link;
    private int nbl = 0x1F;
    private String lanPassword = "";
    private boolean legacyPing;
    private boolean primed;

    public TremolProtocol(Link link) {
        this.link = link;
    }

    public void configure(String lanPassword, boolean legacyPing) {
        this.lanPassword = lanPassword == null ? "" : lanPassword;
        this.legacyPing = legacyPing;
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

    /** Deschide legatura, da parola LAN si verifica prezenta casei. */
    private void ensureOpen() throws IOException {
        if (link.isOpen() && primed) return;
        if (!link.isOpen()) {
            try {
                link.open();
            } catch (IOException e) {
                throw new NotConnected("Nu am putut deschide legatura cu casa Tremol ("
                        + link.describe() + "): " + e.getMessage(), e);
            }
            primed = false;
            // Over the network the register wants its LAN password first: the password and the
            // terminator go out, ACK means accepted and NAK refused (inferred).
            if (!lanPassword.isEmpty()) {
                byte[] pass = bytes(lanPassword);
                byte[] out = new byte[pass.length + 1];
                System.arraycopy(pass, 0, out, 0, pass.length);
                out[pass.length] = ETX;
                int answer = silentByte(() -> link.write(out), 3000);
                if (answer != ACK) {
                    close();
                    throw new NotConnected("Casa Tremol nu a primit parola LAN (Setari POS: parola LAN a casei).", null);
                }
            }
        }
        ping();
        primed = true;
    }

    private void ping() throws IOException {
        int want = legacyPing ? DETECTED : READY;
        int answer = silentByte(() -> link.write(new byte[]{(byte) (legacyPing ? DETECT : PING)}), 3000);
        if (answer != want) {
            close();
            throw new NotConnected("Casa Tremol nu raspunde pe " + link.describe()
                    + ". Verifica cablul si ca este pornita.", null);
        }
    }

    /** Sends and reads one answer byte, skipping busy bytes; -1 when nothing usable came. */
    private int silentByte(Send send, int waitMs) {
        try {
            LinkReads.drain(link);
            send.run();
            long deadline = System.currentTimeMillis() + waitMs;
            int b;
            do {
                b = LinkReads.readByte(link, deadline, IDLE_MS);
            } while (b == BUSY);
            return b;
        } catch (IOException e) {
            return -1;
        }
    }

    private interface Send { void run() throws IOException; }

    /** Sondaj inaintea unui document: o legatura care nu mai raspunde se redeschide. */
    public void probe() throws IOException {
        if (!link.isOpen() || !primed) {
            ensureOpen();
            return;
        }
        try {
            ping();
        } catch (NotConnected e) {
            ensureOpen();
        }
    }

    /**
     * Comanda cu confirmare: octetul 0 e codul comenzii, restul datele. Raspunsul incepe cu codul
     * comenzii, urmat de date; un ACK fara date intoarce doar codul.
     */
    public byte[] command(byte[] commandAndData, int timeoutMs) throws IOException, DeviceError {
        ensureOpen();
        nbl = nbl >= 0xFF ? 0x20 : nbl + 1;
        byte[] frame = frame(nbl, commandAndData);
        long deadline = System.currentTimeMillis() + timeoutMs;
        int naks = 0;
        try {
            LinkReads.drain(link);
            link.write(frame);
            while (true) {
                int b = LinkReads.readByte(link, deadline, IDLE_MS);
                if (b == BUSY) continue;                 // casa lucreaza: asteptam
                if (b == NAK) {
                    if (++naks >= 2) throw new DeviceError("NAK");
                    link.write(frame);
                    continue;
                }
                if (b == STX) return readData(commandAndData[0] & 0xFF, deadline);
                if (b == ACK) {
                    String status = readAck(deadline);
                    if (!"00".equals(status)) throw new DeviceError(status);
                    return new byte[]{commandAndData[0]};
                }
                throw new IOException("Inceput de raspuns nevalid (" + b + ").");
            }
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    private byte[] readData(int cmd, long deadline) throws IOException {
        int len = LinkReads.readByte(link, deadline, IDLE_MS);
        int count = len - 0x21;                          // NBL, CMD, DATA
        if (count < 2) throw new IOException("Lungime nevalida.");
        byte[] body = LinkReads.readExact(link, count, deadline);
        byte[] tail = LinkReads.readExact(link, 3, deadline);
        checkTail(len, body, tail);
        if ((body[0] & 0xFF) != nbl) throw new IOException("Raspuns pentru alta comanda (secventa).");
        if ((body[1] & 0xFF) != cmd) throw new IOException("Raspuns pentru alta comanda.");
        byte[] out = new byte[count - 1];
        System.arraycopy(body, 1, out, 0, out.length);
        return out;
    }

    private String readAck(long deadline) throws IOException {
        int len = LinkReads.readByte(link, deadline, IDLE_MS);
        if (len != 0x24) throw new IOException("Confirmare nevalida.");
        byte[] body = LinkReads.readExact(link, 3, deadline);           // NBL, STE1, STE2
        byte[] tail = LinkReads.readExact(link, 3, deadline);
        checkTail(len, body, tail);
        if ((body[0] & 0xFF) != nbl) throw new IOException("Confirmare pentru alta comanda.");
        return "" + (char) (body[1] & 0xFF) + (char) (body[2] & 0xFF);
    }

    private static void checkTail(int len, byte[] body, byte[] tail) throws IOException {
        int cs = len ^ checksum(body);
        if (tail[0] != (byte) (0x30 + (cs >> 4)) || tail[1] != (byte) (0x30 + (cs & 0x0F))) {
            throw new IOException("Suma de control gresita.");
        }
        if (tail[2] != ETX) throw new IOException("Sfarsit de cadru lipsa.");
    }

    /** STX, LEN, NBL, body, suma (doua caractere), ETX; LEN = 0x20 + octetii de la LEN la date. */
    static byte[] frame(int nbl, byte[] body) {
        return frame(STX, nbl, body);
    }

    static byte[] frame(int start, int nbl, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(start);
        int len = 0x20 + 2 + body.length;
        out.write(len);
        out.write(nbl);
        out.write(body, 0, body.length);
        int cs = len ^ nbl ^ checksum(body);
        out.write(0x30 + (cs >> 4));
        out.write(0x30 + (cs & 0x0F));
        out.write(ETX);
        return out.toByteArray();
    }

    static int checksum(byte[] data) {
        int cs = 0;
        for (byte b : data) cs ^= b & 0xFF;
        return cs;
    }

    /** Literele romanesti devin ASCII; restul caracterelor non-ASCII devin '?'. */
    static String ascii(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case 'ă': case 'â': out.append('a'); break;
                case 'Ă': case 'Â': out.append('A'); break;
                case 'î': out.append('i'); break;
                case 'Î': out.append('I'); break;
                case 'ș': case 'ş': out.append('s'); break;
                case 'Ș': case 'Ş': out.append('S'); break;
                case 'ț': case 'ţ': out.append('t'); break;
                case 'Ț': case 'Ţ': out.append('T'); break;
                default: out.append(c < 0x80 ? c : '?');
            }
        }
        return out.toString();
    }

    /** Un octet pe caracter. */
    static byte[] bytes(String text) {
        byte[] out = new byte[text.length()];
        for (int i = 0; i < out.length; i++) {
            char c = text.charAt(i);
            out[i] = (byte) (c <= 0xFF ? c : '?');
        }
        return out;
    }

    /** Casa a refuzat comanda: cele doua caractere de stare, sau "NAK". */
    public static final class DeviceError extends Exception {
        public final String code;

        DeviceError(String code) {
            super("Casa Tremol a refuzat comanda (cod " + code + ")");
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
