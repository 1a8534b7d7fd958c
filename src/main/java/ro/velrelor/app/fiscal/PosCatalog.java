/*
 * Keeps a fixed, ordered table of bank and device pairs, filled once by the static initializer.
 * Each pair has a default link kind and either a factory that builds the matching PosTerminal or
 * no factory, for pairs that only the desktop agent drives. Lookups work in two steps: banks()
 * lists the distinct banks, devices(bank) lists that bank's devices, and the chosen pair then goes
 * to supportedOnTablet, defaultLink or create. Every lookup goes through find, so names must be
 * passed exactly as they were registered. Only the static block calls add, so the table never
 * changes after class initialization.
 */
package ro.velrelor.app.fiscal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * POS device choice: each bank and device combination maps to the terminal
 * implementation that drives it from the tablet, or to none when only the
 * VelreLor desktop agent can drive it.
 */
public final class PosCatalog {

    /**
     * Builds a new terminal for one pair from the caller's link; each implementation reads only
     * the Settings fields its device needs and ignores the rest.
     */
    interface Factory {
        PosTerminal create(Link link, Settings settings);
    }

    /**
     * One immutable row of the table; link holds a kind string such as "usb" or "tcp", which
     * defaultLink returns as it is.
     */
    private static final class Entry {
        final String bank;
        final String device;
        final String link;    // default connectivity

        final Factory create; // null = driver restricted to the VelreLor desktop agent

        Entry(String bank, String device, String link, Factory create) {
            this.bank = bank;
            this.device = device;
            this.link = link;
            this.create = create;
        }
    }

    /** Per-device settings; fields a device does not use stay empty. */
    public static final class Settings {
        public String idTerminal = "";          // GlobalPayments / Mellon: terminal identifier
        public String storeId = "";             // Viva Wallet: store id
        public String vivaClientId = "";        // Viva Wallet: client id
        public String vivaClientSecret = "";
    }

    /**
     * Must be declared before the static block: static initializers run in textual order, so add
     * would otherwise hit a null list. Insertion order is the order that banks() and devices()
     * report.
     */
    private static final List<Entry> ENTRIES = new ArrayList<Entry>();

    private static void add(String bank, String device, String link, Factory create) {
        ENTRIES.add(new Entry(bank, device, link, create));
    }

    static {
        // The shared factories are stateless and every call builds a fresh terminal, so one
        // instance can serve several rows; the Printec rows differ only in the Dialect they pass.
        Factory printecClassic = new Factory() {
            public PosTerminal create(Link l, Settings s) {
                return new PrintecTerminal(l, PrintecTerminal.Dialect.classic());
            }
        };
        Factory printecOtp = new Factory() {
            public PosTerminal create(Link l, Settings s) {
                return new PrintecTerminal(l, PrintecTerminal.Dialect.otp());
            }
        };
        Factory payten = new Factory() {
            public PosTerminal create(Link l, Settings s) {
                return new PaytenTerminal(l);
            }
        };
        Factory hypercom = new Factory() {
            public PosTerminal create(Link l, Settings s) {
                return new HypercomTerminal(l);
            }
        };

        add("Alpha Bank", "Verifone - Printec", "usb", printecClassic);
        add("Banca Transilvania", "Printec", "usb", printecClassic);
        add("Banca Transilvania", "Verifone - Printec", "usb", printecClassic);
        // Rows with a null factory stay listed so they can be chosen, but supportedOnTablet
        // reports false for them and create refuses them.
        add("Banca Transilvania", "Verifone - PrintecDLL", "usb", null);
        add("Banca Transilvania", "SmartPay", "usb", new Factory() {
            public PosTerminal create(Link l, Settings s) {
                return new SmartPayTerminal(l);
            }
        });
        add("Banca Transilvania", "Ingenico - SmartPay", "usb", new Factory() {
            public PosTerminal create(Link l, Settings s) {
                return new SmartPayTerminal(l);
            }
        });
        add("Banca Transilvania", "Newland - Hypercom", "usb", hypercom);
        add("BCR", "Ingenico - GlobalPayments", "usb", new Factory() {
            public PosTerminal create(Link l, Settings s) {
                return new GlobalPaymentsTerminal(l, s.idTerminal);
            }
        });
        add("BRD", "Newland - Hypercom", "usb", hypercom);
        add("BRD", "Ingenico - Asseco", "usb", payten);
        add("CEC", "Newland - Hypercom", "usb", hypercom);
        add("Datecs", "DatecsPay", "usb", null);
        add("FirstBank", "FirstBank - WireCard", "usb", null);
        add("Garanti", "Verifone - Vmac", "usb", new Factory() {
            public PosTerminal create(Link l, Settings s) {
                return new VmacTerminal(l);
            }
        });
        add("Libra", "Newland - Hypercom", "usb", hypercom);
        add("MyPos", "MyPos - Pinpad", "usb", null);
        add("OTP", "Printec", "usb", printecOtp);
        add("OTP", "Verifone - Printec", "usb", printecOtp);
        add("OTP", "Verifone - PrintecDLL", "usb", null);
        add("Raiffeisen Bank", "Printec", "usb", printecOtp);
        add("Raiffeisen Bank", "Verifone - Printec", "usb", printecOtp);
        add("Raiffeisen Bank", "Verifone - PrintecDLL", "usb", null);
        add("ING Bank", "Payten", "usb", payten);
        add("ING Bank", "Ingenico - Asseco", "usb", payten);
        add("ING Bank", "Ingenico - Mellon", "usb", new Factory() {
            public PosTerminal create(Link l, Settings s) {
                return new MellonTerminal(l, s.idTerminal);
            }
        });
        add("Unicredit", "Ingenico - Ingenio", "usb", new Factory() {
            public PosTerminal create(Link l, Settings s) {
                return new IngenioTerminal(l);
            }
        });
        add("Unicredit", "Verifone - PrintecDLL", "usb", null);
        add("Unicredit", "NexGo", "usb", new Factory() {
            public PosTerminal create(Link l, Settings s) {
                return new PrintecTerminal(l, PrintecTerminal.Dialect.nexGo());
            }
        });
        // The tcp rows default to a network link; this factory is the only one that reads the
        // client id, secret and store id from Settings.
        add("VivaWallet", "VivaWallet", "tcp", new Factory() {
            public PosTerminal create(Link l, Settings s) {
                return new VivaWalletTerminal(l, s.vivaClientId, s.vivaClientSecret, s.storeId);
            }
        });
        add("Acceptator numerar", "Cashmatic", "tcp", null);
    }

    private PosCatalog() {}

    /**
     * Distinct bank names in first-registration order; the contains check keeps a bank with
     * several devices to a single entry.
     */
    public static List<String> banks() {
        List<String> banks = new ArrayList<String>();
        for (Entry e : ENTRIES) {
            if (!banks.contains(e.bank)) {
                banks.add(e.bank);
            }
        }
        return Collections.unmodifiableList(banks);
    }

    /**
     * Devices of one bank in registration order; an unknown or null bank gives an empty list
     * rather than an error.
     */
    public static List<String> devices(String bank) {
        List<String> devices = new ArrayList<String>();
        for (Entry e : ENTRIES) {
            if (e.bank.equals(bank)) {
                devices.add(e.device);
            }
        }
        return Collections.unmodifiableList(devices);
    }

    /** False for combinations only the VelreLor desktop agent drives. */
    public static boolean supportedOnTablet(String bank, String device) {
        // Returns false both for unknown pairs and for desktop-only ones, so it cannot tell them
        // apart; defaultLink returns null only for unknown pairs.
        Entry e = find(bank, device);
        return e != null && e.create != null;
    }

    /**
     * Returns null when the pair is not in the table.
     */
    public static String defaultLink(String bank, String device) {
        Entry e = find(bank, device);
        return e == null ? null : e.link;
    }

    /**
     * Passes empty Settings, which suits only devices whose factory reads no settings.
     */
    public static PosTerminal create(String bank, String device, Link link) {
        return create(bank, device, link, new Settings());
    }

    public static PosTerminal create(String bank, String device, Link link, Settings settings) {
        Entry e = find(bank, device);
        // The checks run in this order, so an unknown pair is reported before a desktop-only one,
        // and both before a missing link; each failure throws IllegalArgumentException with a
        // message for the user.
        if (e == null) {
            throw new IllegalArgumentException("Combinatia banca \"" + bank
                    + "\" / echipament \"" + device + "\" nu este cunoscuta.");
        }
        if (e.create == null) {
            throw new IllegalArgumentException("Echipamentul \"" + device
                    + "\" (" + bank + ") merge doar cu agentul VelreLor de pe calculator,"
                    + " nu direct de pe tableta.");
        }
        if (link == null) {
            throw new IllegalArgumentException("Lipseste legatura cu terminalul (USB, Bluetooth sau retea).");
        }
        // A null settings is replaced by empty defaults, so factories never receive null.
        return e.create.create(link, settings == null ? new Settings() : settings);
    }

    /**
     * Linear scan that returns the first row whose bank and device match exactly, case included; a
     * null name never matches, because equals on a registered non-null name returns false.
     */
    private static Entry find(String bank, String device) {
        for (Entry e : ENTRIES) {
            if (e.bank.equals(bank) && e.device.equals(device)) {
                return e;
            }
        }
        return null;
    }
}
