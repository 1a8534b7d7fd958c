/*
 * Turns a numeric error code from the cash register into a Romanian instruction for the operator,
 * and says whether that code is cleared by a Z report. The static block fills MESSAGES once when
 * the class loads. After that, message only reads the map and falls back to a generic text quoting
 * the code. needsZ is a fixed test that does not consult the map, so the two can be changed
 * independently.
 */
package ro.velrelor.app.fiscal;

import java.util.HashMap;
import java.util.Map;

/**
 * Human-readable Romanian messages for the error codes of the Partner cash registers, so the
 * operator sees what to do instead of a bare error number.
 */
final class PartnerErrors {

    // Conditions that need an action on the register itself (not on the invoice).
    static final int OVER_24H = 40; // more than 24h since the fiscal day opened -> Z report
    /**
     * BATTERY_LOW is named like OVER_24H but is not among the codes needsZ accepts. Its message
     * asks the operator to charge the register instead.
     */
    static final int BATTERY_LOW = 52;

    /**
     * Keys are the register's codes and each is put only once, so no entry overwrites another.
     * Codes with no entry, such as 79 to 223, get the generic text from message.
     */
    private static final Map<Integer, String> MESSAGES = new HashMap<>();

    static {
        // Codes 1 to 39 refuse the current key, item, price, barcode, cash movement or receipt.
        // Most are fixed on the receipt or in the register's programming.
        put(1, "Functie interzisa pe casa.");
        put(2, "Lipseste operatorul pe casa.");
        put(3, "Cantitate eronata.");
        put(4, "Operatie interzisa pe casa.");
        put(5, "Pretul introdus este gresit.");
        put(6, "Tasta TOTAL este interzisa acum.");
        put(7, "Tasta CREDIT este interzisa acum.");
        put(8, "Tasta CEC este interzisa acum.");
        put(9, "Eroare la programarea datelor pe casa.");
        put(10, "Codul de bare introdus este gresit.");
        put(11, "Bonul are prea multe articole (maxim 120).");
        put(12, "Articolul (PLU) nu exista pe casa.");
        put(13, "Parola este gresita.");
        put(14, "Eroare de introducere.");
        // Code 15 means a receipt is already open. Its text tells the operator to void or close it
        // on the device itself, since that cannot be done on the invoice.
        put(15, "Casa este in vanzare: un bon este deja deschis. Anuleaza-l sau inchide-l de pe aparat.");
        put(16, "Depasire numerar in sertar.");
        put(17, "Suma depusa (intrare de numerar) este prea mare.");
        put(18, "Suma retrasa (iesire de numerar) este prea mare.");
        put(19, "Pret invalid.");
        put(20, "Eroare de pret.");
        put(21, "Codul fiscal al clientului trebuie sa aiba cel putin 2 caractere.");
        put(22, "Lipseste numarul fiscal al casei.");
        // Codes whose text ends in a call for service are ones the operator cannot clear alone.
        put(23, "Eroare la scrierea in memoria fiscala. Cheama service-ul.");
        put(24, "Cota de TVA a produsului nu este valida pe casa.");
        put(25, "Departamentul produsului nu exista pe casa.");
        put(26, "S-a depasit limita de 30 de modificari.");
        put(27, "Memoria fiscala este plina. Cheama service-ul.");
        put(28, "Memoria fiscala a fost inlocuita.");
        put(29, "Memoria fiscala este aproape plina.");
        put(30, "S-a depasit limita de vanzare.");
        put(31, "S-a atins limita de 15 schimbari.");
        put(32, "Nu este destul numerar in sertar.");
        put(33, "Eroare de data pe casa.");
        put(34, "Memoria fiscala este deconectata. Cheama service-ul.");
        put(35, "S-a depasit limita bonului.");
        put(36, "S-a depasit limita de pret.");
        put(37, "Casa cere un raport inainte de a continua.");
        put(38, "Codul de bare exista deja.");
        put(39, "Eroare de secventa a tastelor.");
        // Codes 40 to 78 cover the fiscal day, fiscal and working memory, the GPRS, GSM, server
        // and TPM modules, and the SD card journal.
        put(OVER_24H, "Au trecut 24 de ore de la deschiderea zilei fiscale: emite raportul Z.");
        // 40, 41, 48 and 58 are the codes needsZ reports, each telling the operator to issue a Z
        // report. Code 37 also asks for a report but is not among them.
        put(41, "Trebuie emis raportul Z.");
        put(42, "Bonul nu a fost gasit.");
        put(43, "Ultimul raport Z nu a fost trimis la server (ANAF).");
        put(44, "Returul nu este permis.");
        put(45, "Seria casei nu este programata.");
        put(46, "Matricea casei nu este programata.");
        put(47, "A trecut termenul de revizie. Cheama service-ul.");
        put(48, "S-a depasit valoarea zilnica maxima: emite raportul Z.");
        put(49, "S-a depasit suma admisa.");
        put(50, "Casa nu este fiscalizata.");
        put(51, "Casa este blocata.");
        put(BATTERY_LOW, "Bateria casei este descarcata. Pune casa la incarcat.");
        put(53, "Eroare la pornirea modulului GPRS.");
        put(54, "Eroare la conectarea la reteaua GSM.");
        put(55, "Eroare la conectarea la serverul ANAF.");
        put(56, "Eroare la citirea orei din reteaua GSM.");
        put(57, "Eroare la pornirea modulului TPM.");
        put(58, "Raportul zilnic nu a fost inchis: emite raportul Z.");
        put(59, "Raportul pe articole (PLU) nu a fost sters.");
        put(60, "Raportul pe articole al terminalului nu a fost sters.");
        put(61, "Raportul pe departamente nu a fost sters.");
        put(62, "Numele exista deja.");
        put(63, "S-a depasit limita de raportare.");
        put(64, "Cipul de memorie este defect. Cheama service-ul.");
        put(65, "Eroare de memorie de sistem.");
        put(66, "Eroare de memorie de date.");
        put(67, "Memoria de lucru este aproape plina.");
        put(68, "Memoria de lucru este plina.");
        put(69, "Eroare de autorizare a casei.");
        put(70, "Cardul SD lipseste sau este defect.");
        put(71, "Eroare de fisiere pe cardul SD.");
        put(72, "Eroare de baza de date pe cardul SD.");
        put(73, "Cardul SD este inregistrat pe alta casa.");
        put(74, "Jurnalul electronic nu este inregistrat.");
        put(75, "Cardul SD este deja inregistrat.");
        put(76, "Cardul SD este inchis.");
        put(77, "Cardul SD este aproape plin.");
        put(78, "Cardul SD este plin.");
        // Codes 224 to 239 report hardware conditions such as paper out, a disconnected display,
        // keyboard or printer, a weak memory battery, overheating and an open cover.
        put(224, "S-a terminat hartia. Pune o rola noua.");
        put(225, "Afisajul casei este deconectat.");
        put(226, "Afisajul pentru client este deconectat.");
        put(227, "Tastatura casei este deconectata.");
        put(228, "Imprimanta casei este deconectata.");
        put(229, "Eroare la resetarea casei.");
        put(230, "Memoria fiscala este deconectata.");
        put(231, "Bateria memoriei casei este sub 90%.");
        put(232, "Bateria memoriei casei este deconectata.");
        put(233, "Imprimanta casei s-a supraincalzit. Asteapta putin.");
        put(234, "Eroare de memorie flash.");
        put(235, "Eroare la ceasul casei.");
        put(236, "Eroare la memoria fiscala.");
        put(237, "Eroare de data in calendarul casei.");
        put(238, "Cardul SD este deconectat.");
        put(239, "Capacul casei este deschis.");
    }

    /**
     * Not instantiable, since only the static members are used.
     */
    private PartnerErrors() {}

    /**
     * Private, so only the static block above can fill the table.
     */
    private static void put(int code, String message) {
        MESSAGES.put(code, message);
    }

    /** The helpful message for a register error code, or a generic one for an unknown code. */
    static String message(int code) {
        // The int is boxed for the lookup. A missing key gives null and falls through to the
        // generic text.
        String m = MESSAGES.get(code);
        if (m != null) return m;
        // For example, message(100) returns Casa de marcat a refuzat operatia (cod 100).
        return "Casa de marcat a refuzat operatia (cod " + code + ").";
    }

    /** True for an error that the operator clears by issuing a Z report on the register. */
    static boolean needsZ(int code) {
        // These are exact comparisons rather than a map lookup, so editing a message never changes
        // which codes count as needing a Z report.
        return code == OVER_24H || code == 41 || code == 48 || code == 58;
    }
}
