/*
 * Part of the stand-ins for the registers reached over HTTP (Partner, Orgtech): reads one HTTP/1.1
 * request a connection, hands it to the subclass and writes back its JSON answer.
 */
package ro.velrelor.app.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

abstract class HttpDeviceStub extends DeviceStub {

    HttpDeviceStub(String refuse) {
        super(refuse);
    }

    /** The JSON answer to one request. */
    abstract String handle(String method, String path, String body);

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        String[] start = line(in).split(" ");
        int length = 0;
        for (String h; !(h = line(in)).isEmpty(); ) {
            if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
        }
        String body = new String(exactly(in, length), StandardCharsets.UTF_8);
        log(start[0] + " " + start[1] + (body.isEmpty() ? "" : " " + body));
        byte[] answer;
        synchronized (this) {
            answer = handle(start[0], start[1], body).getBytes(StandardCharsets.UTF_8);
        }
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + answer.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(answer);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream acc = new ByteArrayOutputStream();
        for (int b; (b = next(in)) != '\n'; ) if (b != '\r') acc.write(b);
        return acc.toString(StandardCharsets.ISO_8859_1.name());
    }
}
