/*
 * Sends one HTTP/1.1 request per call to a cash register on the local network and parses the reply
 * by hand. request checks the address with addressError, builds the request head as text, connects
 * within four seconds and sends head and body in one write. readResponse then reads the status
 * line, the headers and a body framed by chunking, by Content-Length or by connection close,
 * capped at MAX_BODY. Failures up to the flush become NotSent and later ones Unconfirmed. The
 * socket is closed on every path.
 */
package ro.velrelor.app.fiscal;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Client HTTP/1.1 sincron, scris direct peste {@link java.net.Socket}, pentru casa de marcat din
 * reteaua locala.
 *
 * <p>Erorile se impart in doua: {@link NotSent} (cererea sigur n-a ajuns la casa) si
 * {@link Unconfirmed} (cererea a plecat, dar raspunsul nu a venit).</p>
 */
final class LanHttp {

    /** Permite si adrese 127.x.x.x, pentru teste. */
    static boolean allowLoopbackForTests;

    /** Timpul maxim de conectare, in milisecunde. */
    static final int CONNECT_MS = 4_000;

    // Limita corpului unui raspuns.
    static final int MAX_BODY = 1 << 20;

    private LanHttp() {}

    /**
     * Verifica adresa si portul casei de marcat: se accepta doar o adresa IPv4 literala dintr-o
     * retea privata sau link-local.
     *
     * @param host adresa IP a casei
     * @param port portul casei
     * @return mesajul de eroare, sau null daca adresa si portul sunt valide
     */
    static String addressError(String host, int port) {
        // Null or blank input becomes "", which fails the pattern below.
        String h = host == null ? "" : host.trim();

        // doar adresa IP scrisa direct, fara cautare DNS
        if (!h.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return "Adresa casei de marcat trebuie sa fie o adresa IP (de exemplu 192.168.1.50).";
        }

        InetAddress addr;
        try {
            addr = InetAddress.getByName(h);
        } catch (java.net.UnknownHostException e) {
            return "Adresa casei de marcat nu este valida.";
        }

        // Only a four-byte address passes, which the octet reads below rely on.
        if (!(addr instanceof Inet4Address)) {
            return "Adresa casei de marcat nu este valida.";
        }

        byte[] b = addr.getAddress();
        int octet1 = b[0] & 0xFF;
        int octet2 = b[1] & 0xFF;

        // retelele acceptate
        int listedRange;
        // 127.x passes only while allowLoopbackForTests is set. Otherwise it falls through to 0
        // and is rejected.
        if (allowLoopbackForTests && octet1 == 127) {
            listedRange = 1; // loopback, doar in teste
        } else if (octet1 == 10) {
            listedRange = 2; // 10.x.x.x
        } else if (octet1 == 172 && octet2 >= 16 && octet2 <= 31) {
            listedRange = 2; // 172.16.x.x - 172.31.x.x
        } else if (octet1 == 192 && octet2 == 168) {
            listedRange = 2; // 192.168.x.x
        } else if (octet1 == 169 && octet2 == 254) {
            listedRange = 2; // 169.254.x.x
        } else {
            listedRange = 0;
        }

        // Values 1 and 2 both pass; only 0 rejects.
        if (listedRange == 0) {
            return "Casa de marcat trebuie sa fie in reteaua localului "
                    + "(adresa de tip 192.168.x.x, 10.x.x.x sau 169.254.x.x).";
        }

        // The port is checked only after the address passes, so for a bad address only the address
        // message is returned.
        if (port < 1 || port > 65_535) {
            return "Portul casei de marcat nu este valid.";
        }
        return null;
    }

    /**
     * Trimite o cerere HTTP casei de marcat si citeste raspunsul.
     *
     * @param method  metoda HTTP
     * @param path    calea cererii
     * @param body    corpul cererii, sau null fara corp
     */
    static Response request(String host, int port, String method, String path, Map<String, String> headers,
                          String body, String contentType, int readTimeoutMs) throws NotSent, Unconfirmed {

        // An invalid address fails as NotSent before any socket exists.
        String adrErr = addressError(host, port);
        if (adrErr != null) throw new NotSent(adrErr, null);

        byte[] payload = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);

        StringBuilder proto = new StringBuilder();
        proto.append(method).append(' ')
                .append(path.startsWith("/") ? path : "/" + path).append(" HTTP/1.1\r\n");
        proto.append("Host: ").append(host.trim()).append(port == 80 ? "" : ":" + port).append("\r\n");
        // Asks the server to close after replying. The branch of readResponse that has no length
        // depends on that close to end the body.
        proto.append("Connection: close\r\n");

        // antetele nule sau cu CR/LF sunt ignorate
        if (headers != null) for (Map.Entry<String,String> header : headers.entrySet()) {
            String v = header.getValue();
            // Skipping values with CR or LF keeps a value from adding lines to the request head.
            if (v == null || v.indexOf('\r') >= 0 || v.indexOf('\n') >= 0) continue;
            proto.append(header.getKey()).append(": ").append(v).append("\r\n");
        }
        // Content-Type and Content-Length are sent only when body is non-null. An empty string
        // still counts as a body, with length 0.
        if (body != null) {
            proto.append("Content-Type: ").append(contentType == null ? "application/json" : contentType).append("\r\n");
            // The length is the UTF-8 byte count, not the char count; for example, "ă" counts as
            // 2.
            proto.append("Content-Length: ").append(payload.length).append("\r\n");
        }
        proto.append("\r\n");
        byte[] cap = proto.toString().getBytes(StandardCharsets.UTF_8);

        // Created outside the try so the finally can close it on every path.
        Socket s = new Socket();
        try {
            try {
                s.connect(new InetSocketAddress(host.trim(), port), CONNECT_MS);
                // The read timeout bounds each single read while the reply is parsed, not the
                // whole reply.
                s.setSoTimeout(readTimeoutMs);
                s.setTcpNoDelay(true);

                // antetul si corpul pleaca intr-o singura scriere
                OutputStream out = s.getOutputStream();
                byte[] headAndBody = new byte[cap.length + payload.length];
                System.arraycopy(cap, 0, headAndBody, 0, cap.length);
                System.arraycopy(payload, 0, headAndBody, cap.length, payload.length);
                out.write(headAndBody);
                out.flush();
            } catch (IOException e) {
                throw new NotSent("Casa de marcat nu raspunde la " + host.trim() + ":" + port
                        + " (" + describe(e) + ").", e);
            }

            try {
                InputStream in = new BufferedInputStream(s.getInputStream());
                // For HEAD the body is not read, even when the headers announce a length.
                return readResponse(in, "HEAD".equals(method));
            } catch (IOException e) {
                // Any failure while reading, including a malformed reply or one over MAX_BODY, is
                // reported as Unconfirmed, because the request already left.
                throw new Unconfirmed("Raspunsul casei nu a venit (" + describe(e) + ").", e);
            }
        } finally {
            try { s.close(); } catch (IOException e) { /* ignorat la inchidere */ }
        }
    }

    private static String describe(IOException e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    /** Cererea nu a ajuns la casa. */
    static final class NotSent extends IOException {
        NotSent(String msg, Throwable cause) { super(msg, cause); }
    }

    /** Cererea a fost trimisa, dar raspunsul nu a venit. */
    static final class Unconfirmed extends IOException {
        Unconfirmed(String msg, Throwable cause) { super(msg, cause); }
    }

    /** Casa a raspuns cu un cod HTTP neasteptat. */
    static final class HttpStatus extends IOException {
        final int status;
        final String body;
        HttpStatus(int status, String body) {
            super("Casa a raspuns HTTP " + status + ".");
            this.status = status;
            // A null body is kept as "", so readers never meet null.
            this.body = body == null ? "" : body;
        }
    }

    /** Raspunsul HTTP citit. */
    static final class Response {
        int status;
        String reason = "";
        /**
         * Keys are case-insensitive, so header("content-length") finds "Content-Length". Each name
         * maps to all its values in arrival order.
         */
        final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String body = "";

        String header(String name) {
            List<String> v = headers.get(name);
            // Returns the first value of a repeated header, or null when the header is absent.
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> headers(String name) {
            List<String> v = headers.get(name);
            return v == null ? Collections.emptyList() : v;
        }
    }

    // citirea raspunsului HTTP

    /** Citeste linia de stare, antetele si, daca e cazul, corpul raspunsului. */
    static Response readResponse(InputStream in, boolean suprimaCorpul) throws IOException {
        Response r = new Response();

        String linie = readLine(in);
        // raspunsurile "100 Continue" sunt sarite
        while (linie.startsWith("HTTP/") && linie.length() >= 12 && linie.substring(9, 12).equals("100")) {
            while (!readLine(in).isEmpty()) {}
            linie = readLine(in);
        }

        // Limit 3 keeps a reason with spaces in one part: "HTTP/1.1 404 Not Found" gives "Not
        // Found".
        String[] parti = linie.split(" ", 3);
        if (parti.length < 2 || !parti[0].startsWith("HTTP/")) {
            throw new IOException("raspuns HTTP gresit");
        }
        try {
            r.status = Integer.parseInt(parti[1].trim());
        } catch (NumberFormatException nfe) {
            throw new IOException("raspuns HTTP gresit");
        }
        r.reason = parti.length > 2 ? parti[2].trim() : "";

        // antetele, pana la linia goala
        for (;;) {
            String l = readLine(in);
            if (l.isEmpty()) break;
            int colon = l.indexOf(':');
            // Lines with no colon, or starting with one, are dropped rather than failing the
            // parse.
            if (colon <= 0) continue;               // linie fara nume de antet
            String name = l.substring(0, colon).trim();
            String value = l.substring(colon + 1).trim();
            List<String> cur = r.headers.get(name);
            if (cur == null) { cur = new ArrayList<>(); r.headers.put(name, cur); }
            cur.add(value);
        }

        // HEAD, 204 si 304 nu au corp
        if (suprimaCorpul || r.status == 204 || r.status == 304) return r;

        ByteArrayOutputStream corp = new ByteArrayOutputStream();
        String transfer = r.header("Transfer-Encoding");
        String lungime = r.header("Content-Length");
        // Chunked framing is chosen over Content-Length when both headers are present.
        if (transfer != null && transfer.toLowerCase().contains("chunked")) {
            for (;;) {
                String sizeLine = readLine(in);
                int semn = sizeLine.indexOf(';');                       // extensiile bucatii sunt ignorate
                if (semn >= 0) sizeLine = sizeLine.substring(0, semn);
                int size;
                try {
                    // Sizes are hexadecimal, so "1a" means 26 bytes.
                    size = Integer.parseInt(sizeLine.trim(), 16);
                } catch (NumberFormatException nfe) {
                    throw new IOException("bucata HTTP gresita");
                }
                // The cap applies to the running total, so many small chunks cannot exceed
                // MAX_BODY either.
                if (size < 0 || corp.size() + size > MAX_BODY) throw new IOException("raspuns prea mare");
                if (size == 0) {
                    // Trailer lines after the last chunk are read up to the blank line and
                    // dropped. An end of stream there is accepted.
                    try { while(!readLine(in).isEmpty()) {} } catch (EOFException e) { /* ok */ }
                    break;                               // ultima bucata
                }
                copy(in, corp, size);
                readLine(in);                            // CRLF dupa fiecare bucata
            }
        } else if (lungime != null) {
            int size;
            try { size = Integer.parseInt(lungime.trim()); } catch (NumberFormatException e) { throw new IOException("Content-Length gresit"); }
            // The size is checked before reading, so an oversized body fails without being
            // buffered.
            if (size < 0 || size > MAX_BODY) throw new IOException("raspuns prea mare");
            copy(in, corp, size);
        } else {                                         // fara lungime: citim pana se inchide legatura
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                if (corp.size() + n > MAX_BODY) throw new IOException("raspuns prea mare");
                corp.write(buf, 0, n);
            }
        }
        r.body = decode(corp.toByteArray());
        return r;
    }

    /** Corpul ca text UTF-8, fara BOM-ul de la inceput. */
    static String decode(byte[] raw) {
        // Example: bytes EF BB BF 7B decode to "{".
        if (raw.length >= 3 && (raw[0]&0xFF) == 0xEF && (raw[1]&0xFF) == 0xBB && (raw[2]&0xFF) == 0xBF) {
            return new String(raw, 3, raw.length - 3, StandardCharsets.UTF_8);
        }
        return new String(raw, StandardCharsets.UTF_8);
    }

    private static void copy(InputStream in, ByteArrayOutputStream corp, int n) throws IOException {
        byte[] buf = new byte[4096];
        while (n > 0) {
            // Never asks for more than remains, so bytes after the body stay unread.
            int citit = in.read(buf, 0, Math.min(buf.length, n));
            if (citit < 0) throw new EOFException("raspuns taiat");
            corp.write(buf, 0, citit);
            n -= citit;
        }
    }

    /** O linie terminata cu LF; CR-urile sunt eliminate. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream acc = new ByteArrayOutputStream();
        for (;;) {
            int b = in.read();
            if (b < 0) {
                // An end of stream with nothing read throws. With partial text, the partial line
                // is returned.
                if (acc.size() == 0) throw new EOFException("legatura inchisa fara raspuns");
                break;                               // ultima linie, fara LF
            }
            if (b == '\n') break;
            if (b != '\r') acc.write(b);
            // The limit counts the bytes kept, after CRs are dropped.
            if (acc.size() > 16_384) throw new IOException("antet prea lung");
        }
        // ISO-8859-1 maps each byte to exactly one char, so no header byte is rejected as invalid
        // text.
        return new String(acc.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
