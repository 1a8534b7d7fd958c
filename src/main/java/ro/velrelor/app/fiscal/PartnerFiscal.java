package ro.velrelor.app.fiscal;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Casa Partner, prin protocolul local JSON peste HTTP POST la http://ip:port/cgi/...
 * Port implicit 8888, configurabil.
 */
public final class PartnerFiscal implements FiscalDevice {

    public static final int DEFAULT_PORT = 8888;

    /** Citirea raspunsului poate dura pana la 100 s (comanda se executa pe casa). */
    static final int READ_MS = 100_000;

    /**
     * Transport JSON: trimite body-ul unei comenzi si intoarce raspunsul. Arunca {@link LanHttp.NotSent}
     * daca cererea nu a plecat, {@link LanHttp.HttpStatus} pentru raspuns HTTP fara succes,
     * si {@link java.io.IOException} daca raspunsul nu a sosit.
     */
    public interface Transport {
        String post(String path, String json) throws IOException;
    }

    /** Setarile lucrului cu casa Partner. */
    public static final class Settings {
        /** Diferenta dintre total si plati de la care bonul nu se mai inchide fortat. */
        public BigDecimal tolerance = new BigDecimal("0.05");
        public boolean departmentReportZ = false;
    }

    private final Transport transport;
    private final Settings settings;
    private volatile boolean reachable;
    /** Devine true cand o cerere a operatiei curente a putut ajunge la casa. */
    private boolean answered;

    public PartnerFiscal(Transport transport, Settings settings) {
        this.transport = transport;
        this.settings = settings != null ? settings : new Settings();
    }

    /** Casa Partner prin HTTP POST la ip:port, cu timeout lung (citirea raspunsului ~100 s). */
    public static PartnerFiscal http(String ip, int port, Settings settings) {
        String host = ip == null ? "" : ip.trim();
        int p = port > 0 ? port : DEFAULT_PORT;
        return new PartnerFiscal((path, json) -> {
            LanHttp.Response r = LanHttp.request(host, p, "POST", "/" + path, null, json,
                    "text/html; charset=utf-8", READ_MS);
            if (r.status != 200) {
                throw new LanHttp.HttpStatus(r.status, r.body);
            }
            return r.body;
        }, settings);
    }

    @Override public String brand() { return "Partner"; }

    /** Reflecta ultima comunicare cu casa: a raspuns sau nu la ultima comanda. */
    @Override public boolean isOpen() { return reachable; }

    @Override public void close() { reachable = false; }

    /**
     * Trimite o comanda si intoarce raspunsul parsat. Eroarea casei ("err" diferit de 0 si gol)
     * -> {@link DeviceError}; un raspuns care nu e obiect JSON -> {@link BadResponse}.
     */
    private Map<String, Object> request(String path, Map<String, Object> body)
            throws IOException, DeviceError, BadResponse {
        String raw;
        try {
            raw = transport.post(path, FiscalJson.write(body));
        } catch (LanHttp.NotSent e) {
            reachable = false;
            throw e;
        } catch (LanHttp.HttpStatus e) {
            reachable = true; // casa a raspuns (HTTP fara succes): comanda a ajuns, rezultat incert
            answered = true;
            throw e;
        } catch (IOException e) {
            reachable = false;
            answered = true;
            throw e;
        }
        reachable = true;
        answered = true;
        Map<String, Object> resp = FiscalJson.parseObject(raw);
        if (resp == null) {
            throw new BadResponse(raw);
        }
        String err = FiscalJson.str(resp, "err").trim();
        if (!err.isEmpty() && !"0".equals(err)) {
            int code = -1;
            try {
                code = Integer.parseInt(err);
            } catch (NumberFormatException ignored) {
                // cod nenumeric: ramane -1
            }
            throw new DeviceError(code, err);
        }
        return resp;
    }

    // ---------------- Bon fiscal ----------------

    /**
     * Executa bonul: CIF-ul clientului daca exista o linie {@code FiscalCode} cu text, liniile in
     * ordine, apoi platile in doua pase (intai cele care nu sunt numerar, numerarul la urma). Daca
     * bonul nu s-a inchis si diferenta ramasa e sub {@link Settings#tolerance}, se mai trimite o
     * plata fara suma cu modul ultimei plati.
     */
    @Override public FiscalModel.Result receipt(List<FiscalModel.Line> lines, List<FiscalModel.Payment> payments) {
        FiscalModel.Result result = new FiscalModel.Result();
        answered = false;
        // Devine true dupa prima comanda acceptata; de atunci un esec lasa bonul deschis pe casa.
        boolean posted = false;
        int errLine = 0;
        String errSource = "";
        try {
            FiscalModel.Line fiscalCode = null;
            int fiscalCodeLine = 0;
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).is("FiscalCode")) {
                    fiscalCode = lines.get(i);
                    fiscalCodeLine = i + 1;
                }
            }
            if (fiscalCode != null && fiscalCode.text != null && !fiscalCode.text.isEmpty()) {
                errLine = fiscalCodeLine;
                errSource = fiscalCode.source;
                request("cgi/proc/customer", FiscalJson.obj("CLIENT CIF", fiscalCode.text));
                posted = true;
            }
            for (int i = 0; i < lines.size(); i++) {
                FiscalModel.Line line = lines.get(i);
                errLine = i + 1;
                errSource = line.source;
                boolean handled = true;
                if (line.isItem()) {
                    sellItem(line);
                } else if (line.is("DiscountProc")) {
                    request("cgi/proc/discount", discount(0, line.price, true));
                } else if (line.is("")) {
                    request("cgi/proc/discount", discount(1, line.price, true));
                } else if (line.is("DiscountVal")) {
                    request("cgi/proc/discount", discount(2, line.price, false));
                } else if (line.is("")) {
                    request("cgi/proc/discount", discount(3, line.price, false));
                } else if (line.is("Text")) {
                    request("cgi/proc/freeline", FiscalJson.obj("msg", line.text == null ? "" : line.text));
                } else if (line.is("Subtotal")) {
                    request("cgi/proc/subtotal", FiscalJson.obj());
                } else if (line.is("BarCode")) {
                    Map<String, Object> barcode = FiscalJson.obj("type", 1);
                    barcode.put("print", 1);
                    barcode.put("text", line.text == null ? "" : line.text);
                    barcode.put("tail", 1);
                    request("cgi/proc/printbarcode", barcode);
                } else {
                    handled = false;
                }
                if (handled) {
                    posted = true;
                }
            }
            // Raspunsul ultimei plati trimise.
            Map<String, Object> totalsResponse = null;
            // Modul ultimei plati trimise, refolosit la plata de inchidere fortata.
            int lastMode = 3;
            // Doua pase: intai platile care nu sunt numerar, numerarul (tip 1) la urma.
            for (int pass = 0; pass <= 1; pass++) {
                for (int i = 0; i < payments.size(); i++) {
                    FiscalModel.Payment payment = payments.get(i);
                    if ((payment.type == 1 ? 1 : 0) != pass) {
                        continue;
                    }
                    errLine = lines.size() + i + 1;
                    errSource = payment.source;
                    lastMode = payCode(payment.type);
                    Map<String, Object> addPayment = FiscalJson.obj("mode", lastMode);
                    if (payment.amount.signum() > 0) {
                        addPayment.put("amount", FiscalModel.dec2(payment.amount));
                    }
                    totalsResponse = request("cgi/proc/payment", addPayment);
                    posted = true;
                }
            }
            // "Fiscal Receipt No" gol cu "short" pozitiv: bonul nu s-a inchis, mai lipseste o suma.
            String fiscNo = FiscalJson.str(totalsResponse, "Fiscal Receipt No").trim();
            if (totalsResponse != null && fiscNo.isEmpty()) {
                BigDecimal shortSum = FiscalModel.parse(FiscalJson.str(totalsResponse, "short"));
                if (shortSum.signum() > 0) {
                    if (shortSum.compareTo(settings.tolerance) >= 0) {
                        throw new ToleranceExceeded();
                    }
                    totalsResponse = request("cgi/proc/payment", FiscalJson.obj("mode", lastMode));
                    fiscNo = FiscalJson.str(totalsResponse, "Fiscal Receipt No").trim();
                    if (fiscNo.isEmpty()) {
                        shortSum = FiscalModel.parse(FiscalJson.str(totalsResponse, "short"));
                        if (shortSum.signum() > 0) {
                            throw new ToleranceExceeded();
                        }
                    }
                }
            }
            result.ok = true;
            result.info = fiscNo;
            return result;
        } catch (DeviceError e) {
            failWithErrorCode(result, e.errorCode(), e.getMessage(), errLine, errSource);
            if (posted) {
                abortOpenReceipt(result);
            }
        } catch (ToleranceExceeded e) {
            failWithErrorCode(result, "",
                    "Diferenta dintre total si plati depaseste limita pentru inchiderea fortata a bonului.",
                    errLine, errSource);
            if (posted) {
                abortOpenReceipt(result);
            }
        } catch (LanHttp.HttpStatus e) {
            // Raspuns HTTP fara succes: casa a refuzat cererea.
            failWithErrorCode(result, "HTTP_" + e.status,
                    "Casa a refuzat cererea (HTTP " + e.status + ").", errLine, errSource);
            if (posted) {
                abortOpenReceipt(result);
            }
        } catch (LanHttp.NotSent e) {
            if (!answered) {
                // Nicio cerere nu a ajuns la casa: nu e nimic de anulat.
                failWithErrorCode(result, "NOT_CONNECTED", e.getMessage() + " Nu s-a trimis nimic la casa.", 0, "");
                return result;
            }
            // Rezultat incert: bonul nu se anuleaza automat, utilizatorul verifica pe casa.
            unknown(result, errLine, errSource);
            return result;
        } catch (BadResponse e) {
            badResponse(result, e, errLine, errSource);
            return result;
        } catch (IOException e) {
            // Rezultat incert: bonul nu se anuleaza automat, utilizatorul verifica pe casa.
            unknown(result, errLine, errSource);
            return result;
        } catch (RuntimeException e) {
            failWithErrorCode(result, "EXCEPTION", String.valueOf(e.getMessage()), errLine, errSource);
            if (posted) {
                abortOpenReceipt(result);
            }
        }
        return result;
    }

    private void sellItem(FiscalModel.Line line) throws IOException, DeviceError, BadResponse {
        String name = line.text != null ? line.text : "";
        StringBuilder nameBuf = new StringBuilder(name);
        while (nameBuf.length() < 4) {
            nameBuf.append('#');
        }
        String unit = (line.unit == null || line.unit.isEmpty())
                ? "" : (line.unit.length() > 7 ? line.unit.substring(0, 7) : line.unit);
        // Pret zero sau negativ: se trimite pretul tehnic 0.01, urmat de un discount de 99.99.
        boolean zeroish = line.price.signum() <= 0;
        boolean isReturn = line.is("Return") || line.is("Void");
        Map<String, Object> sell = FiscalJson.obj("transaction type", isReturn ? "" : "sell");
        sell.put("item type", "");
        sell.put("index", line.vat);
        sell.put("name", nameBuf.toString());
        sell.put("unit", unit);
        if (line.quantity.signum() > 0) {
            sell.put("qty", FiscalModel.dec3(line.quantity));
        }
        sell.put("price", zeroish ? "0.01" : FiscalModel.dec2(line.price));
        // Avertismentul de baterie nu opreste vanzarea articolului.
        try {
            request("cgi/proc/sell", sell);
        } catch (DeviceError e) {
            if (!e.batteryWarning()) {
                throw e;
            }
        }
        if (zeroish) {
            request("cgi/proc/discount", discount(0, new BigDecimal("99.99"), false));
        }
    }

    // ---------------- Bon nefiscal ----------------

    @Override public FiscalModel.Result nonFiscal(List<FiscalModel.Text> texts) {
        answered = false;
        int errLine = 0;
        try {
            for (int i = 0; i < texts.size(); i++) {
                errLine = i + 1;
                String text = texts.get(i).text;
                if (text.length() > 42) {
                    text = text.substring(0, 42);
                }
                request("cgi/proc/freeline", FiscalJson.obj("msg", text));
            }
            return FiscalModel.Result.success("");
        } catch (DeviceError e) {
            FiscalModel.Result r = FiscalModel.Result.error(e.errorCode(), e.getMessage());
            r.errorLine = errLine;
            return r;
        } catch (BadResponse e) {
            FiscalModel.Result r = FiscalModel.Result.error("RESPONSE",
                    "Casa a raspuns neasteptat. Verifica pe casa daca bonul nefiscal a iesit.");
            r.unconfirmed = true;
            return r;
        } catch (LanHttp.HttpStatus e) {
            return FiscalModel.Result.error("HTTP_" + e.status,
                    "Casa a refuzat cererea (HTTP " + e.status + ").");
        } catch (LanHttp.NotSent e) {
            if (!answered) {
                return FiscalModel.Result.error("NOT_CONNECTED", e.getMessage() + " Nu s-a trimis nimic la casa.");
            }
            FiscalModel.Result r = FiscalModel.Result.error("TIMEOUT",
                    "Legatura cu casa s-a intrerupt in timpul bonului nefiscal. Verifica pe casa daca a iesit.");
            r.unconfirmed = true;
            return r;
        } catch (IOException e) {
            FiscalModel.Result r = FiscalModel.Result.error("TIMEOUT",
                    "Legatura cu casa s-a intrerupt in timpul bonului nefiscal. Verifica pe casa daca a iesit.");
            r.unconfirmed = true;
            return r;
        } catch (RuntimeException e) {
            return FiscalModel.Result.error("EXCEPTION", String.valueOf(e.getMessage()));
        }
    }

    // ---------------- Discount ----------------

    /** Codurile casei pentru tipurile de plata 1..n; in afara lor se foloseste 3. */
    static final int[] PAY_CODES = {};

    /**
     * Corpul comenzii de discount.
     *
     * @param capFull true daca o valoare de exact 100 se trimite ca 99.99
     */
    static Map<String, Object> discount(int type, BigDecimal amount, boolean capFull) {
        BigDecimal value = (capFull && amount.compareTo(new BigDecimal("100")) == 0)
                ? new BigDecimal("99.99") : amount;
        Map<String, Object> discount = FiscalJson.obj("type", type);
        discount.put("value", FiscalModel.dec2(value));
        return discount;
    }

    /** Codul casei pentru tipul de plata; 3 pentru tipurile fara cod. */
    static int payCode(int type) {
        if (type >= 1 && type <= PAY_CODES.length) {
            return PAY_CODES[type - 1];
        }
        return 3;
    }

    /**
     * Incearca sa anuleze bonul ramas deschis pe casa cu {@code cgi/proc/allvoid} si adauga
     * rezultatul la mesaj.
     */
    private void abortOpenReceipt(FiscalModel.Result result) {
        String suffix = " Daca bonul a ramas deschis pe casa, anuleaza-l de pe aparat.";
        try {
            request("cgi/proc/allvoid", FiscalJson.obj());
            suffix = " Bonul ramas deschis pe casa a fost anulat.";
        } catch (Exception e) {
            // Anularea a esuat: mesajul cere anularea manuala.
        }
        result.info = (result.info + suffix).trim();
    }

    /** Eroare de comunicare in mijlocul bonului: bonul poate exista deja, dar nu e sigur. */
    private static void unknown(FiscalModel.Result result, int errLine, String errSource) {
        result.ok = false;
        result.unconfirmed = true;
        result.errorCode = "TIMEOUT";
        result.errorLine = errLine;
        result.errorLineSource = errSource != null ? errSource : "";
        result.info = "Legatura cu casa s-a intrerupt in timpul bonului. Verifica pe "
                + "casa daca bonul a iesit inainte sa-l repeti.";
    }

    /** Raspuns care nu e obiect JSON: comanda nu poate fi considerata nici respinsa, nici efectuata. */
    private static void badResponse(FiscalModel.Result result, BadResponse e, int errLine, String errSource) {
        result.ok = false;
        result.unconfirmed = true;
        result.errorCode = "RESPONSE";
        result.errorLine = errLine;
        result.errorLineSource = errSource != null ? errSource : "";
        // Raspunsul se scurteaza la 120 de caractere in mesaj.
        String body = e.getMessage();
        result.info = "Casa a raspuns neasteptat"
                + (body.isEmpty() ? " (raspuns gol)" : ": " + FiscalModel.clip(body, 120))
                + ". Verifica pe casa daca bonul a iesit inainte sa-l repeti.";
    }

    private static void failWithErrorCode(FiscalModel.Result result, String code, String info, int errLine,
                                          String errSource) {
        result.ok = false;
        result.errorCode = code;
        result.info = info;
        result.errorLine = errLine;
        result.errorLineSource = errSource != null ? errSource : "";
    }

    // ---------------- Informatii si rapoarte ----------------

    @Override public DeviceInfo info() throws Exception {
        Map<String, Object> resp;
        try {
            resp = request("cgi/status", FiscalJson.obj());
        } catch (DeviceError e) {
            throw new Exception(e.getMessage(), e);
        } catch (BadResponse e) {
            throw new Exception("Casa Partner a raspuns neasteptat la citirea starii.", e);
        } catch (LanHttp.HttpStatus e) {
            throw new Exception("Casa Partner a refuzat citirea starii (HTTP " + e.status + ").", e);
        } catch (LanHttp.NotSent e) {
            throw new Exception(e.getMessage(), e);
        } catch (IOException e) {
            throw new Exception("Casa Partner nu a raspuns la citirea starii.", e);
        }
        DeviceInfo info = new DeviceInfo();
        String serial = FiscalJson.str(resp, "").trim();
        info.serial = serial.isEmpty() ? "" : "" + serial;
        info.model = FiscalJson.str(resp, "BoardType").trim();
        return info;
    }

    @Override public FiscalModel.Result reportX() {
        return simple("cgi/proc/printreport", report("x mode", "Daily"), true);
    }

    /** Z din casa. Cu optiunea {@code departmentReportZ}: mai intai raportul pe grupe, apoi Z. */
    @Override public FiscalModel.Result reportZ() {
        if (settings.departmentReportZ) {
            simple("cgi/proc/printreport", report("x mode", "Group"), true);
        }
        return simple("cgi/proc/printreport", report("z mode", "Daily"), true);
    }

    /** Corpul comenzii de raport, cu {@code from} gol. */
    private static Map<String, Object> report(String mode, String grouping) {
        Map<String, Object> p = FiscalJson.obj(mode, grouping);
        p.put("from", "");
        return p;
    }

    @Override public FiscalModel.Result cashIn(BigDecimal amount) {
        return simple("cgi/proc/rapo", FiscalJson.obj("", FiscalModel.dec2(amount)), false);
    }

    @Override public FiscalModel.Result cashOut(BigDecimal amount) {
        return simple("cgi/proc/rapo", FiscalJson.obj("", FiscalModel.dec2(amount)), false);
    }

    /** Anuleaza bonul deschis pe casa. */
    @Override public FiscalModel.Result cancel() {
        return simple("cgi/proc/allvoid", FiscalJson.obj(), false);
    }

    /**
     * Trimite o comanda simpla. Cu {@code zCount}, informatia rezultatului e campul "Z1Count" din
     * raspuns.
     */
    private FiscalModel.Result simple(String path, Map<String, Object> params, boolean zCount) {
        answered = false;
        try {
            Map<String, Object> resp = request(path, params);
            return FiscalModel.Result.success(zCount ? FiscalJson.str(resp, "Z1Count").trim() : "");
        } catch (DeviceError e) {
            return FiscalModel.Result.error(e.errorCode(), e.getMessage());
        } catch (BadResponse e) {
            FiscalModel.Result r = FiscalModel.Result.error("RESPONSE",
                    "Casa a raspuns neasteptat. Verifica pe casa daca operatia s-a facut inainte "
                    + "sa o repeti.");
            r.unconfirmed = true;
            return r;
        } catch (LanHttp.HttpStatus e) {
            return FiscalModel.Result.error("HTTP_" + e.status,
                    "Casa a refuzat cererea (HTTP " + e.status + ").");
        } catch (LanHttp.NotSent e) {
            return FiscalModel.Result.error("NOT_CONNECTED",
                    e.getMessage() + " Nu s-a trimis nimic la casa.");
        } catch (IOException e) {
            FiscalModel.Result r = FiscalModel.Result.error("TIMEOUT",
                    "Legatura cu casa s-a intrerupt. Verifica pe casa daca operatia s-a facut "
                    + "inainte sa o repeti.");
            r.unconfirmed = true;
            return r;
        } catch (RuntimeException e) {
            return FiscalModel.Result.error("EXCEPTION", String.valueOf(e.getMessage()));
        }
    }

    // ---------------- Erorile casei ----------------

    /** Eroarea casei Partner: codul numeric si mesajul din tabelul de coduri. */
    static final class DeviceError extends Exception {
        final int code;
        final String raw;
        DeviceError(int code, String raw) {
            super(code >= 0 ? PartnerErrors.message(code) : "Casa de marcat a refuzat operatia: " + raw + '.');
            this.code = code;
            this.raw = raw;
        }

        String errorCode() { return String.valueOf(code); }

        /** Avertisment de baterie; la vanzarea unui articol se ignora. */
        boolean batteryWarning() { return code == PartnerErrors.BATTERY_LOW || raw.toUpperCase().contains("BATERIE"); }
    }

    /** Diferenta ramasa dintre total si plati e peste toleranta. */
    private static final class ToleranceExceeded extends Exception {}

    /** Raspunsul casei nu e obiect JSON; mesajul e raspunsul primit. */
    static final class BadResponse extends Exception {
        BadResponse(String raw) { super(raw != null ? raw.trim() : ""); }
    }
}
