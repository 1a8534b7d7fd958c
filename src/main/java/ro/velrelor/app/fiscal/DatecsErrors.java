/*
 * Turns an error code of a Datecs or Partner FP register (a signed digit string such as "-111024",
 * as DatecsProtocol.DeviceError carries it) into a Romanian instruction for the operator, and says
 * whether a Z report clears it. The static block fills MESSAGES once; needsZ is a fixed test.
 */
package ro.velrelor.app.fiscal;

import java.util.HashMap;
import java.util.Map;

/**
 * Mesaje pe intelesul operatorului pentru codurile de eroare ale caselor Datecs si Partner FP.
 */
final class DatecsErrors {

    /** Au trecut 24 de ore de la deschiderea zilei fiscale: raportul Z e obligatoriu. */
    static final String OVER_24H = "-111024";

    private static final Map<String, String> MESSAGES = new HashMap<>();

    static {
        put("-111002", "Casa a gasit date gresite in comanda. Verifica liniile bonului.");
        put("-111003", "Casa nu poate face operatia acum.");
        put("-111005", "Cota de TVA aleasa nu este permisa pe casa.");
        put("-111006", "Cantitatea inmultita cu pretul depaseste limita casei.");
        put("-111008", "Grupa de TVA este in afara domeniului casei.");
        put("-111009", "Departamentul nu exista pe casa.");
        put("-111015", "Pe casa este deja un bon deschis. Anuleaza-l sau inchide-l de pe aparat.");
        put("-111016", "Bonul este deja inchis pe casa.");
        put("-111017", "Nu este destul numerar in casa.");
        put("-111018", "Plata a inceput deja pe bon; bonul trebuie inchis.");
        put("-111019", "Bonul are numarul maxim de vanzari. Inchide-l si continua pe alt bon.");
        put(OVER_24H, "Au trecut 24 de ore de la deschiderea zilei fiscale: emite raportul Z.");
        put("-111031", "Valoarea este prea mare pentru casa.");
        put("-111033", "Pretul este prea mare pentru casa.");
        put("-111046", "Pe casa este deschis un bon nefiscal. Inchide-l de pe aparat.");
        put("-111047", "Pe casa este deschis un bon fiscal. Anuleaza-l sau inchide-l de pe aparat.");
        put("-111050", "Plata nu a inceput pe bon.");
        put("-111061", "Tipul de plata nu este permis pe casa.");
        put("-111071", "Pretul negativ nu este permis pe casa.");
        put("-100402", "Capul de tiparire al casei este supraincalzit. Asteapta putin.");
        put("-100403", "S-a terminat hartia. Pune o rola noua.");
        put("-100404", "Capacul imprimantei casei este deschis.");
        put("-112006", "S-a terminat hartia. Pune o rola noua.");
        put("-112007", "Capacul imprimantei casei este deschis.");
        put("-112004", "Data sau ora casei nu sunt corecte.");
        put("-100114", "Memoria fiscala este plina. Cheama service-ul.");
        put("-105010", "Jurnalul electronic este plin. Cheama service-ul.");
        put("-110104", "Casa nu este fiscalizata.");
    }

    private DatecsErrors() {}

    private static void put(String code, String message) {
        MESSAGES.put(code, message);
    }

    /** Mesajul pentru codul casei, sau unul general pentru un cod necunoscut. */
    static String message(String code) {
        String m = MESSAGES.get(code);
        if (m != null) return m;
        return "Casa de marcat a refuzat operatia (cod " + code + ").";
    }

    /** True doar pentru codurile pe care le rezolva raportul Z. */
    static boolean needsZ(String code) {
        return OVER_24H.equals(code);
    }
}
