/*
 * Drives a fiscal cash register over the local network by sending JSON commands through HTTP with
 * Digest login, behind the FiscalDevice interface. Each public operation builds a JSON body,
 * passes it through the private get or post wrappers (which update the reachable flag and turn an
 * error body into a DeviceError), and maps every failure to a FiscalModel.Result. A failure before
 * sending gives a plain error, while a lost or unreadable answer after sending is marked
 * unconfirmed. Sale lines need a numeric article code, which Articles assigns and appends to a
 * local file. Unit names map to register IDs through a fixed table, then through the register's
 * own unit table, fetched once.
 */
package ro.velrelor.app.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Driver HTTP+JSON pe LAN pentru casele de marcat Orgtech, cu autentificare HTTP Digest.
 */
public final class OrgtechFiscal implements FiscalDevice {

    /** Transportul HTTP către casă. */
    public interface Transport {
        /** GET pe cale; returnează corpul (JSON). */
        String get(String path) throws IOException;
        /** POST pe cale; returnează corpul (JSON). */
        String post(String path, String jsonBody) throws IOException;
    }

    /**
     * Fallback used by http() when the host string is empty once the scheme, path and port are
     * stripped.
     */
    public static final String DEFAULT_HOST = "169.254.176.135";
    public static final int DEFAULT_PORT = 80;

    /**
     * Single channel for every exchange; DigestHttp synchronizes its methods, so calls on one
     * instance go out one at a time.
     */
    private final Transport transport;
    private final Settings settings;
    private final Articles articles;

    /** Starea legăturii: true după ce a răspuns casa la o comandă, false la
     *  eșecul de conexiune. */
    private volatile boolean reachable;

    /**
     * A null settings object is replaced by defaults, so the article file is then null and
     * Articles keeps codes in memory only.
     */
    public OrgtechFiscal(Transport transport, Settings settings) {
        this.transport = transport;
        this.settings = settings != null ? settings : new Settings();
        this.articles = new Articles(this.settings.articlesFile);
    }

    public static OrgtechFiscal http(String host, int port, String user, String password, Settings settings) {
        String h = host == null ? "" : host.trim();
        if (h.toLowerCase(Locale.ROOT).startsWith("http://")) h = h.substring(7);
        int slash = h.indexOf('/');
        if (slash >= 0) h = h.substring(0, slash);
        int colon = h.indexOf(':');
        if (colon >= 0) {
            // A port that does not parse is ignored here and the default port is used further
            // down.
            if (port <= 0) try { port = Integer.parseInt(h.substring(colon + 1)); } catch (NumberFormatException ignored) { }
            h = h.substring(0, colon);
        }
        if (h.isEmpty()) h = DEFAULT_HOST;
        if (port <= 0) port = DEFAULT_PORT;
        // Empty or null credentials are replaced by a fixed default, so DigestHttp always has a
        // user and password to hash.
        String u = (user == null || user.isEmpty()) ? "1" : user;
        String p = (password == null || password.isEmpty()) ? "1" : password;
        return new OrgtechFiscal(new DigestHttp(h, port, u, p, READ_MS), settings);
    }

    /**
     * Read limit passed to DigestHttp and from there to every LanHttp.request call.
     */
    static final int READ_MS = 100000;

    @Override public String brand() { return "Orgtech"; }

    @Override public boolean isOpen() { return reachable; }

    @Override public void close() { reachable = false; }

    /** Codurile de plată Orgtech pentru tipurile de plată 1..9; orice alt tip → 1. */
    private static final int[] PAY_CODES = {1, 2, 6, 3, 4, 5, 7, 8, 8};

    /** Codul {@code err.e} dintr-un corp JSON de eroare; {@code null} dacă răspunsul nu
     *  raportează o eroare. */
    static String errorCode(String json) {
        // Any text that is not valid JSON counts as "no error" here; post() then rejects it
        // separately through parseObject.
        Object root;
        try { root = FiscalJson.parse(json); }
        catch (IllegalArgumentException bad) { return null; }
        if (!(root instanceof Map)) return null;
        // The register may report err as an object, a list or a bare string; all three are read
        // below. Example: {"err":[{"e":"X"}]} gives "X", {"err":"X"} gives "X".
        Object err = ((Map<String, Object>) root).get("err");
        String e;
        if (err instanceof Map) {
            e = FiscalJson.str((Map<String, Object>) err, "e");
        } else if (err instanceof List) {
            List<Object> l = (List<Object>) err;
            // Only the first list element is used; a non-map element is taken by its toString
            // text.
            e = l.isEmpty() ? null
                    : l.get(0) instanceof Map ? FiscalJson.str((Map<String, Object>) l.get(0), "e")
                    : l.get(0) == null ? null : l.get(0).toString();
        } else if (err instanceof String) {
            e = (String) err;
        } else {
            e = null;
        }
        // An empty code is treated like no error, so a body such as {"err":{"e":""}} counts as
        // success.
        return e == null || e.isEmpty() ? null : e;
    }

    /** Textul din harta locală pentru eroarea {@code code}; altfel un text generic cu codul. */
    private String errorText(String code) {
        // Device codes missing from the settings map fall back to a message that carries the raw
        // code.
        String t = settings.errorTexts == null ? null : settings.errorTexts.get(code);
        return t != null ? t : ("Casa de marcat a refuzat operatia (cod " + code + ").");
    }

    /** Casa a răspuns și când întoarce o eroare HTTP; {@link #reachable} devine false
     *  doar la eșecul de conexiune. */
    private String get(String path) throws IOException {
        try {
            String body = transport.get(path);
            // Any answer, even an error body, proves the link works.
            reachable = true;
            return body;
        } catch (LanHttp.HttpStatus s) {
            // An HTTP error status still means the register answered, so the link is kept as
            // reachable before rethrowing.
            reachable = true;
            throw s;
        } catch (IOException net) {
            // Only a transport failure clears the flag that isOpen() reports.
            reachable = false;
            throw net;
        }
    }

    /** vezi {@link #get(String)} — aceeași regulă reachable pe POST. */
    private String post(String path, Object body) throws IOException, DeviceError, BadResponse {
        // The body is serialized with FiscalJson.write before sending, so body may be any map or
        // list that FiscalJson accepts.
        String resp;
        try {
            resp = transport.post(path, FiscalJson.write(body));
            reachable = true;
        } catch (LanHttp.HttpStatus s) {
            reachable = true;
            throw s;
        } catch (IOException net) {
            reachable = false;
            throw net;
        }
        // The error check runs before the object check, so an error body is reported as
        // DeviceError even when it is also a valid object.
        String e = errorCode(resp);
        if (e != null) throw new DeviceError(e, errorText(e));
        Map<String, Object> r = FiscalJson.parseObject(resp);
        if (r == null) throw new BadResponse(resp);
        // The result is the trimmed "no" field of the reply, used as the success value of receipt
        // and nonFiscal.
        return FiscalJson.str(r, "no").trim();
    }

    /**
     * Converts the lines into an "F" array of JSON commands in their own order, adds one payment
     * entry per payment, and posts all of it in a single request, so the register gets either the
     * whole receipt or nothing.
     */
    @Override
    public FiscalModel.Result receipt(List<FiscalModel.Line> lines, List<FiscalModel.Payment> payments) {
        // An empty list is rejected before anything is built or sent.
        if (lines.isEmpty()) return FiscalModel.Result.error("NO_RECEIPT", "Bonul nu are nicio linie.");
        List<Object> f = new ArrayList<Object>();
        int index = 0;
        FiscalModel.Line current = null;
        try {
            // Set by a Subtotal line and consumed by the next discount or markup only, e.g.
            // Subtotal, DiscountProc, DiscountProc marks just the first with all=1.
            boolean subtotalSeen = false;
            for (index = 0; index < lines.size(); index++) {
                current = lines.get(index);
                FiscalModel.Line l = current;
                String text = l.text == null ? "" : l.text;
                // The code is clipped to 20 characters before "RO" is removed, so "RO12345"
                // becomes NumCUI "12345" with IsRO 1. A lowercase "ro" is also found, because the
                // test runs on the upper-cased text.
                if (l.is("FiscalCode")) {
                    // „RO" se scoate din număr și se marchează cu IsRO.
                    String cui = clip(text, 20);
                    Map<String, Object> inner = FiscalJson.obj("NumCUI", cui);
                    String up = cui.toUpperCase(Locale.ROOT);
                    if (up.contains("RO")) {
                        inner.put("IsRO", 1);
                        inner.put("NumCUI", up.replace("RO", ""));
                    }
                    f.add(FiscalJson.obj("CUI", inner));
                } else if (l.is("Sale")) {
                    // Codul articolului vine din harta locală de articole.
                    Map<String, Object> inner = FiscalJson.obj("code", articles.codeFor(l));
                    inner.put("name", clip(text, 20));
                    inner.put("qty", FiscalJson.dbl(l.quantity, 3));
                    inner.put("price", FiscalJson.dbl(l.price, 10));
                    inner.put("sum", 0);
                    String unit = (l.unit == null || l.unit.isEmpty()) ? "buc" : l.unit;
                    inner.put("unit", unitId(unit));
                    inner.put("dep", l.department);
                    inner.put("grp", 1);
                    inner.put("tax", l.vat);
                    f.add(FiscalJson.obj("S", inner));
                } else if (l.is("Void") || l.is("Return")) {
                    // A storno or return line stops the build before any request, and errorLine is
                    // the 1-based position of that line.
                    FiscalModel.Result r = FiscalModel.Result.error("SG-1023",
                            "Stornarea si returul nu sunt disponibile pe casa Orgtech.");
                    r.errorLine = index + 1;
                    r.errorLineSource = l.source == null ? "" : l.source;
                    return r;
                } else if (l.is("DiscountProc") || l.is("MajProc") || l.is("DiscountVal") || l.is("MajVal")) {
                    // The four kinds split on two flags: proc picks "prc" or "sum", maj picks the
                    // sign. Example: a DiscountVal of 5 sends sum with the price negated, a
                    // MajProc of 10 sends prc with the price as it is.
                    boolean maj = l.is("MajProc") || l.is("MajVal");
                    boolean proc = l.is("DiscountProc") || l.is("MajProc");
                    // Reducerea se trimite cu semn negativ, majorarea cu semn pozitiv.
                    Map<String, Object> d = FiscalJson.obj(
                            proc ? "prc" : "sum",
                            FiscalJson.dbl(maj ? l.price : l.price.negate(), 2));
                    if (subtotalSeen) {   // după subtotal se aplică pe tot bonul
                        d.put("all", 1);
                        // Resetting here limits all=1 to one discount after each Subtotal.
                        subtotalSeen = false;
                    }
                    f.add(FiscalJson.obj("D", d));
                } else if (l.is("Text")) {
                    f.add(FiscalJson.obj("C", FiscalJson.obj("cm", clip(text, 28))));
                } else if (l.is("Subtotal")) {
                    subtotalSeen = true;
                }
                // Celelalte linii se ignoră; plățile vin din payments.
            }
            // Payment types go through payCode, so an unknown type is sent as code 1 instead of
            // being rejected.
            for (int p = 0; p < payments.size(); p++) {
                FiscalModel.Payment pay = payments.get(p);
                Map<String, Object> pp = FiscalJson.obj("no", payCode(pay.type));
                pp.put("sum", FiscalJson.dbl(pay.amount, 2));
                f.add(FiscalJson.obj("P", pp));
            }

            // Any failure below is raised before or during this one post, so the catches decide
            // whether the receipt may already be printed.
            return FiscalModel.Result.success(post("/cgi/chk", FiscalJson.obj("F", f)));
        } catch (DeviceError e) {
            return FiscalModel.Result.error(e.code, e.getMessage());
        } catch (ArticlesError e) {
            // Harta de articole nu s-a putut citi sau salva: nu s-a trimis nimic la casă.
            FiscalModel.Result r = FiscalModel.Result.error(
                    "ARTICLES", e.getMessage() + " Nu s-a trimis nimic la casa.");
            // An ArticlesError can only come from codeFor inside the loop, where index still
            // points at the failing line; the else branch gives errorLine 0 when index has run
            // past the end.
            if (index < lines.size()) {
                r.errorLine = index + 1;
                r.errorLineSource = current == null || current.source == null ? "" : current.source;
            } else {
                r.errorLine = 0;
                r.errorLineSource = "";
            }
            return r;
        } catch (LanHttp.HttpStatus s) {
            return httpError(s);
        } catch (LanHttp.NotSent d) {
            // Nimic nu a plecat spre casă.
            return FiscalModel.Result.error(
                    "NOT_CONNECTED", d.getMessage() + " Nu s-a trimis nimic la casa.");
        } catch (BadResponse bad) {
            // Body-ul a plecat, răspunsul nu se poate interpreta — bonul POATE fi pe hârtie.
            FiscalModel.Result r = FiscalModel.Result.error("RESPONSE",
                    "Casa a raspuns neasteptat, bonul nu e confirmat"
                            + (bad.getMessage().isEmpty() ? " (raspuns gol)"
                            : ": " + FiscalModel.clip(bad.getMessage(), 120))
                            + ". Verifica pe casa daca bonul a iesit inainte sa-l repeti.");
            // Marked unconfirmed because the body reached the register; repeating it blindly could
            // print the receipt twice.
            r.unconfirmed = true;
            return r;
        } catch (IOException e) {
            // Body-ul a plecat, răspunsul se pierde — bonul POATE fi pe hârtie.
            FiscalModel.Result r = FiscalModel.Result.error(
                    "TIMEOUT", "Legatura cu casa s-a intrerupt in timpul bonului. "
                    + "Verifica pe casa daca bonul a iesit inainte sa-l repeti.");
            r.unconfirmed = true;
            return r;
        } catch (RuntimeException e) {
            return FiscalModel.Result.error("EXCEPTION", String.valueOf(e.getMessage()));
        }
    }

    @Override
    public FiscalModel.Result nonFiscal(List<FiscalModel.Text> lines) {
        // Every text becomes a "C" comment clipped to 28 characters, the same command receipt uses
        // for Text lines.
        List<Object> f = new ArrayList<Object>();
        for (FiscalModel.Text t : lines) {
            f.add(FiscalJson.obj("C", FiscalJson.obj("cm", clip(t.text, 28))));
        }
        // Checked after building, so an empty input list yields the same NO_RECEIPT error as an
        // empty receipt.
        if (f.isEmpty()) return FiscalModel.Result.error("NO_RECEIPT", "Bonul nu are nicio linie.");
        try {
            return FiscalModel.Result.success(post("/cgi/chk", FiscalJson.obj("F", f)));
        } catch (DeviceError e) {
            return FiscalModel.Result.error(e.code, e.getMessage());
        } catch (LanHttp.HttpStatus s) {
            return httpError(s);
        } catch (LanHttp.NotSent d) {
            // Nimic nu a plecat spre casă.
            return FiscalModel.Result.error(
                    "NOT_CONNECTED", d.getMessage() + " Nu s-a trimis nimic la casa.");
        } catch (BadResponse bad) {
            // Body-ul a plecat, răspunsul nu se poate interpreta — POATE fi pe hârtie.
            FiscalModel.Result r = FiscalModel.Result.error("RESPONSE",
                    "Casa a raspuns neasteptat. Verifica pe casa daca bonul nefiscal a iesit.");
            r.unconfirmed = true;
            return r;
        } catch (IOException e) {
            return lost();
        } catch (RuntimeException e) {
            return FiscalModel.Result.error("EXCEPTION", String.valueOf(e.getMessage()));
        }
    }

    /** 401/403 înseamnă utilizator sau parolă greșite; altfel se raportează codul HTTP. */
    private static FiscalModel.Result httpError(LanHttp.HttpStatus s) {
        // Both 401 and 403 map to the AUTH code, so callers need no HTTP knowledge to spot a bad
        // login; every other status becomes "HTTP_" plus the number, e.g. HTTP_500.
        if (s.status == 401 || s.status == 403)
            return FiscalModel.Result.error("AUTH",
                    "Casa a refuzat utilizatorul sau parola "
                            + "(Setari POS: utilizatorul si parola casei Orgtech).");
        return FiscalModel.Result.error("HTTP_" + s.status,
                "Casa a refuzat cererea (HTTP " + s.status + ").");
    }

    @Override
    public FiscalDevice.DeviceInfo info() throws Exception {
        String resp;
        // Failures are turned into plain Exceptions carrying the same user texts that the
        // Result-based operations use.
        try { resp = get("/cgi/state"); }
        catch (LanHttp.HttpStatus s) { throw new Exception(httpError(s).info, s); }
        catch (LanHttp.NotSent d) { throw new Exception(d.getMessage(), d); }
        catch (IOException e) { throw new Exception("Casa Orgtech nu a raspuns la citirea starii.", e); }
        Map<String, Object> state = FiscalJson.parseObject(resp);
        // A missing or blank serial is treated as failed communication, since the serial is the
        // only field returned.
        String serial = FiscalJson.str(state, "serial").trim();
        if (serial.isEmpty()) throw new Exception("Nu se poate comunica cu casa Orgtech (raspunsul nu are seria).");
        FiscalDevice.DeviceInfo info = new FiscalDevice.DeviceInfo();
        info.serial = serial;
        return info;
    }

    @Override public FiscalModel.Result reportX() { return report("/cgi/proc/printreport?10"); }   // X=10
    @Override public FiscalModel.Result reportZ() { return report("/cgi/proc/printreport?0"); }    // Z=0

    /**
     * Uses GET, which throws on any non-2xx status; a 2xx body may still carry an error code,
     * which errorCode picks up.
     */
    private FiscalModel.Result report(String path) {
        try {
            // Corpul fără eroare înseamnă raport reușit.
            String err = errorCode(get(path));
            return err != null ? FiscalModel.Result.error(err, errorText(err))
                    : FiscalModel.Result.success("");
        } catch (LanHttp.HttpStatus s) {
            return httpError(s);
        } catch (LanHttp.NotSent d) {
            return FiscalModel.Result.error("NOT_CONNECTED", d.getMessage() + " Nu s-a trimis nimic la casa.");
        } catch (IOException e) {
            return lost();
        }
    }

    @Override public FiscalModel.Result cashIn(BigDecimal amount) { return cashIo(amount); }
    /**
     * One cashIo path serves both directions, with only the sign differing: cashOut(50) posts sum
     * -50 while cashIn(50) posts +50.
     */
    @Override public FiscalModel.Result cashOut(BigDecimal amount) { return cashIo(amount.negate()); }

    private FiscalModel.Result cashIo(BigDecimal signedAmount) {
        // Unlike receipt, the list goes under the "IO" key and holds a single "IO" entry.
        Map<String, Object> f = FiscalJson.obj("no", 1);   // depuneri și retrageri: plata 1
        f.put("sum", FiscalJson.dbl(signedAmount, 2));
        List<Object> arr = new ArrayList<Object>();
        arr.add(FiscalJson.obj("IO", f));
        // răspunsul {"no":N} se ignoră
        try {
            post("/cgi/chk", FiscalJson.obj("IO", arr));
            return FiscalModel.Result.success("");
        } catch (DeviceError e) {
            return FiscalModel.Result.error(e.code, e.getMessage());
        } catch (BadResponse bad) {
            // Body-ul a plecat, răspunsul nu se poate interpreta — operația POATE fi făcută.
            FiscalModel.Result r = FiscalModel.Result.error("RESPONSE",
                    "Casa a raspuns neasteptat. Verifica pe casa daca operatia s-a facut "
                            + "inainte sa o repeti.");
            r.unconfirmed = true;
            return r;
        } catch (LanHttp.HttpStatus s) {
            return httpError(s);
        } catch (LanHttp.NotSent d) {
            // Nimic nu a plecat spre casă.
            return FiscalModel.Result.error(
                    "NOT_CONNECTED", d.getMessage() + " Nu s-a trimis nimic la casa.");
        } catch (IOException e) {
            return lost();
        }
    }

    /** Body-ul a plecat, răspunsul se pierde — POATE ieşi ceva pe hârtie. */
    private static FiscalModel.Result lost() {
        FiscalModel.Result r = FiscalModel.Result.error(
                "TIMEOUT", "Legatura cu casa s-a intrerupt. "
                + "Verifica pe casa daca operatia s-a facut inainte sa o repeti.");
        r.unconfirmed = true;
        return r;
    }

    /**
     * Nothing is sent to the register; receipt posts everything in one request, so there is no
     * open receipt left to cancel.
     */
    @Override public FiscalModel.Result cancel() {
        return FiscalModel.Result.success("");
    }

    static int payCode(int type) {
        // Types run from 1 to the table length, so type 3 gives PAY_CODES[2] = 6, while type 0 or
        // 10 gives 1.
        return (type >= 1 && type <= PAY_CODES.length) ? PAY_CODES[type - 1] : 1;
    }

    /**
     * Cuts by character count; a null string throws, so callers pass text already defaulted to "".
     */
    private static String clip(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** Unitățile standard; indexul în tabel e ID-ul unității pe casă. */
    private static final String[][] STANDARD_UNITS = {
            {"BUC", "BUCATA"}, {"KG"}, {"M", "METRU", "ML"}, {"L", "LT", "LITRU", "LIT"},
            {"H"}, {"ST", "STICLA", "STI"}, {"ORA", "ORE"}, {"PCH", "PAC", "PACHET"}};

    /**
     * Filled lazily by loadCustomUnits; a null or empty list makes unitId fetch the register table
     * again.
     */
    private List<String> customUnits;

    /** ID-ul unității: întâi cele standard, apoi cele din /cgi/tbl/Unit începând cu 8.
     *  Necunoscută → 0. */
    private int unitId(String unit) {
        // Upper-cased with the root locale so the match does not depend on the device's language,
        // e.g. "buc" gives 0, "Pachet" gives 7.
        String u = unit.toUpperCase(Locale.ROOT);
        for (int i = 0; i < STANDARD_UNITS.length; i++) {
            for (String v : STANDARD_UNITS[i]) if (v.equals(u)) return i;
        }
        // An empty table or a failed fetch leaves the list empty, so each later unknown unit sends
        // another GET.
        if (customUnits == null || customUnits.isEmpty()) loadCustomUnits();
        // Custom IDs start right after the eight standard rows: the first table entry is 8, the
        // third is 10.
        int id = STANDARD_UNITS.length;
        for (String v : customUnits) {
            if (v.equalsIgnoreCase(unit)) return id;
            id++;
        }
        // A unit found in neither table gets 0.
        return 0;
    }

    /** Numele unităților din /cgi/tbl/Unit, în ordinea din tabelă; la eroare lista rămâne goală. */
    private void loadCustomUnits() {
        // Entries that are not objects stay in the list as "" so the positions, and with them the
        // IDs, keep the table order.
        List<String> list = new ArrayList<String>();
        try {
            Object parsed = FiscalJson.parse(get("/cgi/tbl/Unit"));
            if (parsed instanceof List) {
                for (Object o : (List<Object>) parsed) {
                    list.add(o instanceof Map
                            ? FiscalJson.str((Map<String, Object>) o, "Name") : "");
                }
            }
        } catch (IOException | RuntimeException ignored) { }
        // Assigned even after a failure, so unitId never iterates a null list.
        customUnits = list;
    }

    /**
     * Plain holder filled by the caller; both fields may be changed freely before the driver is
     * built.
     */
    public static final class Settings {
        /** Fișierul hărții de coduri ale articolelor. */
        public File articlesFile;
        /** Textele erorilor, după codul casei. */
        public Map<String, String> errorTexts = new HashMap<String, String>();
    }

    /**
     * Harta locală cheie linie → cod articol pe casă, câte un rând „cheie^cod" în fișier;
     * câmpurile cheii sunt separate prin „#".
     */
    static final class Articles {
        /**
         * Null means codes live only in memory and nothing is written to disk.
         */
        private final File file;
        private final List<String> lines = new ArrayList<String>();
        /**
         * Makes the file read happen at most once per Articles instance.
         */
        private boolean loaded;

        Articles(File file) { this.file = file; }

        /**
         * Text, unit, VAT twice and department are joined with "#" and closed by "^", so a row
         * reads key followed by the code. Example: text "Apa", unit "buc", vat 1, dep 2 gives
         * "Apa#buc#1#1#2^".
         */
        static String key(FiscalModel.Line line) {
            return (line.text == null ? "" : line.text) + "#"
                    + (line.unit != null ? line.unit : "") + "#" + line.vat + "#"
                    + line.vat + "#" + line.department + "^";
        }

        /** Codul casei pentru linie; linia nouă primește următorul număr, scrisă în fișier. */
        synchronized long codeFor(FiscalModel.Line line) {
            // Synchronized together with size(), so concurrent callers cannot both take the same
            // next code.
            load();
            String key = key(line);
            for (String l : lines) {
                // The key ends with "^", so a prefix match covers the whole key and the rest of
                // the row is the code; a row whose rest does not parse is skipped.
                if (l.startsWith(key)) {
                    try { return Long.parseLong(l.substring(key.length()).trim()); }
                    catch (NumberFormatException ignored) { }
                }
            }
            // The next code is the row count plus one: with four stored rows a new line gets 5 and
            // the row "key^5".
            long code = lines.size() + 1;
            String row = key + code;
            // The row is appended to the file before it goes into memory, so a failed write throws
            // and leaves both the map and the code unused.
            if (file != null) {
                try (OutputStream out = new FileOutputStream(file, true)) {
                    out.write((row + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // Nu se continuă cu un cod nesalvat.
                    throw new ArticlesError("Nu s-a putut salva codul articolului pentru casa Orgtech.", e);
                }
            }
            // Kept in memory as well, so the same line later in the session finds its code without
            // another read.
            lines.add(row);
            return code;
        }

        synchronized int size() {
            load();
            return lines.size();
        }

        /**
         * Reads the whole file as UTF-8 and keeps each non-empty line as a row, in file order.
         */
        private void load() {
            if (loaded) return;
            // Set before reading, so the file is read once; a failed read clears it, so a later
            // call reads the file again.
            loaded = true;
            if (file == null || !file.exists()) return;
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Reads 4096-byte chunks until read returns a non-positive count.
                for (int n; (n = in.read(buf)) > 0; ) all.write(buf, 0, n);
                for (String l : new String(all.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
                    // A trailing carriage return is dropped so files with CRLF endings give the
                    // same keys.
                    l = l.endsWith("\r") ? l.substring(0, l.length() - 1) : l;
                    if (!l.isEmpty()) lines.add(l);
                }
            } catch (IOException e) {
                loaded = false;
                throw new ArticlesError("Nu s-au putut citi codurile articolelor pentru casa Orgtech.", e);
            }
        }
    }

    /** Harta de articole nu s-a putut citi sau salva. */
    static final class ArticlesError extends RuntimeException {
        ArticlesError(String message, Throwable cause) { super(message, cause); }
    }

    /** Casa a răspuns cu o eroare ({@code err.e}). */
    static final class DeviceError extends Exception {
        /**
         * The register's own error code, passed on as the Result code by receipt, nonFiscal and
         * cashIo.
         */
        final String code;
        DeviceError(String code, String text) { super(text); this.code = code; }
    }

    /** Răspunsul casei nu e un obiect JSON; mesajul e corpul primit. */
    static final class BadResponse extends Exception {
        /**
         * The trimmed body becomes the message, and null becomes "", which receipt tests to choose
         * the "(raspuns gol)" wording.
         */
        BadResponse(String body) { super(body == null ? "" : body.trim()); }
    }

    /** HTTP Digest: MD5 / qop=auth, nc pe 8 cifre hex; un 401 cu provocare Digest reface
     *  cererea cu nonce proaspăt și nc=1. */
    static final class DigestHttp implements Transport {
        /**
         * Target and credentials are fixed for the whole life of the transport.
         */
        private final String host;
        private final int port;
        private final String user;
        private final String password;
        private final int readMs;

        /**
         * Null until the first 401 with a Digest challenge; from then on every request carries an
         * Authorization header built from it.
         */
        private Digest challenge;   // nc revine pe 1 odată cu nonce-ul proaspăt
        private int nc;

        DigestHttp(String host, int port, String user, String password, int readMs) {
            this.host = host;
            this.port = port;
            this.user = user;
            this.password = password;
            this.readMs = readMs;
        }

        /**
         * Synchronized because headers() changes nc and exchange() may replace challenge;
         * interleaved calls could reuse a count or mix nonces.
         */
        @Override
        public synchronized String get(String path) throws IOException {
            LanHttp.Response r = exchange("GET", path, null);
            if (r.status < 200 || r.status >= 300) throw new LanHttp.HttpStatus(r.status, r.body);
            return r.body;
        }

        @Override
        public synchronized String post(String path, String body) throws IOException {
            // Posts are sent with the application/json content type; a non-2xx status is thrown
            // only when the body is blank.
            LanHttp.Response r = exchange("POST", path, body);
            // Un răspuns non-2xx cu corp se întoarce, ca eroarea JSON să fie decodată.
            if ((r.status < 200 || r.status >= 300) && r.body.trim().isEmpty())
                throw new LanHttp.HttpStatus(r.status, r.body);
            return r.body;
        }

        /**
         * Sends once and, on a 401 carrying a Digest challenge, stores the challenge and sends
         * once more; a second 401 is returned as it is, so there is never a loop.
         */
        private LanHttp.Response exchange(String method, String path, String body) throws IOException {
            LanHttp.Response r = LanHttp.request(host, port, method, path, headers(method, path), body, "application/json", readMs);
            // The first request of a session has no Authorization header, so it normally gets this
            // 401 and the retry below.
            if (r.status != 401) return r;
            String h = null;
            // Every WWW-Authenticate value is scanned and the last one starting with "Digest", in
            // any case, is kept; a 401 without one is returned to the caller as it is.
            for (String value : r.headers("WWW-Authenticate"))
                if (value.regionMatches(true, 0, "Digest", 0, 6)) h = value;
            if (h == null) return r;
            try {
                challenge = Digest.parse(h);
            } catch (IOException e) {
                throw new LanHttp.HttpStatus(401, e.getMessage());
            }
            // Reset so headers() counts the retry as 1 with the fresh nonce; the next request then
            // sends 2, and so on.
            nc = 0;
            return LanHttp.request(host, port, method, path, headers(method, path), body, "application/json", readMs);
        }

        /**
         * Builds the headers for exactly one request, because each call raises the nonce count and
         * draws a new cnonce.
         */
        private Map<String, String> headers(String method, String path) {
            Map<String, String> h = new LinkedHashMap<String, String>();
            h.put("Accept", "application/json");
            if (challenge != null) {
                // Incremented before use, so after the reset in exchange the retry gets nc 1,
                // formatted as "00000001".
                nc++;
                String cnonce = cnonce();
                h.put("Authorization", challenge.authorization(user, password, method, path, nc, cnonce));
            }
            return h;
        }

        /**
         * Shared by every transport instance; it is only used to draw the random client nonces.
         */
        private static final SecureRandom RANDOM = new SecureRandom();

        /**
         * Eight random bytes printed as two lowercase hex digits each, giving a 16-character
         * client nonce.
         */
        private static String cnonce() {
            byte[] b = new byte[8];
            RANDOM.nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x & 0xFF));
            return sb.toString();
        }
    }

    /** Provocarea Digest: parsarea + calculul response-ului. */
    static final class Digest {
        /**
         * realm defaults to "" and algorithm to MD5 when the challenge leaves them out; nonce is
         * always set by a successful parse.
         */
        String realm = "";
        String nonce = "";
        String opaque;
        String algorithm = "MD5";
        String qop;

        /**
         * Parses comma-separated name=value pairs after the "Digest" word, with names lower-cased.
         * Example: `Digest realm="r", nonce="n", qop="auth,auth-int"` yields realm r, nonce n and
         * qop auth.
         */
        static Digest parse(String header) throws IOException {
            String s = header.trim();
            if (s.regionMatches(true, 0, "Digest", 0, 6)) s = s.substring(6);
            Map<String, String> p = new LinkedHashMap<String, String>();
            int i = 0;
            // Each pass skips commas and spaces, reads a name up to "=", then a quoted or bare
            // value; parsing stops when no "=" remains.
            while (i < s.length()) {
                while (i < s.length() && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) i++;
                int eq = s.indexOf('=', i);
                if (eq < 0) break;
                String name = s.substring(i, eq).trim().toLowerCase(Locale.ROOT);
                i = eq + 1;
                while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
                StringBuilder val = new StringBuilder();
                // A quoted value may contain commas; a backslash makes the following character
                // literal.
                if (i < s.length() && s.charAt(i) == '"') {
                    i++;
                    while (i < s.length() && s.charAt(i) != '"') {
                        char c = s.charAt(i++);
                        // The closing quote is stepped over here; an unterminated quote just ends
                        // the value at the end of the header.
                        if (c == '\\' && i < s.length()) c = s.charAt(i++);
                        val.append(c);
                    }
                    i++;
                } else {
                    while (i < s.length() && s.charAt(i) != ',') val.append(s.charAt(i++));
                }
                // A repeated name keeps its last value.
                p.put(name, val.toString().trim());
            }
            Digest d = new Digest();
            // Only "auth" is ever kept as qop, so auth-int is never used even when offered next to
            // it.
            d.realm = p.containsKey("realm") ? p.get("realm") : "";
            d.nonce = p.get("nonce");
            d.opaque = p.get("opaque");
            if (p.containsKey("algorithm")) d.algorithm = p.get("algorithm");
            // Se refuză provocarea fără nonce, cu alt algoritm decât MD5(-sess) sau fără „auth" în qop.
            if (d.nonce == null || d.nonce.isEmpty()) throw new IOException("provocare Digest fara nonce");
            if (!d.algorithm.equalsIgnoreCase("MD5") && !d.algorithm.equalsIgnoreCase("MD5-sess"))
                throw new IOException("algoritm Digest nesuportat: " + d.algorithm);
            String qop = p.get("qop");
            if (qop != null) {
                boolean auth = false;
                for (String q : qop.split(",")) if (q.trim().equalsIgnoreCase("auth")) auth = true;
                if (!auth) throw new IOException("casa cere Digest fara qop=auth");
                d.qop = "auth";
            }
            return d;
        }

        /**
         * Computes the Digest response: HA1 from user, realm and password (rehashed with nonce and
         * cnonce for MD5-sess), HA2 from method and path, then a hash of HA1, nonce and HA2, with
         * nc, cnonce and qop added when qop is set.
         */
        String response(String user, String password, String method, String path, String nc, String cnonce) {
            String ha1 = md5(user + ":" + realm + ":" + password);
            // The session variant chains HA1 with the server and client nonces, which is why
            // cnonce must also go in the header in this case.
            if (algorithm.equalsIgnoreCase("MD5-sess")) ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
            String ha2 = md5(method + ":" + path);
            return qop == null
                    ? md5(ha1 + ":" + nonce + ":" + ha2)
                    : md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
        }

        /** Header-ul Authorization. */
        String authorization(String user, String password, String method, String path, int ncInt, String cnonce) {
            // Written as eight lowercase hex digits: 1 gives "00000001", 26 gives "0000001a".
            String nc = String.format(Locale.ROOT, "%08x", ncInt);
            StringBuilder b = new StringBuilder("Digest username=").append(q(user))
                    .append(", realm=").append(q(realm))
                    .append(", nonce=").append(q(nonce))
                    .append(", uri=").append(q(path))
                    .append(", algorithm=").append(algorithm)
                    .append(", response=").append(q(response(user, password, method, path, nc, cnonce)));
            if (qop != null) b.append(", qop=").append(qop).append(", nc=").append(nc);
            // cnonce se trimite cu qop sau la MD5-sess.
            if (qop != null || algorithm.equalsIgnoreCase("MD5-sess"))
                b.append(", cnonce=").append(q(cnonce));
            if (opaque != null) b.append(", opaque=").append(q(opaque));
            return b.toString();
        }

        /**
         * Backslashes are escaped before quotes; the other order would double the backslashes
         * added for quotes.
         */
        private static String q(String s) {
            return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }

        /**
         * Returns 32 lowercase hex characters; MD5 is a standard JDK algorithm, so the catch only
         * wraps the checked exception.
         */
        static String md5(String s) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] d = md.digest(s.getBytes(StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                for (byte x : d) sb.append(String.format(Locale.ROOT, "%02x", x & 0xFF));
                return sb.toString();
            } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        }
    }
}
