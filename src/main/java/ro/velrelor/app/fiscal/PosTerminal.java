/*
 * Contract that every terminal driver meets: a blocking sale or settlement that returns an
 * Outcome, plus cancel and busy for use from another thread while it runs.
 */
package ro.velrelor.app.fiscal;

import java.util.LinkedHashMap;
import java.util.Map;

/** A POS terminal reached over a {@link Link}. */
public interface PosTerminal {

    /** Charges amountBani (in bani); answers with the accepted or declined outcome. */
    Outcome sale(long amountBani);

    /** Day-end closing, where the terminal supports it. */
    Outcome settlement();

    /**
     * Cancels the operation in progress from another thread. Reports whether a request was actually pending.
     */
    boolean cancel();

    void close();

    boolean busy();

    /**
     * Mutable result that the driver fills in; ok and unknown are both false when a decline is
     * certain.
     */
    final class Outcome {
        public boolean ok;
        /** Payment outcome unknown (link died after the amount went out). */
        public boolean unknown;
        public String info = "";
        /** Stable machine reason ({@code SG-*}). */
        public String errorCode = "";
        /** Auxiliary result fields like the transaction date and time. */
        public final Map<String, String> sale = new LinkedHashMap<>();
        /** Hex trail of the wire bytes. */
        public String raw = "";

        /** Internal: the transaction result code. */
        int resultCode = -1;
    }
}
