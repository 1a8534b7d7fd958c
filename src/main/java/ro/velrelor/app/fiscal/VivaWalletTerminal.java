/*
 * Runs a card sale on a Viva Wallet terminal over the Link held by PosSupport.Base, with ASCII
 * messages of '|'-separated fields behind a four-digit length. doSale waits for the terminal's
 * ready message, sends the sale request (session id, unique transaction id, amount, client id,
 * secret and store id), then waits for the sale response of that transaction and acknowledges it.
 *
 * Where the public description stops, the message names and field order here are the plainest
 * form its callers imply: READY, SALE, SALERESULT and ACK.
 */
package ro.velrelor.app.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

/**
 * Terminal de plata Viva Wallet.
 */
public final class VivaWalletTerminal extends PosSupport.Base {

    static int readyWaitMs = 5000;
    static int maxWaitMs = 180000;

    private final String clientId;
    private final String clientSecret;
    private final String storeId;
    /** Bytes read past the end of the last message. */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public VivaWalletTerminal(Link link, String clientId, String clientSecret, String storeId) {
        super(link);
        this.clientId = clientId == null ? "" : clientId;
        this.clientSecret = clientSecret == null ? "" : clientSecret;
        this.storeId = storeId == null ? "" : storeId;
    }

    @Override
    PosTerminal.Outcome doSale(PosTerminal.Outcome out, long amount) throws IOException {
        pending.reset();
        String[] ready = next(PosSupport.now() + readyWaitMs);
        if (ready == null || !"READY".equals(ready[0])) return PosSupport.timeout(out, false);
        checkCancel();

        String session = UUID.randomUUID().toString();
        String transaction = UUID.randomUUID().toString();
        write(message("SALE", session, transaction, Long.toString(amount), clientId, clientSecret, storeId));
        started = true;

        long wait = PosSupport.now() + maxWaitMs;
        while (PosSupport.now() < wait) {
            wait = watch(wait);
            String[] f = next(Math.min(wait, PosSupport.now() + 1000));
            if (f == null || f.length < 13 || !"SALERESULT".equals(f[0])
                    || !session.equals(f[1]) || !transaction.equals(f[2])) {
                continue;
            }
            writeQuietly(message("ACK", session, transaction));
            PosSupport.put(out, "raspunsTranzactie", f[3]);
            PosSupport.put(out, "idTerminal", f[4]);
            PosSupport.put(out, "nrTranzactie", f[5]);
            PosSupport.put(out, "codAutorizare", f[6]);
            PosSupport.put(out, "nrCard", f[7]);
            PosSupport.put(out, "tipCard", f[8]);
            PosSupport.setDate(out, f[9], "yyyyMMddHHmmss");
            String suma = PosSupport.amount(f[10]);
            PosSupport.put(out, "suma", suma != null ? suma : PosSupport.lei(amount));
            PosSupport.put(out, "rrn", f[11]);
            switch (f[3]) {
                case "APPROVED": return PosSupport.accepted(out, f[12]);
                case "DECLINED": return PosSupport.declined(out, f[12]);
                default: return PosSupport.timeout(out, true);
            }
        }
        return expired(out);
    }

    /** Lungimea pe patru cifre, apoi campurile unite cu '|'. */
    static byte[] message(String... fields) {
        String text = String.join("|", fields);
        return PosSupport.ascii(String.format(Locale.ROOT, "%04d", text.length()) + text);
    }

    /** The next whole message's fields, or null when none came by the deadline. */
    private String[] next(long deadline) throws IOException {
        while (true) {
            byte[] have = pending.toByteArray();
            if (have.length >= 4) {
                int length;
                try {
                    length = Integer.parseInt(PosSupport.ascii(PosSupport.copy(have, 0, 4)));
                } catch (NumberFormatException e) {
                    throw new IOException("Mesaj nevalid de la terminal.");
                }
                if (have.length >= 4 + length) {
                    pending.reset();
                    pending.write(have, 4 + length, have.length - 4 - length);
                    return PosSupport.ascii(PosSupport.copy(have, 4, 4 + length)).split("\\|", -1);
                }
            }
            long left = deadline - PosSupport.now();
            if (left <= 0) return null;
            byte[] chunk = read((int) left);
            pending.write(chunk, 0, chunk.length);
        }
    }
}
