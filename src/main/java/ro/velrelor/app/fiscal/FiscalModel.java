/*
 * Holds the value types passed between the fiscal command form and the controller, plus small
 * number and text helpers. User-entered amounts go through parse, which never throws, and are
 * written back with dec2 or dec3. Strings bound for fixed-width protocol fields go through clip.
 * Result records a command's outcome, with unconfirmed marking a command that was sent but never
 * confirmed, while Payment, Text and Line carry the data of a receipt with defaults for unset
 * fields.
 */
package ro.velrelor.app.fiscal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Rezultatul unei comenzi fiscale si tipurile schimbate cu controlerul.
 */
public final class FiscalModel {

    /**
     * Holds only nested types and static helpers, so it is not instantiable.
     */
    private FiscalModel() {
    }

    // ---- Formate de baza -------------------------------------------------

    static String dec2(BigDecimal n) {
        // HALF_UP rounds ties away from zero: 1.005 gives "1.01" and -2.345 gives "-2.35".
        // toPlainString avoids exponent notation.
        return n.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String dec3(BigDecimal n) {
        // Same rule with three decimals, so 0.0005 gives "0.001".
        return n.setScale(3, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Analizeaza ce scrie utilizatorul in formularul comenzii. Accepta virgula
     * ca separator zecimal; textul neinteles valoreaza zero.
     */
    static BigDecimal parse(String value) {
        try {
            // Worked examples: " 12,50 " gives 12.50, while "abc" and "1,234.5" (which turns into
            // "1.234.5") give ZERO. A null value throws inside trim, which is also caught and
            // gives ZERO.
            return new BigDecimal(value.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }

    /** Taie un sir la latimea maxima a campului din protocol. */
    static String clip(String value, int max) {
        // Null becomes "" and surrounding spaces are removed before measuring, so "  abcdef " with
        // max 4 gives "abcd".
        String v = value == null ? "" : value.trim();
        return v.length() > max ? v.substring(0, max) : v;
    }

    /**
     * Rezultatul unei comenzi fiscale. Pe langa succes si eroare exista si
     * cazul in care comanda a fost trimisa, dar confirmarea nu s-a mai intors
     * ({@link #unconfirmed}).
     */
    public static final class Result {

        /** Comanda a mers (sau a fost acceptata cu rezerve, vezi {@link #unconfirmed}). */
        public boolean ok;
        /** Comanda a fost trimisa, insa nu s-a obtinut confirmare de la imprimanta. */
        public boolean unconfirmed;
        /** Codul erorii. */
        public String errorCode = "";
        /** Mesajul afisat sau citit din statusul imprimantei. */
        public String info = "";
        /** Linia raportata in eroare, 0 daca nu s-a dat. */
        public int errorLine;
        /** Textul acelei linii. */
        public String errorLineSource = "";

        /**
         * info is normalised to "" so readers never see null, while errorCode stays "" and
         * errorLine stays 0.
         */
        public static Result success(String info) {
            Result r = new Result();
            r.ok = true;
            r.info = info == null ? "" : info;
            return r;
        }

        /**
         * code and info are stored as given, with no null replacement.
         */
        public static Result error(String code, String info) {
            Result r = new Result();
            r.ok = false;
            r.errorCode = code;
            r.info = info;
            return r;
        }
    }

    /** O plata. */
    public static final class Payment {

        /**
         * The payment type defaults to 1 when not set.
         */
        public int type = 1;
        public BigDecimal amount = BigDecimal.ZERO;
        /** Suma asa cum a fost introdusa in comanda. */
        public String source = "";
    }

    /** Text imprimabil cu stil. */
    public static final class Text {

        public final String text;
        /** B=ingros, D=ingros+marit. */
        public final String style;

        public Text(String text, String style) {
            this.text = text == null ? "" : text;
            // Style is trimmed and upper-cased with Locale.ROOT, so " d " becomes "D"; null gives
            // "", meaning plain text.
            this.style = style == null ? "" : style.trim().toUpperCase(Locale.ROOT);
        }

        public static Text plain(String text) {
            return new Text(text, "");
        }

        public boolean big() {
            return "D".equals(style);
        }

        public boolean bold() {
            // D implies bold as well, so a "D" text is both big and bold.
            return big() || "B".equals(style);
        }
    }

    /**
     * O linie fiscala. Liniile {@code Sale}, {@code Void} si {@code Return}
     * sunt articole ({@link #isItem()}).
     */
    public static final class Line {

        public String type = "";
        public String text = "";
        public BigDecimal price = BigDecimal.ZERO;
        public BigDecimal quantity = BigDecimal.ZERO;
        public String unit = "";
        /**
         * VAT group and department both default to 1.
         */
        public int vat = 1;
        public int department = 1;
        /** Textul din care au provenit cantitatea/pretul. */
        public String source = "";

        public boolean isItem() {
            return "Sale".equalsIgnoreCase(type) || "Void".equalsIgnoreCase(type)
                    || "Return".equalsIgnoreCase(type);
        }

        public boolean is(String typeName) {
            // typeName must not be null, since the call is made on it; the comparison ignores
            // case.
            return typeName.equalsIgnoreCase(type);
        }
    }
}
