/*
 * Runs a card sale on a Garanti Verifone (Vmac) terminal over the Link held by PosSupport.Base.
 * doSale sends the sale message until the terminal ACKs it, then waits for the result message,
 * acknowledges it and maps its three-digit response code ("000" approves).
 *
 * No public description of Garanti's ECR protocol was at hand: the framing (STX, a four-digit
 * length, the FS-separated text, ETX and an LRC) and the fields are inferred, and kept small.
 */
package ro.velrelor.app.fiscal;

import java.io.IOException;
import java.util.Locale;

/**
 * Terminal de plata Verifone (Vmac) pentru Garanti.
 */
public final class VmacTerminal extends PosSupport.Base {

    static final int ACK = 6;
    static final int NAK = 0x15;
    static final char FS = (char) 28;

    static int ackWaitMs = 3000;
    static int maxWaitMs = 180000;

    public VmacTerminal(Link link) {
        super(link);
    }

    @Override
    PosTerminal.Outcome doSale(PosTerminal.Outcome out, long amount) throws IOException {
        byte[] request = frame("SALE" + FS + PosSupport.cents(amount, 12) + FS + "946");
        if (!sendUntilAck(request, ACK, ackWaitMs)) return PosSupport.timeout(out, false);

        started = true;
        long wait = PosSupport.now() + maxWaitMs;
        while (PosSupport.now() < wait) {
            wait = watch(wait);
            byte[] chunk = read(1000);
            if (chunk.length == 0) continue;
            String text = PosSupport.unframe(chunk);
            // The four length digits must match the text that follows them.
            if (text == null || text.length() < 4
                    || !String.format(Locale.ROOT, "%04d", text.length() - 4).equals(text.substring(0, 4))) {
                write(NAK);
                continue;
            }
            write(ACK);
            String[] f = text.substring(4).split(String.valueOf(FS), -1);
            if (f.length < 10 || !"RESULT".equals(f[0])) continue;
            PosSupport.put(out, "raspunsTranzactie", f[1]);
            PosSupport.put(out, "idTerminal", f[2]);
            PosSupport.put(out, "nrTranzactie", f[3]);
            PosSupport.put(out, "codAutorizare", f[4]);
            PosSupport.put(out, "nrCard", f[5]);
            PosSupport.put(out, "tipCard", f[6]);
            PosSupport.setDate(out, f[7], "yyyyMMddHHmmss");
            String suma = PosSupport.amount(f[8]);
            PosSupport.put(out, "suma", suma != null ? suma : PosSupport.lei(amount));
            PosSupport.put(out, "rrn", f[9]);
            return "000".equals(f[1]) ? PosSupport.accepted(out, null) : PosSupport.declined(out, null);
        }
        return expired(out);
    }

    /** STX, lungimea pe patru cifre, textul, ETX si LRC. */
    static byte[] frame(String text) {
        return HypercomTerminal.frame(String.format(Locale.ROOT, "%04d", text.length()), text);
    }
}
