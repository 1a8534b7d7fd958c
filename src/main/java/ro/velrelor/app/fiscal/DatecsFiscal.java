/*
 * Drives a Datecs fiscal printer by sending numbered DatecsProtocol commands for fiscal receipts,
 * non-fiscal slips, X/Z reports, cash in/out and cancel, and returns each outcome as a
 * FiscalModel.Result instead of throwing. A fiscal receipt opens with 48, streams its lines as
 * 49/54/51 and reads the device subtotal. It then sends payments with 53, non-cash before cash,
 * and closes with 56. If a device error or tolerance failure happens after the open, it sends 60.
 * Device errors carry the device code and the failing line or payment position, while a link lost
 * mid-operation is flagged unconfirmed. Settings supply operator credentials and the payment
 * tolerance used when a receipt does not balance.
 */
package ro.velrelor.app.fiscal;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

/**
 * Casa Datecs peste {@link DatecsProtocol}: bon fiscal, bon nefiscal,
 * rapoarte X/Z, intrari/iesiri de numerar si anulare.
 */
public final class DatecsFiscal implements FiscalDevice {

    /** Timeout per comanda de bon. */
    static final int RECEIPT_STEP_MS = 30_000;
    /** Timeout de raport. */
    static final int REPORT_MS = 180_000;

    private final DatecsProtocol protocol;
    private final Settings settings;
    /**
     * Reported by brand(); the two-argument constructor sets it to "Datecs".
     */
    private final String brand;

    public DatecsFiscal(DatecsProtocol protocol, Settings settings) {
        this(protocol, settings, "Datecs");
    }

    public DatecsFiscal(DatecsProtocol protocol, Settings settings, String brand) {
        this.protocol = protocol;
        this.settings = settings;
        this.brand = brand;
    }

    /** Protocolul subiacent. */
    public DatecsProtocol protocol() {
        return protocol;
    }

    @Override
    public String brand() {
        return brand;
    }

    @Override
    public boolean isOpen() {
        // Open state comes from the protocol's link, not from any flag kept here.
        return protocol.link().isOpen();
    }

    @Override
    public void close() {
        protocol.close();
    }

    // ---- Informatii imprimanta (comanda 90) --------------------------------

    /** Rezultatul comenzii 90: model, firmware si serie. */
    public static final class Info {
        /**
         * Empty defaults; datecsInfo overwrites all three from the reply.
         */
        public String model = "";
        public String serial = "";
        public String firmware = "";
    }

    @Override
    public DeviceInfo info() throws IOException, DatecsProtocol.DeviceError {
        Info i = datecsInfo();
        DeviceInfo d = new DeviceInfo();
        d.model = i.model;
        d.firmware = i.firmware;
        d.serial = i.serial;
        return d;
    }

    /**
     * Comanda 90 (informatii imprimanta): model, firmware si numar de serie.
     */
    public Info datecsInfo() throws IOException, DatecsProtocol.DeviceError {
        // Command 90 is sent with a single empty data field and a 10 second timeout; reply fields
        // 1, 2 and 7 hold model, firmware and serial.
        DatecsProtocol.Reply r = protocol.command(90, new String[] {""}, 10_000);
        Info i = new Info();
        i.model = r.field(1).trim();
        i.firmware = r.field(2).trim();
        i.serial = r.field(7).trim();
        return i;
    }

    // ---- Bon fiscal (48 / 49 / 51 / 53 / 56) --------------------------------

    /** Diferenta dintre total si plati depaseste toleranta. */
    private static final class ToleranceExceeded extends Exception {}

    /**
     * Emite un bon fiscal: deschidere (48), linii (49 / 54 / 51), plati (53),
     * inchidere (56). La o eroare dupa deschidere, bonul ramas deschis pe casa
     * se anuleaza (60).
     */
    @Override
    public FiscalModel.Result receipt(List<FiscalModel.Line> lines, List<FiscalModel.Payment> payments) {
        FiscalModel.Result res = new FiscalModel.Result();
        // Set once command 48 succeeds; it decides whether a lost link counts as unconfirmed and
        // whether the open receipt gets aborted with 60.
        boolean started = false;
        // One-based position of the item being sent: lines use 1..n, payments use n+1 onward, and
        // 0 means the error is not tied to any line.
        int failIndex = 0;
        String failSource = "";
        try {
            // Probing first means a NotConnected raised here leaves started false, so the result
            // can say nothing reached the device.
            protocol.probe();
            // Codul fiscal: ultima linie „FiscalCode" cu text nevid.
            FiscalModel.Line fiscalCode = null;
            // Keeps the last non-blank FiscalCode line, so with such lines at indexes 0 and 3 the
            // one at 3 is used and failIndex becomes 4, blaming it if 48 fails.
            for (int i = 0; i < lines.size(); i++) {
                FiscalModel.Line l = lines.get(i);
                if (l.is("FiscalCode") && !l.text.trim().isEmpty()) {
                    fiscalCode = l; failIndex = i + 1;
                }
            }

            // Null or blank settings fall back to operator "1", password "0001" and till "1".
            String operator = nonEmpty(settings.operator, "1");
            String password = nonEmpty(settings.password, "0001");
            String till = nonEmpty(settings.till, "1");
            failSource = fiscalCode != null ? fiscalCode.source : "";
            // With a fiscal code, the fourth field is "I" and the code is clipped to 20
            // characters; otherwise both fields are sent empty.
            protocol.command(48, fiscalCode != null
                    ? new String[] {operator, password, till, "I", FiscalModel.clip(fiscalCode.text, 20)}
                    : new String[] {operator, password, till, "", ""}, RECEIPT_STEP_MS);
            started = true;     // de aici bonul exista pe casa

            // linii de articol, text si subtotal
            for (int i = 0; i < lines.size(); i++) {
                FiscalModel.Line l = lines.get(i);
                // Updated before each send so that a device error names the exact line and its
                // source.
                failIndex = i + 1;
                failSource = l.source;
                if (l.isItem()) {
                    String price = FiscalModel.dec2(l.price);
                    // la Void si Return pretul se trimite cu minus
                    if (l.is("Void") || l.is("Return")) price = "-" + price;
                    // Percent signs are removed from the text before clipping to 69 characters, an
                    // empty unit becomes "buc", and the discount fields come from the line that
                    // follows.
                    protocol.command(49, new String[] {
                            FiscalModel.clip(l.text.replace("%", ""), 69),
                            String.valueOf(l.vat), price,
                            FiscalModel.dec3(l.quantity),
                            discountType(lines, i),
                            discountValue(lines, i),
                            String.valueOf(l.department),
                            FiscalModel.clip(l.unit.isEmpty() ? "buc" : l.unit, 6),
                    }, RECEIPT_STEP_MS);
                } else if (l.is("Text")) {
                    // Text lines equal to "LF" are skipped; any other text goes out as 54, clipped
                    // to 42 characters with five "0" fields.
                    if (!"LF".equals(l.text)) {
                        protocol.command(54, new String[] {
                                FiscalModel.clip(l.text, 42), "0", "0", "0", "0", "0",
                        }, RECEIPT_STEP_MS);
                    }
                } else if (l.is("Subtotal")) {
                    // The subtotal takes its discount from the next line, the same way items do.
                    protocol.command(51, new String[] {"1", "1",
                            discountType(lines, i), discountValue(lines, i),
                    }, RECEIPT_STEP_MS);
                }
                // celelalte tipuri de linii nu se trimit
            }

            // plati: totalul de plata se citeste din subtotalul casei
            BigDecimal toPay = BigDecimal.ZERO;
            // Only when there are payments is 51 sent with zero fields to read the device
            // subtotal, whose field 2 becomes toPay; with no payments toPay stays zero and the
            // loops below send nothing.
            if (!payments.isEmpty()) {
                DatecsProtocol.Reply st = protocol.command(51,
                        new String[] {"0", "0", "0", "0.00"}, RECEIPT_STEP_MS);
                toPay = FiscalModel.parse(st.field(2));
            }
            // remaining follows the amount the device reports as still due after each payment,
            // while toPay keeps the original total for the tolerance check.
            BigDecimal remaining = toPay;
            boolean paid = false;
            String tag = "0";
            // intai platile fara numerar, apoi numerarul (tip 1)
            for (int stage = 0; stage < 2; stage++) {
                for (int i = 0; i < payments.size(); i++) {
                    FiscalModel.Payment p = payments.get(i);
                    boolean cash = p.type == 1;
                    // Stage 0 takes non-cash payments and stage 1 takes type 1; for [cash, card]
                    // the card is sent first, then the cash.
                    if ((stage == 0) != cash) {
                        failIndex = lines.size() + i + 1;
                        failSource = p.source;
                        // The device tag is type minus one, so cash (type 1) goes out as "0" and
                        // type 2 as "1"; the last tag used is reused at close.
                        tag = String.valueOf(p.type - 1);
                        // numerarul 0.00 nu se mai trimite dupa ce restul a fost acoperit
                        if (!cash || !paid || remaining.signum() != 0
                                || p.amount.signum() != 0) {
                            DatecsProtocol.Reply pr;
                            try {
                                // A zero amount is sent as an empty field.
                                pr = protocol.command(53, new String[] {
                                        tag, p.amount.signum() == 0 ? "" : FiscalModel.dec2(p.amount),
                                }, RECEIPT_STEP_MS);
                            } catch (DatecsProtocol.DeviceError d) {
                                // Any other device code propagates; for -111017 the payments are
                                // summed and compared with toPay.
                                if (!"-111017".equals(d.code)) throw d;
                                BigDecimal sum = BigDecimal.ZERO;
                                for (FiscalModel.Payment pp : payments) sum = sum.add(pp.amount);
                                // With toPay 100.00 and tolerance 0.05, a payment sum of 100.03
                                // passes and the payment is resent with an empty amount, while
                                // 100.10 raises ToleranceExceeded; a zero toPay never raises.
                                if (sum.subtract(toPay).compareTo(settings.tolerance) >= 0
                                        && toPay.signum() != 0) throw new ToleranceExceeded();
                                // The retry uses the same tag with an empty amount field.
                                pr = protocol.command(53, new String[] {tag, ""}, RECEIPT_STEP_MS);
                            }
                            // R: achitat, D: rest de plata
                            String flag = pr.field(1).trim();
                            // A reply flag other than R or D leaves remaining unchanged; paid
                            // becomes true after any payment is sent.
                            if ("R".equals(flag)) {
                                remaining = BigDecimal.ZERO;
                            } else if ("D".equals(flag)) {
                                remaining = FiscalModel.parse(pr.field(2));
                            }
                            paid = true;
                        }
                    }
                }
            }

            // inchidere; un rest sub toleranta se inchide fortat cu ultima plata
            failIndex = 0;
            failSource = "";
            DatecsProtocol.Reply close;
            try {
                close = protocol.command(56, new String[0], RECEIPT_STEP_MS);
            } catch (DatecsProtocol.DeviceError de) {
                // With remaining 0.03 and tolerance 0.05, the last tag is sent again with an empty
                // amount and 56 is retried; at 0.05 or above the close fails as SG-1010.
                if ("-111018".equals(de.code) && remaining.compareTo(settings.tolerance) < 0) {
                    protocol.command(53, new String[] {tag, ""},
                            RECEIPT_STEP_MS);
                    close = protocol.command(56, new String[0], RECEIPT_STEP_MS);
                } else if ("-111018".equals(de.code)) {
                    throw new ToleranceExceeded();
                } else throw de;
            }
            res.ok = true;
            // Info is reply field 3 and field 2 joined by "#".
            res.info = close.field(3).trim() + "#" + close.field(2).trim();
            return res;
        } catch (ToleranceExceeded e) {
            fail(res, "SG-1010",
                    "Diferenta dintre total si plati depaseste limita pentru inchiderea fortata a bonului.",
                    failIndex, failSource);
        } catch (DatecsProtocol.DeviceError e) {
            // Falls through to the abort below, since started may be true.
            fail(res, e.code, DatecsErrors.message(e.code), failIndex, failSource);
        } catch (DatecsProtocol.NotConnected e) {
            // Legatura era deja cazuta inainte de deschidere: nimic nu s-a trimis la casa.
            if (!started) {
                fail(res, "NOT_CONNECTED", e.getMessage()
                        + " Nu s-a trimis nimic la casa.", 0, "");
            } else {
                unknown(res);
            }
            // The early returns skip the abort step, because there is no link to send 60 over.
            return res;
        } catch (DatecsProtocol.Unconfirmed e) {
            unknown(res);
            return res;
        } catch (IOException e) {
            unknown(res);
            return res;
        }
        // Reached only from the ToleranceExceeded and DeviceError paths.
        if (started) {
            abortOpenReceipt(res);
        }
        // casa cere raport Z inainte de alte operatii
        if (DatecsErrors.needsZ(res.errorCode)) {
            res.info = DatecsErrors.message(DatecsErrors.OVER_24H);
        }
        return res;
    }

    /**
     * Looks only at the next line: for [Item, DiscountProc] at i = 0 it returns "2", and a last
     * line or an ordinary next line gives "0".
     */
    static String discountType(List<FiscalModel.Line> lines, int i) {
        if (i + 1 >= lines.size()) return "0";
        FiscalModel.Line next = lines.get(i + 1);
        if (next.is("MajProc")) return "1";
        if (next.is("DiscountProc")) return "2";
        if (next.is("MajVal")) return "3";
        if (next.is("DiscountVal")) return "4";
        return "0";
    }

    static String discountValue(List<FiscalModel.Line> lines, int i) {
        // Uses dec2 of the next line's price, for example a DiscountVal of 5 after an item;
        // without a discount it returns "0.00".
        if (i + 1 >= lines.size() || "0".equals(discountType(lines, i))) return "0.00";
        return FiscalModel.dec2(lines.get(i + 1).price);
    }

    /** Anuleaza bonul ramas deschis pe casa (60) si adauga rezultatul la info. */
    private void abortOpenReceipt(FiscalModel.Result res) {
        // Starts with the manual-cancel message and switches only if 60 succeeds; every failure of
        // 60 is swallowed.
        String tail = " Bonul a ramas deschis pe casa: anuleaza-l de pe aparat.";
        try {
            protocol.command(60, new String[0], RECEIPT_STEP_MS);
            tail = " Bonul ramas deschis pe casa a fost anulat.";
        } catch (Exception ignored) {
            // bonul ramane deschis; mesajul cere anularea manuala
        }
        // The trim drops the leading space when info was empty.
        res.info = (res.info + tail).trim();
    }

    /**
     * Leaves errorLine and errorLineSource untouched, since the failing step is not known.
     */
    private static void unknown(FiscalModel.Result res) {
        res.ok = false;
        res.unconfirmed = true;
        res.errorCode = "TIMEOUT";
        res.info = "Legatura cu casa s-a intrerupt in timpul bonului. "
                + "Verifica pe casa daca bonul a iesit inainte sa-l repeti.";
    }

    private static void fail(FiscalModel.Result res, String code, String message,
                             int index, String source) {
        res.ok = false;
        res.errorCode = code;
        res.info = message;
        res.errorLine = index;
        // A null source is stored as empty text.
        res.errorLineSource = source == null ? "" : source;
    }

    private static String nonEmpty(String v, String fallback) {
        // Non-blank values are returned trimmed.
        return v == null || v.trim().isEmpty() ? fallback : v.trim();
    }

    // ---- Bon nefiscal: deschidere / text / inchidere (38 / 42 / 39) ----------

    /**
     * Bon nefiscal: deschidere (38), fiecare text ca linie (42), inchidere (39).
     */
    @Override
    public FiscalModel.Result nonFiscal(List<FiscalModel.Text> lines) {
        // Unlike receipt, errors here never record a line source.
        FiscalModel.Result res = new FiscalModel.Result();
        boolean started = false;
        int failIndex = 0;
        try {
            protocol.probe();
            // started is set only after 38 succeeds, so a lost link before this point reports that
            // nothing was sent.
            protocol.command(38, new String[0], DatecsFiscal.RECEIPT_STEP_MS);
            started = true;
            for (int i = 0; i < lines.size(); i++) {
                failIndex = i + 1;
                FiscalModel.Text t = lines.get(i);
                // Each text is clipped to 42 characters, with bold and big mapped to "1" or "0" in
                // the second and fourth fields.
                protocol.command(42, new String[] {
                        FiscalModel.clip(t.text, 42),
                        t.bold() ? "1" : "0", "0", t.big() ? "1" : "0", "0", "0",
                }, RECEIPT_STEP_MS);
            }
            failIndex = 0;
            DatecsProtocol.Reply close = protocol.command(39, new String[0],
                    RECEIPT_STEP_MS);
            res.ok = true;
            // Info is field 1 of the 39 reply.
            res.info = close.field(1).trim();
        } catch (DatecsProtocol.DeviceError e) {
            fail(res, e.code, DatecsErrors.message(e.code), failIndex, "");
            // bonul nefiscal deschis se inchide
            if (started) {
                try { protocol.command(39, new String[0], RECEIPT_STEP_MS); }
                catch (Exception ignored) { }
            }
        } catch (DatecsProtocol.NotConnected e) {
            if (!started) {
                fail(res, "NOT_CONNECTED", e.getMessage()
                        + " Nu s-a trimis nimic la casa.", 0, "");
            } else {
                unknownNonFiscal(res);
            }
        } catch (IOException e) {
            unknownNonFiscal(res);
        }
        return res;
    }

    private static void unknownNonFiscal(FiscalModel.Result res) {
        res.ok = false;
        res.unconfirmed = true;
        res.errorCode = "TIMEOUT";
        res.info = "Legatura cu casa s-a intrerupt in timpul bonului nefiscal. "
                + "Verifica pe casa daca a iesit.";
    }

    // ---- Rapoarte si casa (simple) ---------------------------------------------

    @Override
    public FiscalModel.Result reportX() {
        // X and Z share command 69 and differ only in the data field.
        return simple(69, new String[] {"X"}, REPORT_MS);
    }

    @Override
    public FiscalModel.Result reportZ() {
        return simple(69, new String[] {"Z"}, REPORT_MS);
    }

    @Override
    public FiscalModel.Result cashIn(BigDecimal amount) {
        // Field "0" marks cash in and "1" marks cash out.
        return simple(70, new String[] {"0", FiscalModel.dec2(amount)}, RECEIPT_STEP_MS);
    }

    @Override
    public FiscalModel.Result cashOut(BigDecimal amount) {
        return simple(70, new String[] {"1", FiscalModel.dec2(amount)}, RECEIPT_STEP_MS);
    }

    @Override
    public FiscalModel.Result cancel() {
        return simple(60, new String[0], RECEIPT_STEP_MS);
    }

    private FiscalModel.Result simple(int command, String[] data, int timeoutMs) {
        try {
            // Only report results (69) carry field 1 as info; the other commands succeed with
            // empty info.
            DatecsProtocol.Reply r = protocol.command(command, data, timeoutMs);
            // doar rapoartele (69) intorc un camp de info
            return FiscalModel.Result.success(command == 69 ? r.field(1).trim() : "");
        } catch (DatecsProtocol.DeviceError e) {
            FiscalModel.Result res = FiscalModel.Result.error(e.code, DatecsErrors.message(e.code));
            // casa cere raport Z: in afara rapoartelor se afiseaza mesajul pentru Z
            if (DatecsErrors.needsZ(e.code) && command != 69) {
                res.info = DatecsErrors.message(DatecsErrors.OVER_24H);
            }
            return res;
        } catch (DatecsProtocol.NotConnected e) {
            return FiscalModel.Result.error("NOT_CONNECTED", e.getMessage()
                    + " Nu s-a trimis nimic la casa.");
        } catch (IOException e) {
            // Any other I/O failure is reported as an unconfirmed TIMEOUT, since the command may
            // have run on the device.
            FiscalModel.Result res = FiscalModel.Result.error("TIMEOUT",
                    "Legatura cu casa s-a intrerupt. Verifica pe casa daca operatia "
                            + "s-a facut inainte sa o repeti.");
            res.unconfirmed = true;
            return res;
        }
    }

    // ---- Setari --------------------------------------------------------------

    /** Setarile casei: operator, parola, numar casa si toleranta la plati. */
    public static final class Settings {
        /**
         * These defaults match the fallbacks that receipt applies to blank values.
         */
        public String operator = "1";
        public String password = "0001";
        public String till = "1";
        /** Diferenta acceptata intre total si plati la inchiderea fortata. */
        public BigDecimal tolerance = new BigDecimal("0.05");
    }
}
