/*
 * Lists the supported fiscal-device brands with their connection options and page fields, and
 * builds a FiscalDevice for a chosen brand. Brand holds the catalog data, and ALL fixes its order.
 * find() and known() look brands up by id. create() combines a Brand, a Link and the page Settings
 * into a driver, filling defaults where credentials are empty.
 */
package ro.velrelor.app.fiscal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Catalogul mărcilor de case de marcat și crearea driverului potrivit.
 */
final class FiscalBrands {

    /**
     * One catalog entry; links and fields arrive as comma-separated text and are stored as
     * unmodifiable lists, and http marks brands whose driver talks to the device over HTTP instead
     * of the Link.
     */
    static final class Brand {
        final String id;
        final String name;
        final List<String> links;
        /**
         * Default port and serial speed for the brand; the network-only brands have baud 0.
         */
        final int port;
        final int baud;
        final List<String> fields;
        final String passwordHint;
        final String note;
        final boolean http;

        Brand(String id, String name, String links, int port, int baud,
              String fields, String passwordHint, String note, boolean http) {
            this.id = id;
            this.name = name;
            this.links = Collections.unmodifiableList(Arrays.asList(links.split(",")));
            this.port = port;
            this.baud = baud;
            // Splitting an empty string would give one empty name, so an empty string maps to an
            // empty list instead; Partner therefore lists no fields.
            this.fields = fields.isEmpty() ? Collections.emptyList()
                    : Collections.unmodifiableList(Arrays.asList(fields.split(",")));
            this.passwordHint = passwordHint;
            this.note = note;
            this.http = http;
        }
    }

    /**
     * Order matters: find() falls back to the first entry.
     */
    static final List<Brand> ALL;
    static {
        List<Brand> list = new ArrayList<>();
        list.add(new Brand("datecs",
                "Datecs (DP-25MX, DP-150MX, FP-700MX...)",
                "usb,bt,tcp", 4999, 115200,
                "operator,password,till", "0001", "", false));
        list.add(new Brand("partner-fp",
                "Partner FP (imprimantă fiscală)",
                "usb,bt,tcp", 4999, 115200,
                "operator,password,till", "0001",
                "Imprimantele fiscale Partner FP folosesc același protocol ca Datecs.",
                false));
        list.add(new Brand("partner",
                "Partner (casă de marcat, prin rețea)",
                "tcp", 8888, 0, "", "",
                "Casa Partner se leagă prin rețea: scrie adresa IP a casei (portul obișnuit e 8888).",
                true));
        list.add(new Brand("orgtech",
                "Orgtech (prin rețea)",
                "tcp", 80, 0, "webUser", "",
                "Casa Orgtech se leagă prin rețea, cu utilizatorul și parola paginii ei (de obicei 1 și 1).",
                true));
        list.add(new Brand("tremol",
                "Tremol",
                "usb,bt,tcp", 8000, 115200,
                "operator,password,webPassword,baud", "0",
                "Tremol de pe tabletă nu poate încă: bon cu CIF, retur și reducere pe subtotal. Pentru ele folosește calculatorul cu agentul VelreLor.",
                false));
        list.add(new Brand("custom",
                "Custom (K3, Q3...)",
                "usb,bt,tcp", 9100, 115200, "baud", "", "", false));
        ALL = Collections.unmodifiableList(list);
    }

    private FiscalBrands() {
    }

    /**
     * Unknown or null ids yield the Datecs entry, so a caller that must tell a real match from the
     * fallback uses known().
     */
    static Brand find(String id) {
        for (Brand brand : ALL) {
            if (brand.id.equals(id)) return brand;
        }
        return ALL.get(0);   // Datecs — prima din listă
    }

    static boolean known(String id) {
        for (Brand brand : ALL) {
            if (brand.id.equals(id)) return true;
        }
        return false;
    }

    /** Driver pentru marcă; aruncă {@link IOException} cu textul
     *  „nu este disponibila" la mărcile fără driver. */
    static FiscalDevice create(Brand brand, Link link, Settings st) throws IOException {
        // Both brands that share the Datecs protocol get the same driver type and differ only in
        // the display name.
        switch (brand.id) {
            case "datecs":
            case "partner-fp": {
                DatecsFiscal.Settings s = new DatecsFiscal.Settings();
                s.operator = st.operator;
                // An empty password becomes "0001", the same value as the Datecs catalog hint.
                s.password = st.password.isEmpty() ? "0001" : st.password;
                s.till = st.till;
                return new DatecsFiscal(
                        new DatecsProtocol(link), s,
                        "datecs".equals(brand.id) ? "Datecs" : "Partner FP");
            }
            case "partner": {
                // HTTP brands ignore the Link and use host and port from Settings unchanged;
                // create() does not substitute the catalog port.
                return PartnerFiscal.http(st.host, st.port, new PartnerFiscal.Settings());
            }
            case "orgtech": {
                OrgtechFiscal.Settings s = new OrgtechFiscal.Settings();
                // Without dataDir, the Orgtech settings keep their own value for the articles
                // file.
                if (st.dataDir != null) {
                    s.articlesFile = new File(st.dataDir, "orgtech-articole.cfg");
                }
                // utilizatorul și parola paginii casei: implicit 1 și 1
                return OrgtechFiscal.http(st.host, st.port,
                        st.webUser.isEmpty() ? "1" : st.webUser,
                        st.webPassword.isEmpty() ? "1" : st.webPassword, s);
            }
            case "tremol": {
                TremolFiscal.Settings s = new TremolFiscal.Settings();
                s.operator = st.operator;
                s.password = st.password.isEmpty() ? "0" : st.password;
                // rețea: parola LAN a casei, din câmpul webPassword al paginii
                if (link instanceof TcpLink) {
                    s.lanPassword = st.webPassword.isEmpty() ? "123456" : st.webPassword;
                }
                return new TremolFiscal(new TremolProtocol(link), s);
            }
            case "custom":
                // This brand ignores the page Settings entirely.
                return new CustomFiscal(
                        new CustomEcrProtocol(link), new CustomFiscal.Settings());
        }
        // Reached only for a brand id with no case above.
        throw new IOException("Marca \u201e" + brand.name
                + "\u201d nu este disponibila in aceasta versiune a aplicatiei.");
    }

    /** Setările luate din câmpurile paginii (numele = cheile din catalog). */
    static final class Settings {
        String operator = "1";
        String password = "";
        String till = "1";
        /** IP-ul casei, când marca e legată prin rețea (tcp). */
        String host = "";
        /**
         * Passed unchanged to the HTTP drivers; 0 unless the page sets it.
         */
        int port;

        /** Director unde casa poate ține un fișier (Orgtech: codurile articolelor). */
        File dataDir;
        /** Utilizatorul paginii casei. */
        String webUser = "";
        /** Parola aceleiași pagini. */
        String webPassword = "";
        /** Viteza legăturii seriale. */
        int baud;
    }
}
