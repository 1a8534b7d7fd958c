/*
 * Drives a Tremol fiscal printer: POS receipt lines, payments, free texts, reports and cash
 * movements become device command bytes, and every outcome becomes a Result. receipt and nonFiscal
 * open a document with operator and password, send one command per line, then close it. If a later
 * step fails, they try to close or cancel what the device left open. Three outcomes are kept
 * apart: a device error, a lost link before anything was sent, and an interrupted exchange. The
 * last is marked unconfirmed so the caller checks the device before repeating.
 */
package ro.velrelor.app.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ro.velrelor.app.fiscal.FiscalModel.Line;
import ro.velrelor.app.fiscal.FiscalModel.Payment;
import ro.velrelor.app.fiscal.FiscalModel.Result;
import ro.velrelor.app.fiscal.FiscalModel.Text;

/**
 * {@link FiscalDevice} driver for Tremol fiscal printers: receipts, non-fiscal
 * texts, X/Z reports and cash in/out, sent through {@link TremolProtocol}.
 */
public final class TremolFiscal implements FiscalDevice {
    // Timeout for the X and Z reports.
    static int REPORT_MS = 180_000;
    // Timeout for every other device command.
    static int STEP_MS = 15_000;

    // Device payment codes, indexed by the POS payment type (1-based).
    private static final char[] PAY_TYPES = {'0', '1', '6', '4', '3', '5', '7', '2', '8', '9'};

    /**
     * Every command goes through this one protocol object. Settings are read each time a command
     * is built, so later changes to operator, password or tolerance apply. lanPassword and
     * legacyPing are handed over only in the constructor.
     */
    private final TremolProtocol protocol;
    private final Settings settings;

    public TremolFiscal(TremolProtocol protocol, Settings settings) {
        this.protocol = protocol;
        this.settings = settings;
        protocol.configure(settings.lanPassword, settings.legacyPing);
    }

    public TremolProtocol protocol() {
        return protocol;
    }

    @Override
    public String brand() {
        return "Tremol";
    }

    @Override
    public boolean isOpen() {
        // Reports only the link state and sends nothing to the device.
        return protocol.link().isOpen();
    }

    @Override
    public void close() {
        protocol.close();
    }

    @Override
    public DeviceInfo info() throws IOException, TremolProtocol.DeviceError {
        // Serial (command 0x60); status precedes the ';'-separated fields,
        // SerialNumber is the first of them.
        byte[] data = protocol.command(new byte[]{0x60}, 10_000);
        // Byte 0 is the status and is skipped. ISO-8859-1 keeps one char per byte, and a one-byte
        // reply gives an empty string.
        String raw = new String(data, 1, Math.max(0, data.length - 1), StandardCharsets.ISO_8859_1);
        // Leading and trailing separators and spaces are cut before splitting, so a reply like "
        // ;AB12;x" yields AB12.
        String serial = raw.replaceAll("^[; ]+|[; ]+$", "").split(";", -1)[0].trim();
        if (serial.isEmpty()) throw new IOException("Casa Tremol nu a trimis seria.");
        DeviceInfo i = new DeviceInfo();
        i.serial = serial;
        return i;
    }

    /**
     * All lines are checked for unsupported cases first. Then a fiscal receipt is opened, each
     * sale and printable text is sent, non-cash and then cash is paid, a small rest is settled and
     * the receipt is closed. printed holds the amount still due: each item's discounted total adds
     * to it and each payment sent takes it down.
     */
    @Override
    public Result receipt(List<Line> lines, List<Payment> payments) {
        Result r = new Result();
        // Fail-fast for what this driver does not yet implement
        // (CUI buyer, void/return, subtotal discount): business outcome,
        // not protocol issue — nothing was sent, so not "unconfirmed".
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            String unsupported = null;
            // A CUI line counts only when it has text, and a Subtotal only when a discount or
            // surcharge line follows it. The first match ends the check with its 1-based line
            // number.
            if (line.is("FiscalCode") && !line.text.trim().isEmpty()) {
                unsupported = "Bonul cu CIF nu se poate tipari inca pe casa Tremol "
                        + "de pe tableta. Tipareste-l fara CIF sau de pe calculator.";
            } else if (line.is("Void") || line.is("Return")) {
                unsupported = "Stornarea sau returul pe bon nu se poate face inca pe casa Tremol "
                        + "de pe tableta.";
            } else if (line.is("Subtotal") && !"0".equals(discountType(lines, i))) {
                unsupported = "Reducerea pe subtotal nu se poate face inca pe casa Tremol "
                        + "de pe tableta (pune reducerea pe produs).";
            }
            if (unsupported != null) {
                fail(r, "UNSUPPORTED", unsupported + " Nu s-a trimis nimic la casa.", i + 1, line.source);
                return r;
            }
        }
        boolean open = false;
        TremolProtocol.DeviceError deviceErr = null;
        int errLine = 0;
        String errSource = "";
        try {
            // probe runs before the open. A NotConnected from it or from the open therefore
            // reaches the nothing-sent branch, because open is still false.
            protocol.probe();
            // Open the fiscal receipt (command 0) with operator and password.
            protocol.command(bytes("0" + nonEmpty(settings.operator, "1") + ";"
                    + pad(password(), 4) + ";0;0;0;"), STEP_MS);
            // From here on a failure leaves a receipt open on the device, and the code after the
            // catch blocks tries to cancel it.
            open = true;
            BigDecimal printed = BigDecimal.ZERO;
            for (int i = 0; i < lines.size(); i++) {
                Line line = lines.get(i);
                // errLine and errSource name the line being sent, so a device error points at it.
                errLine = i + 1;
                errSource = line.source;
                if (line.isItem()) {
                    protocol.command(sale(lines, i), STEP_MS);
                    // The discount or surcharge from the next line is included, since sale sends
                    // it inside the same command.
                    printed = printed.add(lineTotal(lines, i));
                } else if (line.is("Text") && !"LF".equals(line.text)) {
                    // LF text lines are skipped. Other texts are made ASCII and clipped to 42
                    // characters.
                    protocol.command(bytes("7" + FiscalModel.clip(TremolProtocol.ascii(line.text), 42)), STEP_MS);
                }
            }
            // Non-cash payments first, cash last; an amount of zero pays what is left.
            char lastType = '0';
            // The test below reads (pass == 0) == cash: pass 0 skips cash, pass 1 skips everything
            // else.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < payments.size(); i++) {
                    Payment p = payments.get(i);
                    boolean cash = p.type == 1;
                    if (pass == 0 == cash)
                        continue; // 0 = cards, 1 = cash
                    errLine = lines.size() + i + 1;
                    errSource = p.source;
                    // Types outside 1..PAY_TYPES.length fall back to '0'.
                    char t = p.type >= 1 && p.type <= PAY_TYPES.length ? PAY_TYPES[p.type - 1] : '0';
                    // Zero means the rest. With 50.00 due and a 30.00 card already sent, a cash
                    // payment of 0 sends 20.00.
                    BigDecimal amount = p.amount.signum() == 0 ? printed : p.amount;
                    if (amount.compareTo(printed) > 0) {
                        // Cash above what is left is cut down to it; any other payment
                        // type may exceed it only by less than the tolerance.
                        if (!cash && amount.subtract(printed).compareTo(settings.tolerance) >= 0) {
                            throw new ToleranceExceeded();
                        }
                        amount = printed;
                    }
                    // Payments that arrive after the total is covered come down to zero and are
                    // not sent.
                    if (amount.signum() <= 0)
                        continue;
                    protocol.command(payment(t, amount), STEP_MS);
                    printed = printed.subtract(amount);
                    // Kept for the rest payment after the loop; it stays '0' if no payment was
                    // sent.
                    lastType = t;
                }
            }
            // Reset so a failure after the payments is not tied to a payment line.
            errLine = 0;
            errSource = "";
            // Skipped when payments is empty. A rest of 0.03 under tolerance 0.05 is paid with
            // lastType; 0.05 or more throws.
            if (!payments.isEmpty() && printed.signum() > 0) {
                // A rest below the tolerance is paid with the last payment type used.
                if (printed.compareTo(settings.tolerance) < 0) {
                    protocol.command(payment(lastType, printed), STEP_MS);
                } else {
                    throw new ToleranceExceeded();
                }
            }
            protocol.command(new byte[]{'8'}, STEP_MS); // close the receipt
            r.ok = true;
            r.info = "";
            return r;
        } catch (TremolProtocol.DeviceError e) {
            // Stored instead of handled here, so the shared cleanup after the catch blocks runs
            // for it too.
            deviceErr = e;
        } catch (TremolProtocol.NotConnected e) {
            if (!open) {
                fail(r, "NOT_CONNECTED", e.getMessage() + " Nu s-a trimis nimic la casa.", 0, "");
                return r;
            }
            // After the open, a lost link leaves the printing outcome unknown. The result is
            // unconfirmed and no cancel is tried.
            unknown(r);
            return r;
        } catch (ToleranceExceeded e) {
            fail(r, "SG-1010",
                    "Diferenta dintre total si plati depaseste limita pentru inchiderea "
                            + "fortata a bonului.",
                    errLine, errSource);
        } catch (IOException e) {
            // Any other I/O failure, even before the open, is reported as unconfirmed and no
            // cancel is sent.
            unknown(r);
            return r;
        }
        if (deviceErr != null)
            fail(r, deviceErr.code, message(deviceErr.code), errLine, errSource);
        // Reached only for device errors and tolerance failures; the cancel outcome is appended to
        // info.
        if (open)
            abortOpenReceipt(r);
        // When the code says a Z report is due, info is replaced by the plain message, so the
        // cancel note is not kept.
        if (needsZ(r.errorCode))
            r.info = message(r.errorCode);
        return r;
    }

    /**
     * Carries the tolerance failure out of the payment code to its catch block. It never leaves
     * receipt.
     */
    private static final class ToleranceExceeded extends Exception {
    }

    /** One sale command for line {@code i} (plus its optional discount line). */
    static byte[] sale(List<Line> lines, int i) {
        // The unit keeps at most 3 characters and becomes BUC when blank. The name keeps 35 minus
        // the unit length, so name`unit fits the 36 padded characters: unit KG leaves 33 for the
        // name.
        Line line = lines.get(i);
        // Sale command:
        //   1 Name`Unit;VatClass;Price*Qty[,Percent|:Value]&<department byte>'
        // Name and unit together are padded to 36 characters; ';' and '`' are
        // replaced inside them.
        String unit = FiscalModel.clip(TremolProtocol.ascii(line.unit).replace(";", ",").replace("`", "'"), 3);
        if (unit.isEmpty())
            unit = "BUC";
        String name = FiscalModel.clip(TremolProtocol.ascii(line.text).replace(";", ",").replace("`", "'"),
                35 - unit.length());
        if (name.isEmpty())
            name = "-";
        StringBuilder cmd = new StringBuilder()
                .append('1').append(pad(name + "`" + unit, 36))
                .append(';').append(vatClass(line.vat))
                .append(';').append(FiscalModel.dec2(line.price))
                .append('*').append(FiscalModel.dec3(line.quantity));
        // A percent goes after ',' and a value after ':', with '-' before it for discounts. A 10
        // percent discount appends ",-" and then dec2 of 10.
        String discType = discountType(lines, i);
        if (!"0".equals(discType)) {
            Line discLine = lines.get(i + 1);
            // Percent discounts >= 100 are sent as 99.99.
            BigDecimal disc = ("1".equals(discType) || "2".equals(discType))
                    && discLine.price.compareTo(new BigDecimal("100")) >= 0
                            ? new BigDecimal("99.99") : discLine.price;
            cmd.append("1".equals(discType) || "2".equals(discType) ? ',' : ':')
                    .append("2".equals(discType) || "4".equals(discType) ? "-" : "")
                    .append(FiscalModel.dec2(disc));
        }
        cmd.append('&');
        // The department goes as one byte: clamped to 1..127, offset by 128.
        byte departament = (byte) (128 + Math.max(1, Math.min(127, line.department)));
        // The department byte is written raw after the converted text rather than passing through
        // bytes().
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] prefix = bytes(cmd.toString());
        out.write(prefix, 0, prefix.length);
        out.write(departament);
        out.write('\'');
        return out.toByteArray();
    }

    /** Payment command {@code 5}: payment code and amount. */
    static byte[] payment(char type, BigDecimal amount) {
        // type is a PAY_TYPES code, or '0' for unknown types; the middle and last fields are
        // constant.
        return bytes("5" + type + ";1;" + FiscalModel.dec2(amount) + ";0");
    }

    /** Line total with its discount or surcharge applied. */
    static BigDecimal lineTotal(List<Line> lines, int i) {
        Line line = lines.get(i);
        // Price times quantity is rounded half up to cents before any discount: 1.99 × 3 gives
        // 5.97.
        BigDecimal total = line.price.multiply(line.quantity).setScale(2, RoundingMode.HALF_UP);
        String type = discountType(lines, i);
        if ("0".equals(type))
            return total;
        BigDecimal d = lines.get(i + 1).price;
        if ("1".equals(type) || "2".equals(type)) {
            if (d.compareTo(new BigDecimal("100")) >= 0)
                d = new BigDecimal("99.99"); // percent is capped at 99.99
            // The percent is taken of the rounded total: 30.00 at 10 gives 3.00. A percent of 150
            // is capped to 99.99 and gives 29.997, rounded to 30.00.
            d = total.multiply(d).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
        }
        // Types 1 and 3 add to the total, and 2 and 4 subtract from it.
        return "1".equals(type) || "3".equals(type) ? total.add(d) : total.subtract(d);
    }

    /** 0 none · 1 % surcharge · 2 % discount · 3 value surcharge · 4 value discount. */
    static String discountType(List<Line> lines, int i) {
        // Only the line right after i is looked at, so the last line never has a discount.
        if (i + 1 >= lines.size())
            return "0";
        Line d = lines.get(i + 1);
        if (d.is("MajProc"))
            return "1";
        if (d.is("DiscountProc"))
            return "2";
        if (d.is("MajVal"))
            return "3";
        if (d.is("DiscountVal"))
            return "4";
        return "0";
    }

    /** VAT class letter: 1..6 map to A..F, anything else is sent as A. */
    static char vatClass(int vat) {
        // vat 3 gives C; 0 or 7 gives A.
        return vat >= 1 && vat <= 6 ? (char) ('A' + vat - 1) : 'A';
    }

    private String password() {
        // A blank or null password falls back to 0, and ';' is removed because it separates
        // command fields. At most 4 characters are kept and callers pad to 4, so 12 is sent as "12
        // ".
        return FiscalModel.clip(TremolProtocol.ascii(nonEmpty(settings.password, "0")).replace(";", ""), 4);
    }

    /** After a failed receipt, try to cancel the receipt left open on the device. */
    private void abortOpenReceipt(Result r) {
        // This default note stays if sending '9' fails in any way, so info tells the user whether
        // to cancel by hand.
        String s = " Bonul a ramas deschis pe casa: anuleaza-l de pe aparat.";
        try {
            protocol.command(new byte[]{'9'}, STEP_MS);
            s = " Bonul ramas deschis pe casa a fost anulat.";
        } catch (Exception ignored) {
        }
        // trim drops the leading space when info was empty.
        r.info = (r.info + s).trim();
    }

    private static void unknown(Result r) {
        r.ok = false;
        r.unconfirmed = true;
        r.errorCode = "TIMEOUT";
        r.info = "Legatura cu casa s-a intrerupt in timpul bonului. "
                + "Verifica pe casa daca bonul a iesit inainte sa-l repeti.";
    }

    private static void fail(Result r, String code, String info, int errorLine, String errSource) {
        r.ok = false;
        r.errorCode = code;
        r.info = info;
        r.errorLine = errorLine;
        // A null source becomes empty, so the result never carries null there.
        r.errorLineSource = errSource == null ? "" : errSource;
    }

    private static String nonEmpty(String value, String fallback) {
        // Returns the trimmed value, so " 2 " gives "2".
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /**
     * Only lengthens; a longer value is returned unchanged.
     */
    private static String pad(String value, int n) {
        StringBuilder sb = new StringBuilder(value);
        while (sb.length() < n) sb.append(' ');
        return sb.toString();
    }

    /** Device bytes for a command text. */
    private static byte[] bytes(String command) {
        return TremolProtocol.bytes(command);
    }

    /**
     * Human message for a Tremol error code: the first character is the device
     * status, the second the command error. {@code NAK} is the driver's own code
     * for a command the device refused twice.
     */
    static String message(String code) {
        // Checked before the length test because NAK has three characters.
        if ("NAK".equals(code)) {
            return "Casa a respins comanda (NAK) de doua ori. Nu s-a facut nimic.";
        }
        String a = "";
        String b = "";
        // Other lengths, such as NOT_CONNECTED, give no part texts and fall to the generic
        // message.
        if (code != null && code.length() == 2) {
            a = switch (code.charAt(0)) {
                case ';' -> "Au trecut 24 de ore de la deschiderea zilei fiscale: emite raportul Z.";
                case '9' -> "Parola operatorului este gresita (Setari POS: operator si parola casei).";
                case '4' -> "Pe casa este deja un bon fiscal deschis. Anuleaza-l sau inchide-l de pe aparat.";
                case '6' -> "Pe casa este deschis un bon nefiscal.";
                case '7' -> "Plata a inceput, dar bonul nu este inchis.";
                case '3' -> "Data sau ora casei nu sunt corecte.";
                case '2' -> "Registrele casei sunt pline.";
                case '1' -> "S-a terminat hartia sau imprimanta casei are o problema.";
                case '<' -> "Capul de tiparire al casei este supraincalzit.";
                case '?' -> "Casa nu poate face operatia acum.";
                case '>' -> "Jurnalul electronic este plin. Cheama service-ul.";
                case '8' -> "Eroare la memoria fiscala. Cheama service-ul.";
                case '5' -> "Bonul are un rest de plata.";
                default -> "";
            };
            b = switch (code.charAt(1)) {
                case '5' -> "Valoarea depaseste limita casei.";
                case '8' -> "Nu este destul numerar in casa.";
                case '6' -> "Suma este zero.";
                case '3' -> "Raportul Z nu este facut.";
                case '4' -> "Comanda trimisa casei are date gresite.";
                case '1' -> "Comanda nu este cunoscuta de casa.";
                case '2' -> "Comanda nu este permisa acum pe casa.";
                default -> "";
            };
        }
        // Code ";3" gives the Z-due text and the Z-not-done text, followed by "(cod ;3)".
        String msg = (a + " " + b).trim();
        if (msg.isEmpty())
            msg = "Casa de marcat a refuzat operatia.";
        return msg + " (cod " + code + ")";
    }

    /** Error codes that mean the Z report is due. */
    static boolean needsZ(String code) {
        // Only two-character codes whose status is ';' count; NOT_CONNECTED or TIMEOUT never do.
        return code != null && code.length() == 2 && code.charAt(0) == ';';
    }

    /**
     * Opens a non-fiscal document with '.', prints each text with '7' and closes with '/'. On a
     * device error after the open it sends '/' again and ignores any failure of that. errLine is
     * the 1-based text index, or 0 during open and close.
     */
    @Override
    public Result nonFiscal(List<Text> lines) {
        Result r = new Result();
        boolean open = false;
        int errLine = 0;
        try {
            protocol.probe();
            protocol.command(bytes("." + nonEmpty(settings.operator, "1") + ";"
                    + pad(password(), 4) + ";0;0"), STEP_MS);
            open = true;
            for (int i = 0; i < lines.size(); i++) {
                errLine = i + 1;
                protocol.command(bytes("7" + freeText(lines.get(i).text)), STEP_MS);
            }
            errLine = 0;
            protocol.command(new byte[]{'/'}, STEP_MS);
            r.ok = true;
            r.info = "";
            return r;
        } catch (TremolProtocol.DeviceError e) {
            fail(r, e.code, message(e.code), errLine, "");
            if (open) {
                try {
                    protocol.command(new byte[]{'/'}, STEP_MS);
                } catch (Exception ignored) {
                }
            }
            return r;
        } catch (TremolProtocol.NotConnected e) {
            if (!open) {
                fail(r, "NOT_CONNECTED", e.getMessage() + " Nu s-a trimis nimic la casa.", 0, "");
                return r;
            }
            unknownNonFiscal(r);
            return r;
        } catch (IOException e) {
            unknownNonFiscal(r);
            return r;
        }
    }

    /** Free-text line for command {@code 7}: trailing spaces removed, ≤42 chars, blank as one space. */
    static String freeText(String value) {
        // Trailing whitespace is cut after ASCII conversion, so "  Total  " becomes "  Total". An
        // empty result becomes one space, so a blank line is still sent.
        String t = TremolProtocol.ascii(value).replaceAll("\\s+$", "");
        if (t.isEmpty())
            t = " ";
        return t.length() > 42 ? t.substring(0, 42) : t;
    }

    private static void unknownNonFiscal(Result r) {
        r.ok = false;
        r.unconfirmed = true;
        r.errorCode = "TIMEOUT";
        r.info = "Legatura cu casa s-a intrerupt in timpul bonului nefiscal. "
                + "Verifica pe casa daca a iesit.";
    }

    @Override
    public Result reportX() {
        // Reports use REPORT_MS instead of STEP_MS.
        return simple(bytes("|X"), REPORT_MS);
    }

    @Override
    public Result reportZ() {
        return simple(bytes("|Z"), REPORT_MS);
    }

    @Override
    public Result cashIn(BigDecimal amount) {
        return cash(amount);
    }

    @Override
    public Result cashOut(BigDecimal amount) {
        // Negated so cash out uses the same command with a negative amount: 12.50 out goes as dec2
        // of -12.50.
        return cash(amount.negate());
    }

    private Result cash(BigDecimal amount) {
        // Sends ';' with the operator, the padded password and the signed amount.
        return simple(bytes(";" + nonEmpty(settings.operator, "1") + ";"
                + pad(password(), 4) + ";" + FiscalModel.dec2(amount)), STEP_MS);
    }

    @Override
    public Result cancel() {
        // Cancel the open receipt: command 57 (0x39).
        return simple(new byte[]{'9'}, STEP_MS);
    }

    /**
     * Runs one command. A device error becomes its message, NotConnected is reported as nothing
     * sent, and any other I/O failure is marked unconfirmed.
     */
    private Result simple(byte[] command, int timeoutMs) {
        try {
            protocol.command(command, timeoutMs);
            return Result.success("");
        } catch (TremolProtocol.DeviceError e) {
            return Result.error(e.code, message(e.code));
        } catch (TremolProtocol.NotConnected e) {
            return Result.error("NOT_CONNECTED", e.getMessage() + " Nu s-a trimis nimic la casa.");
        } catch (IOException e) {
            Result r = Result.error("TIMEOUT",
                    "Legatura cu casa s-a intrerupt. Verifica pe casa daca operatia "
                            + "s-a facut inainte sa o repeti.");
            r.unconfirmed = true;
            return r;
        }
    }

    /** Tremol device settings: operator, password, LAN password and payment tolerance. */
    public static final class Settings {
        public String operator = "1";
        public String password = "0";
        /** Password for the LAN connection, passed to the protocol. */
        public String lanPassword = "";
        /**
         * Bounds both the overpayment allowed on a non-cash payment and the rest that may be paid
         * automatically at close.
         */
        public BigDecimal tolerance = new BigDecimal("0.05");
        /** Use the protocol's older ping. */
        public boolean legacyPing;
    }
}
