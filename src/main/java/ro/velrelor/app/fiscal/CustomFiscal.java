/*
 * Drives a Custom cash register by turning receipt lines, payments, text blocks, reports and cash
 * movements into ASCII command strings sent through CustomEcrProtocol, and maps each outcome onto
 * a Result. A fiscal receipt first checks every price and quantity without sending anything. It
 * then sends items, adjustments, text and subtotals while tracking the amount still expected,
 * sends the customer fiscal code after all lines, pays non-cash before cash, settles a small
 * remainder reported by the register, and closes. A device refusal becomes a coded error, and an
 * open receipt is then cancelled. A lost link after something was sent is reported as unconfirmed.
 * Reports send their command and then poll until the register answers without an error.
 */
package ro.velrelor.app.fiscal;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import ro.velrelor.app.fiscal.FiscalModel.Line;
import ro.velrelor.app.fiscal.FiscalModel.Payment;
import ro.velrelor.app.fiscal.FiscalModel.Result;
import ro.velrelor.app.fiscal.FiscalModel.Text;

/**
 * Casa de marcat Custom, comenzi ASCII prin CustomEcrProtocol.
 *
 * Sumele se trimit pe 9 cifre cu doua zecimale implicite (valoarea x100),
 * iar cantitatea pe 9 cifre cu cinci zecimale implicite.
 *
 * Platile fara numerar se trimit primele, numerarul la urma. Daca bonul s-a
 * deschis si o comanda e refuzata, bonul se anuleaza de pe casa.
 *
 * Rapoartele (reportX/reportZ): comanda 2003/2002, apoi poll pe 1513 pana
 * cand casa raspunde fara eroare.
 */
public final class CustomFiscal implements FiscalDevice {

    /** Codul de plata al casei pentru tipurile 1..9; in rest "3". */
    private static final String[] PAY_CODES = {"3", "1", "7", "4", "5", "6", "8", "8", "9"};

    /**
     * Cancel command shared by abortOpenReceipt and cancel(). Both send it as-is and follow a
     * successful send with 3013.
     */
    static final String CANCEL = "3001811anulare bon000000000";

    /** Timpul de raspuns pentru comanda de raport. */
    static int REPORT_MS = 180000;
    /** Timpul de raspuns pentru o comanda obisnuita. */
    static int STEP_MS = 15000;
    /** Numarul maxim de interogari dupa raport. */
    static int REPORT_POLLS = 100;
    /**
     * Pause between report polls. With the defaults, report sleeps at least 100 × 1000 ms before
     * it stops polling and returns the command's result anyway.
     */
    static int REPORT_POLL_MS = 1000;

    /**
     * Largest amount that fits nine digits with two implied decimals, so 9999999.99 is sent as
     * 999999999.
     */
    private static final BigDecimal MAX9 = new BigDecimal("9999999.99");
    /**
     * Same limit for quantities with five implied decimals, so 9999.99999 is sent as 999999999.
     */
    private static final BigDecimal MAX_QTY = new BigDecimal("9999.99999");
    /**
     * Fallback for restFrom when position 53 holds no sign. It matches a sign, nine digits of
     * rest, four more digits and an optional 0 or 1 at the very end of the reply.
     */
    private static final Pattern TAIL_REST =
            Pattern.compile("([+-])(\\d{9})\\d{4}[01]?$");

    /**
     * The fields are public and mutable and are read at each use, so a change applies to the next
     * command built.
     */
    public static final class Settings {
        /** Lungimea maxima a numelui produsului pe bon. */
        public int nameMax = 28;
        /** Lungimea maxima a unei linii de text. */
        public int textMax = 32;
        /** Diferenta dintre total si plati de la care bonul nu se mai inchide. */
        public BigDecimal tolerance = new BigDecimal("0.05");
    }

    /**
     * Thrown only inside receipt to jump to the SG-1010 failure, after which an opened receipt is
     * cancelled.
     */
    private static final class ToleranceExceeded extends Exception {}

    private final CustomEcrProtocol protocol;
    private final Settings settings;

    public CustomFiscal(CustomEcrProtocol protocol, Settings settings) {
        this.protocol = protocol;
        this.settings = settings;
    }

    public CustomEcrProtocol protocol() {
        return protocol;
    }

    @Override
    public String brand() {
        return "Custom";
    }

    @Override
    public boolean isOpen() {
        // Reports the state of the link only; nothing is sent to the register.
        return protocol.link().isOpen();
    }

    @Override
    public void close() {
        protocol.close();
    }

    /** Seria + modelul, daca il putem citi. */
    @Override
    public DeviceInfo info() throws IOException, CustomEcrProtocol.DeviceError {
        // When the raw 1008 reply starts with two digits then 01008 and is longer than 17
        // characters, the serial is "CP" plus characters 7 to 16 trimmed. For example, " A1234567
        // " gives "CPA1234567". Otherwise the parsed data is used.
        CustomEcrProtocol.Reply r = protocol.command("1008", 10000);
        DeviceInfo info = new DeviceInfo();
        info.serial = (r.raw.length() > 17 && r.raw.matches("\\d\\d01008.*"))
                ? "CP" + r.raw.substring(7, 17).trim() : r.data.trim();
        // A refusal of 1008 itself propagates to the caller as DeviceError, while an empty serial
        // is turned into an IOException.
        if (info.serial.isEmpty()) throw new IOException("Casa Custom nu a trimis seria.");
        try { // modelul e optional; daca casa il refuza, ramanem doar cu seria
            String b = protocol.command("1013", 10000).data.trim();
            // The model is the text before the first space of the 1013 reply, or the whole reply
            // when there is no space.
            int sp = b.indexOf(' ');
            info.model = sp > 0 ? b.substring(0, sp) : b;
        } catch (CustomEcrProtocol.DeviceError ignored) {}
        return info;
    }

    @Override
    public Result receipt(List<Line> lines, List<Payment> payments) {
        Result result = new Result();
        // Running amount the register should still want. It grows by each item total, including
        // its following adjustment, and shrinks by each payment sent.
        BigDecimal expected = BigDecimal.ZERO;
        // One-based position reported on failure: receipt lines are 1..n, payments follow them,
        // and 0 means no specific line.
        int errorLine = 0;
        String errorSource = "";
        // Set once an item or text line has been accepted. It decides between cancelling the
        // receipt and reporting that nothing was sent.
        boolean opened = false;

        // Checks every line before any command goes out. An oversized value therefore fails with
        // nothing printed, instead of digits9 throwing IllegalArgumentException halfway through,
        // which no catch below handles.
        for (int k = 0; k < lines.size(); k++) {
            Line line = lines.get(k);
            boolean adjust = line.is("DiscountProc") || line.is("DiscountVal")
                    || line.is("MajProc") || line.is("MajVal");
            if ((line.isItem() || adjust)
                    && (line.price.abs().compareTo(MAX9) > 0
                        || (line.isItem() && line.quantity.abs().compareTo(MAX_QTY) > 0))) {
                fail(result, "BAD_VALUE", "Pretul sau cantitatea nu incap in campurile casei Custom. Nu s-a trimis nimic la casa.", k + 1, line.source);
                return result;
            }
        }

        try {
            // A NotConnected thrown here leaves opened false, so the result says nothing was sent.
            protocol.probe();
            String fiscalCode = "";
            int fiscalCodeLine = 0;
            String fiscalCodeSource = "";
            for (int i = 0; i < lines.size(); i++) {
                errorLine = i + 1;
                Line line = lines.get(i);
                errorSource = line.source;
                if (line.isItem()) {
                    protocol.command(sale(line, settings.nameMax), STEP_MS);
                    opened = true;
                    // lineTotal already applies an adjustment on the next line. For example, 2 ×
                    // 10.00 followed by DiscountProc 10 adds 18.00, so the adjustment branch only
                    // sends its command and leaves expected unchanged.
                    expected = expected.add(lineTotal(lines, i));
                } else if (line.is("DiscountProc") || line.is("DiscountVal")
                        || line.is("MajProc") || line.is("MajVal")) {
                    protocol.command(discount(line), STEP_MS);
                } else if (line.is("Text")) {
                    // LF lines send nothing and do not open the receipt.
                    if ("LF".equals(line.text)) continue;
                    String body = FiscalModel.clip(CustomEcrProtocol.ascii(line.text), settings.textMax);
                    // The body is clipped to textMax and prefixed with style 1 and a two-digit
                    // length, so "HELLO" becomes "3002105HELLO".
                    protocol.command("3002" + "1" + len2(body) + body, STEP_MS);
                    opened = true;
                } else if (line.is("Subtotal")) {
                    protocol.command("3003", STEP_MS);
                    if (i + 1 < lines.size()) {
                        // An adjustment right after a subtotal applies to the whole running total.
                        // For example, 50.00 followed by DiscountVal 5 gives 45.00.
                        expected = adjusted(expected, lines.get(i + 1));
                    }
                } else if (line.is("FiscalCode")) {
                    // codul fiscal al clientului se trimite (3010B) dupa toate liniile
                    String code = line.text.trim();
                    if (!code.isEmpty()) {
                        // Spaces are removed, the code is uppercased and clipped to 99 characters
                        // so len2 stays two digits. If several FiscalCode lines are given, the
                        // last non-empty one wins.
                        fiscalCode = FiscalModel.clip(CustomEcrProtocol.ascii(line.text)
                                .replace(" ", "").toUpperCase(Locale.ROOT), 99);
                        fiscalCodeLine = i + 1;
                        fiscalCodeSource = line.source;
                    }
                }
            }
            if (!fiscalCode.isEmpty()) {
                // A refusal of 3010B is reported against the fiscal code line, not the last
                // receipt line.
                errorLine = fiscalCodeLine;
                errorSource = fiscalCodeSource;
                protocol.command("3010B" + len2(fiscalCode) + fiscalCode, STEP_MS);
            }

            // Intai platile fara numerar, apoi numerarul. O plata fara numerar
            // peste restul de plata se accepta doar sub toleranta si se reduce.
            String lastCode = "3";
            // Pass 0 sends non-cash payments and pass 1 sends cash (type 1), keeping each group in
            // list order.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < payments.size(); i++) {
                    Payment payment = payments.get(i);
                    boolean cash = payment.type == 1;
                    if (cash ? pass == 0 : pass == 1) {
                        continue;
                    }
                    errorLine = lines.size() + i + 1;
                    errorSource = payment.source;
                    // Types outside 1..PAY_CODES.length fall back to code "3".
                    String code = (payment.type >= 1 && payment.type <= PAY_CODES.length)
                            ? PAY_CODES[payment.type - 1] : "3";

                    // A zero amount means pay whatever is still expected.
                    BigDecimal toPay = payment.amount.signum() == 0 ? expected : payment.amount;
                    // A non-cash payment above the remainder is cut down to it when the excess is
                    // below tolerance. With 10.00 due and a 0.05 tolerance, 10.03 sends 10.00 but
                    // 10.05 fails. Cash is sent as given.
                    if (!cash && toPay.compareTo(expected) > 0) {
                        if (toPay.subtract(expected).compareTo(settings.tolerance) >= 0) {
                            throw new ToleranceExceeded();
                        }
                        toPay = expected;
                    }
                    // Skips payments that would send zero or less, such as a zero-amount payment
                    // once nothing is left to pay.
                    if (toPay.signum() <= 0) continue;

                    pay(code, toPay);
                    // The result is clamped at zero, so a cash overpayment leaves nothing expected
                    // instead of a negative remainder.
                    expected = expected.subtract(toPay).max(BigDecimal.ZERO);
                    lastCode = code;
                }
            }
            // Failures in the closing steps refer to no particular line.
            errorLine = 0;
            errorSource = "";

            // restul raportat de casa se plateste cu ultimul cod folosit, daca e sub toleranta
            if (!payments.isEmpty()) {
                // The register's own remainder replaces the computed one. restFrom returns null
                // for an unreadable reply, and then the computed value stays.
                BigDecimal rest = restFrom(protocol.command("1003", STEP_MS).raw);
                if (rest != null) {
                    expected = rest;
                }
                // A remainder such as 0.02 is paid with the last code used. With a 0.05 tolerance,
                // 0.05 or more fails with SG-1010.
                if (expected.signum() > 0) {
                    if (expected.compareTo(settings.tolerance) >= 0) {
                        throw new ToleranceExceeded();
                    }
                    pay(lastCode, expected);
                }
            }

            // Once 3011 is accepted, failures while reading the receipt number are swallowed and
            // the receipt still counts as printed.
            protocol.command("3011", STEP_MS);
            String zNumber = "";
            try { // numarul bonului; daca nu-l putem citi, ramane gol
                protocol.command("3013", STEP_MS);
                String state = protocol.command("1017", STEP_MS).raw;
                if (state.length() > 21) {
                    // The receipt number is characters 17 to 20 of the 1017 reply, read only when
                    // the reply is longer than 21 characters.
                    zNumber = state.substring(17, 21).trim();
                }
            } catch (CustomEcrProtocol.DeviceError | IOException ignored) {}
            result.ok = true;
            result.info = zNumber;
            return result;
        } catch (CustomEcrProtocol.DeviceError error) {
            // Execution falls through to the cancel at the end when the receipt was opened.
            fail(result, error.code, message(error.code), errorLine, errorSource);
        } catch (ToleranceExceeded ex) {
            fail(result, "SG-1010", "Diferenta dintre total si plati depaseste limita pentru inchiderea fortata a bonului.", errorLine, errorSource);
        } catch (CustomEcrProtocol.NotConnected err) {
            if (!opened) {
                fail(result, "NOT_CONNECTED", err.getMessage() + " Nu s-a trimis nimic la casa.",
                        0, "");
                return result;
            }
            // The link dropped after something was sent, so the outcome is unknown. No cancel is
            // attempted, and the result is marked unconfirmed.
            unknown(result);
            return result;
        } catch (IOException unknownOutcome) {
            unknown(result);
            return result;
        }
        // Reached only after a DeviceError or ToleranceExceeded.
        if (opened) abortOpenReceipt(result);
        return result;
    }

    private void pay(String code, BigDecimal amount) throws IOException, CustomEcrProtocol.DeviceError {
        // Every payment is preceded by a 3003 subtotal. Code "1" and 12.50 produce
        // "3007010100000001250".
        protocol.command("3003", STEP_MS);
        protocol.command("3007" + "0" + code + "0" + "1" + "00" + amount9(amount), STEP_MS);
    }

    /** 3302: vanzare, cu descrierea pe minim 5 caractere. */
    static String sale(Line line, int nameMax) {
        // The name is clipped to at least 5 characters and padded with '_' up to 5, so "AB"
        // becomes "AB___".
        StringBuilder text = new StringBuilder(
                FiscalModel.clip(CustomEcrProtocol.ascii(line.text), Math.max(5, nameMax)));
        while (text.length() < 5) text.append('_');
        String nameArea = text.toString();
        String unit = FiscalModel.clip(CustomEcrProtocol.ascii(line.unit), 5);
        if (unit.isEmpty()) unit = "BUC";
        // Void and Return lines use flag 4 instead of 1, because the price and quantity are always
        // sent unsigned by digits9.
        boolean neg = line.is("Void") || line.is("Return");
        // The department is clamped to 1..999 and the VAT index to 1..99, so department 0 is sent
        // as "001". A quantity of 1.5 goes out as "000150000".
        return "3302"
                + (neg ? "4" : "1")
                + String.format(Locale.ROOT, "%03d", Math.max(1, Math.min(999, line.department)))
                + amount9(line.price)
                + String.format(Locale.ROOT, "%02d", Math.max(1, Math.min(99, line.vat)))
                + len2(nameArea)
                + nameArea
                + len2(unit)
                + unit
                + digits9(line.quantity, 5);
    }

    /** 3101: discount sau majorare, pe valoare sau procent. */
    static String discount(Line line) {
        String type;
        String text;
        // The value comes from price. For percent types, 10 is sent as "000001000". The final else
        // also covers any line that is not one of the three named types.
        if (line.is("MajVal"))      { type = "2"; text = "MAJORARE"; }
        else if (line.is("DiscountVal")) { type = "3"; text = "DISCOUNT"; }
        else if (line.is("MajProc"))  { type = "B"; text = "MAJORARE"; }
        else                           { type = "C"; text = "DISCOUNT"; }
        return "3101" + type + "01" + len2(text) + text + amount9(line.price);
    }

    /** Totalul liniei, cu ajustarea de pe linia urmatoare. */
    static BigDecimal lineTotal(List<Line> lines, int i) {
        Line line = lines.get(i);
        // The total is rounded to cents HALF_UP, so 3 × 0.333 gives 1.00.
        BigDecimal total = line.price.multiply(line.quantity).setScale(2, RoundingMode.HALF_UP);
        // Void and Return totals are negated so they reduce expected.
        if (line.is("Void") || line.is("Return")) total = total.negate();
        if (i + 1 < lines.size()) total = adjusted(total, lines.get(i + 1));
        return total;
    }

    /**
     * A percent is taken of the current total and rounded to cents: 18.00 with MajProc 5 gives
     * 0.90, so 18.90. A line that is not an adjustment leaves the total unchanged.
     */
    static BigDecimal adjusted(BigDecimal total, Line adj) {
        BigDecimal value = adj.price;
        if (adj.is("DiscountProc") || adj.is("MajProc")) {
            value = total.multiply(value).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
        }
        if (adj.is("DiscountProc") || adj.is("DiscountVal")) return total.subtract(value);
        if (adj.is("MajProc") || adj.is("MajVal")) return total.add(value);
        return total;
    }

    /**
     * Restul de plata din raspunsul la 1003: semnul si 9 cifre cu doua
     * zecimale implicite, la pozitia 53 sau la coada raspunsului.
     * Semnul "-" inseamna ca nu mai e nimic de plata.
     */
    static BigDecimal restFrom(String raw) {
        // Reads a fixed position: a sign at 53 and nine digits at 54 to 62. "+000001234" gives
        // 12.34, and a "-" gives zero.
        if (raw.length() >= 63 && (raw.charAt(53) == '+' || raw.charAt(53) == '-')
                && raw.substring(54, 63).matches("\\d{9}")) {
            String sign = raw.substring(53, 54);
            String digits = raw.substring(54, 63);
            BigDecimal rest = new BigDecimal(digits).movePointLeft(2);
            return "-".equals(sign) ? BigDecimal.ZERO : rest;
        }
        Matcher m = TAIL_REST.matcher(raw);
        // find with the $ anchor only matches at the end of the reply.
        if (!m.find()){
            // null tells receipt to keep its own computed remainder.
            return null;
        }
        String sign = m.group(1);
        BigDecimal rest = new BigDecimal(m.group(2)).movePointLeft(2);
        return "-".equals(sign) ? BigDecimal.ZERO : rest;
    }

    static String amount9(BigDecimal value) {
        return digits9(value, 2);
    }

    private static String digits9(BigDecimal value, int scale) {
        // The sign is dropped and the value rounded HALF_UP, so 12.345 at scale 2 becomes 1235,
        // then "000001235". More than nine digits throws.
        String digits = value.abs().setScale(scale, RoundingMode.HALF_UP).unscaledValue().toString();
        if (digits.length() > 9) throw new IllegalArgumentException("Valoare prea mare pentru casa Custom.");
        StringBuilder result = new StringBuilder();
        for (int i = digits.length(); i < 9; i++) result.append('0');
        return result.append(digits).toString();
    }

    private static String len2(String text) {
        // A text longer than 99 characters would give three digits, which is why callers clip
        // first.
        return String.format(Locale.ROOT, "%02d", text.length());
    }

    private void abortOpenReceipt(Result result) {
        // This message is kept if the cancel itself fails for any reason.
        String extra = " Bonul a ramas deschis pe casa: anuleaza-l de pe aparat.";
        try {
            protocol.command(CANCEL, STEP_MS);
            try {
                // After a successful cancel, a refusal of 3013 is ignored and the receipt still
                // counts as cancelled.
                protocol.command("3013", STEP_MS);
            } catch (CustomEcrProtocol.DeviceError ignored) {}
            extra = " Bonul ramas deschis pe casa a fost anulat.";
        } catch (Exception ignored) {}
        // Appended to the failure message that fail already set.
        result.info = (result.info + extra).trim();
    }

    /**
     * errorLine and errorLineSource are left untouched, so they keep their defaults.
     */
    private static void unknown(Result result) {
        result.ok = false;
        result.unconfirmed = true;
        result.errorCode = "TIMEOUT";
        result.info = "Legatura cu casa s-a intrerupt in timpul bonului. Verifica pe casa daca bonul a iesit inainte sa-l repeti.";
    }

    private static void fail(Result result, String code, String message, int line, String source) {
        result.ok = false;
        result.errorCode = code;
        result.info = message;
        result.errorLine = line;
        result.errorLineSource = source == null ? "" : source;
    }

    static String message(String code) {
        // NAK is checked before the null handling. The other codes match by prefix in order, and
        // the code is appended in parentheses, for example "... (ERR64)".
        if ("NAK".equals(code)) return "Casa a respins comanda (NAK). Nu s-a facut nimic.";
        if (code == null) code = "";
        String text;
        if (code.startsWith("ERR058")) text = "Operatiunea nu poate fi efectuata acum pe casa.";
        else if (code.startsWith("ERR16")) text = "S-a terminat hartia. Pune o rola noua.";
        else if (code.startsWith("ERR28")) text = "Cotele de TVA nu sunt setate pe casa.";
        else if (code.startsWith("ERR30")) text = "Jurnalul electronic este plin. Cheama service-ul.";
        else if (code.startsWith("ERR31")) text = "Jurnalul electronic este aproape plin.";
        else if (code.startsWith("ERR50")) text = "Memoria fiscala nu este gasita sau este alterata. Cheama service-ul.";
        else if (code.startsWith("ERR51")) text = "Memoria fiscala este plina. Cheama service-ul.";
        else if (code.startsWith("ERR56")) text = "Afisajul clientului nu este conectat.";
        else if (code.startsWith("ERR64")) text = "Capacul imprimantei casei este deschis.";
        else if (code.startsWith("ERR67")) text = "Eroare la mecanismul de tiparire al casei.";
        else if (code.startsWith("ERR70")) text = "Au trecut 24 de ore de la deschiderea zilei fiscale: emite raportul Z.";
        else text = "Casa de marcat a refuzat operatia.";
        return text + " (" + code + ")";
    }

    @Override
    public Result nonFiscal(List<Text> lines) {
        Result result = new Result();
        int errorLine = 0;
        boolean opened = false;
        try {
            protocol.probe();
            protocol.command("4001" + "1", STEP_MS);
            // Set only after 4001 is accepted, so a refusal of 4001 itself sends no closing 4004.
            opened = true;
            for (int i = 0; i < lines.size(); i++) {
                errorLine = i + 1;
                Text line = lines.get(i);
                String body = FiscalModel.clip(CustomEcrProtocol.ascii(line.text), settings.textMax);
                // The style digit prefers big (4) over bold (2) over normal (1).
                protocol.command("4003" + (line.big() ? "4" : line.bold() ? "2" : "1") + len2(body) + body, STEP_MS);
            }
            errorLine = 0;
            protocol.command("4004", STEP_MS);
            result.ok = true;
            result.info = "";
            return result;
        } catch (CustomEcrProtocol.DeviceError error) {
            // Non-fiscal failures carry only the line number, never a source.
            fail(result, error.code, message(error.code), errorLine, "");
        } catch (CustomEcrProtocol.NotConnected err) {
            if (!opened) {
                fail(result, "NOT_CONNECTED", err.getMessage() + " Nu s-a trimis nimic la casa.",
                        0, "");
                return result;
            }
            unknownNonFiscal(result);
            return result;
        } catch (IOException unknownOutcome) {
            unknownNonFiscal(result);
            return result;
        }
        // After a refusal, the open block is closed with 4004 and any error is ignored.
        if (opened) try { protocol.command("4004", STEP_MS); } catch (Exception ignored) {}
        return result;
    }

    private static void unknownNonFiscal(Result result) {
        result.ok = false;
        result.unconfirmed = true;
        result.errorCode = "TIMEOUT";
        result.info = "Legatura cu casa s-a intrerupt in timpul bonului nefiscal. Verifica pe casa daca a iesit.";
    }

    @Override
    public Result reportX() {
        return report("2003");
    }

    @Override
    public Result reportZ() {
        return report("2002");
    }

    private Result report(String command) {
        // The report command gets REPORT_MS to answer, and each poll gets STEP_MS.
        Result result = simple(command, REPORT_MS);
        if (result.ok) {
            for (int i = 0; i < REPORT_POLLS; i++) {
                try {
                    // The first accepted 1513 ends polling. A DeviceError means the register is
                    // still busy. A link error, or running out of polls, returns the report result
                    // unchanged.
                    protocol.command("1513", STEP_MS);
                    return result; // casa a terminat raportul
                } catch (CustomEcrProtocol.DeviceError stillBusy) {
                    sleep(REPORT_POLL_MS);
                } catch (IOException unknownState) {
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    public Result cashIn(BigDecimal amount) {
        // D and P select cash in and cash out. amount9 drops any sign, and a value over nine
        // digits throws IllegalArgumentException, which simple does not catch.
        return simple("7106" + "D" + amount9(amount), STEP_MS);
    }

    @Override
    public Result cashOut(BigDecimal amount) {
        return simple("7106" + "P" + amount9(amount), STEP_MS);
    }

    @Override
    public Result cancel() {
        // Any open non-fiscal block is closed first, ignoring errors. 3013 follows only a
        // successful cancel.
        try { protocol.command("4004", STEP_MS); } catch (CustomEcrProtocol.DeviceError | IOException ignored) {}
        Result result = simple(CANCEL, STEP_MS);
        if (result.ok) {
            try { protocol.command("3013", STEP_MS); } catch (CustomEcrProtocol.DeviceError | IOException ignored) {}
        }
        return result;
    }

    /**
     * Maps the single command's outcome: success, a coded refusal with its message, not connected,
     * or an unconfirmed timeout.
     */
    private Result simple(String command, int askTimeout) {
        try {
            protocol.command(command, askTimeout);
            return Result.success("");
        } catch (CustomEcrProtocol.DeviceError e) {
            return Result.error(e.code, message(e.code));
        } catch (CustomEcrProtocol.NotConnected err) {
            return Result.error("NOT_CONNECTED",
                    err.getMessage() + " Nu s-a trimis nimic la casa.");
        } catch (IOException e) {
            Result result = Result.error("TIMEOUT",
                    "Legatura cu casa s-a intrerupt. Verifica pe casa daca operatia s-a facut inainte sa o repeti.");
            result.unconfirmed = true;
            return result;
        }
    }

    private static void sleep(int millis) {
        // Non-positive waits return at once. An interrupt is restored on the thread, but report
        // keeps polling.
        if (millis <= 0) return;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
