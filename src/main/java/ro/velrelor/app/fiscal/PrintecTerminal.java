/*
 * Runs a card sale on a Printec-family terminal (Printec, Verifone-Printec, NexGo) over the Link
 * held by PosSupport.Base. doSale sends the sale frame up to three times until the terminal ACKs
 * it, then reads until the final reply frame, acknowledges it and maps its response code.
 *
 * No public description of this ECR protocol was at hand: the framing (STX, text, ETX and an LRC,
 * as the Hypercom driver writes it, ACK/NAK, FS-separated fields) and the fields are inferred, and
 * kept small. Dialect holds what differs between the banks' terminal applications.
 */
package ro.velrelor.app.fiscal;

import java.io.IOException;

/**
 * Terminal de plata Printec (si variantele Verifone si NexGo).
 */
public final class PrintecTerminal extends PosSupport.Base {

    static final int ACK = 6;
    static final int NAK = 0x15;
    static final char FS = (char) 28;

    static int ackWaitMs = 3000;
    static int maxWaitMs = 180000;

    /** What differs between the banks' terminal applications. */
    public static final class Dialect {
        /** Message type of the sale request. */
        final String sale;
        /** Width of the amount field, in digits of bani. */
        final int amountDigits;
        /** Currency field sent after the amount; empty when the application takes none. */
        final String currency;

        private Dialect(String sale, int amountDigits, String currency) {
            this.sale = sale;
            this.amountDigits = amountDigits;
            this.currency = currency;
        }

        /** Alpha Bank, Banca Transilvania. */
        public static Dialect classic() {
            return new Dialect("01", 12, "");
        }

        /** OTP, Raiffeisen. */
        public static Dialect otp() {
            return new Dialect("01", 10, "946");
        }

        /** Unicredit NexGo. */
        public static Dialect nexGo() {
            return new Dialect("PUR", 12, "RON");
        }
    }

    private final Dialect dialect;

    public PrintecTerminal(Link link, Dialect dialect) {
        super(link);
        this.dialect = dialect;
    }

    @Override
    PosTerminal.Outcome doSale(PosTerminal.Outcome out, long amount) throws IOException {
        String request = dialect.sale + FS + PosSupport.cents(amount, dialect.amountDigits)
                + (dialect.currency.isEmpty() ? "" : FS + dialect.currency);
        if (!sendUntilAck(HypercomTerminal.frame("", request), ACK, ackWaitMs)) return PosSupport.timeout(out, false);

        // The terminal has the payment from here on.
        started = true;
        long wait = PosSupport.now() + maxWaitMs;
        while (PosSupport.now() < wait) {
            wait = watch(wait);
            byte[] chunk = read(1000);
            if (chunk.length == 0) continue;
            String reply = PosSupport.unframe(chunk);
            if (reply == null) {
                write(NAK);
                continue;
            }
            write(ACK);
            String[] f = reply.split(String.valueOf(FS), -1);
            if (f.length < 11 || !"R".equals(f[0])) continue;
            PosSupport.put(out, "raspunsTranzactie", f[1]);
            PosSupport.put(out, "idTerminal", f[2]);
            PosSupport.put(out, "nrTranzactie", f[3]);
            PosSupport.put(out, "rrn", f[4]);
            PosSupport.put(out, "codAutorizare", f[5]);
            PosSupport.put(out, "nrCard", f[6]);
            PosSupport.put(out, "tipCard", f[7]);
            String suma = PosSupport.amount(f[8]);
            PosSupport.put(out, "suma", suma != null ? suma : PosSupport.lei(amount));
            PosSupport.setDate(out, f[9], "yyMMddHHmmss");
            return "00".equals(f[1]) ? PosSupport.accepted(out, null)
                    : PosSupport.declined(out, f[10].isEmpty() ? null : f[10]);
        }
        return expired(out);
    }
}
