/*
 * Runs card payments, batch settlement and journal lookups on a payment terminal over a Link,
 * using framed TLV messages with ENQ/ACK/NAK handshaking. A public call (sale, settlement) goes
 * through run, which opens the link and hands off to exchange: login probes the terminal with ENQ,
 * the prebuilt frame is written, and receive acknowledges, validates and decodes reply frames that
 * parseSale or parseSettlement turn into an Outcome. When a sale gets no final reply, resync walks
 * the terminal journal looking for its uniqueId, and listenLate can later wait on the still-open
 * link for the delayed answer. The fields busy, cancelled, awaitingLate, uniqueId and lateSale
 * carry state between these steps, so cancel, listenLate and resync depend on what the last run
 * left behind.
 */
package ro.velrelor.app.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Protocolul ECR pentru terminale Smart Pay, peste o legatura {@link Link}.
 *
 * Particularitatile anti-dublura la Sale:
 *   • fiecare Sale are un uniqueID nou (12 cifre, yyMMddHHmmss, mereu crescator); retransmisia reutilizeaza
 *     ACELASI cadru; dupa timeout asteptam raspunsul final si, daca nu vine, cautam plata in jurnalul
 *     terminalului.
 *   • toate sumele sunt in bani (1 leu = 100).
 */
public final class SmartPayTerminal implements PosTerminal {

    /**
     * Link-layer control bytes: ENQ probes the terminal, ACK/NAK accept or reject a frame, STX/ETX
     * delimit a frame, and EOT is written when this side gives up on an exchange.
     */
    static final int ENQ = 0x05, ACK = 0x06, NAK = 0x15, STX = 0x02, ETX = 0x03, EOT = 0x04;

    /**
     * Command codes, written as a single raw byte in the TAG_COMMAND field of a request.
     */
    static final int CMD_SALE = 0x02, CMD_SETTLEMENT = 0x03, CMD_REPORT_INIT = 0x04, CMD_REPORT_RECORD = 0x05;

    // campuri TLV
    static final int TAG_COMMAND = 0xA000, TAG_AMOUNT = 0xA001, TAG_CURRENCY_NAME = 0xA002, TAG_CURRENCY_CODE = 0xA003,
            TAG_INDEX = 0xA004, TAG_CASHBACK = 0xA007, TAG_UNIQUE_ID = 0xA008, TAG_RESULT = 0xA100,
            TAG_MERCHANT = 0xA104, TAG_TERMINAL = 0xA103, TAG_DATE = 0xA105, TAG_APPROVED_AMOUNT = 0xA106,
            TAG_HOST_CODE = 0xA107, TAG_HOST_TEXT = 0xA108, TAG_STAN = 0xA109, TAG_RRN = 0xA10A,
            TAG_AUTH_CODE = 0xA10B, TAG_PAN = 0xA10C, TAG_CARD_LABEL = 0xA113, TAG_TYPE = 0xA112,
            TAG_BATCH = 0xA10F, TAG_TOTAL = 0xA110, TAG_COUNT = 0xA10E, TAG_ECHO_ID = 0xA117;

    /**
     * TRIES caps command resends, received NAKs and garbled frames before EOT, and is also the ENQ
     * round count used by ask; ENQ_ATTEMPTS is the ENQ round count before a sale or settlement,
     * about 20 s at the default enqWaitMs.
     */
    static final int TRIES = 3, ENQ_ATTEMPTS = 20;
    /** Timpi in ms; statici ca testele sa-i poata reduce. */
    static int enqWaitMs = 1000, commandAckWaitMs = 5000, interByteWaitMs = 3000;
    /**
     * Overall wait for the final answer of a sale or settlement; each resend in receive can push
     * the deadline out to a full budget again.
     */
    static int maxWaitMs = 180000;
    /**
     * Wait budget for each single journal request made during resync.
     */
    static int reportWaitMs = 20000;

    private final Link link;
    /** uniqueId-ul ultimei plati. */
    private String uniqueId;
    /**
     * The three flags are volatile so a cancel() or busy()/awaitingLate() call from another thread
     * sees values written by the polling loops in login, receive and pause.
     */
    private volatile boolean busy;
    private volatile boolean cancelled;
    /**
     * True only when a sale ended without a final answer and the link was left open for
     * listenLate; run's finally skips close() only in that case.
     */
    private volatile boolean awaitingLate;
    /** uniqueId nou pentru fiecare cerere de plata; injectabil pentru teste. */
    Supplier<String> newUniqueId = () -> nextUniqueId(new Date());

    /** Suma platii curente, in bani. */
    private long amountBani;

    /** Cate inregistrari din jurnal cautam cel mult la resync. */
    static final int RESYNC_MAX = 60;
    /**
     * Pause between repeated sales after an early card, and the total window within which sale
     * keeps repeating.
     */
    static int cardTooEarlyPauseMs = 3000, cardTooEarlyWindowMs = 60000;

    public SmartPayTerminal(Link link) {
        this.link = link;
    }

    @Override
    public boolean busy() {
        return busy;
    }

    @Override
    public boolean cancel() {
        // Only raises a flag; login, receive and pause notice it on their next pass, which in
        // receive can take up to the 1 s read. When nothing is in progress the flag is left
        // untouched.
        if (!busy) return false;
        cancelled = true;
        return true; // intrarea ramane ocupata pana cand tranzactia se intrerupe efectiv
    }

    @Override
    public void close() {
        // Close errors are swallowed so this can run from finally blocks and error paths without
        // masking the real outcome.
        try {
            link.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Repeta plata (cu uniqueId nou) cat timp clientul pune cardul prea devreme, cel mult
     * cardTooEarlyWindowMs.
     */
    @Override
    public Outcome sale(long amountBani) {
        // Kept so resync can reject journal records whose approved amount differs from this
        // payment.
        this.amountBani = amountBani;

        // Example: with a 60000 ms window and 3000 ms pause, a failure at 57500 ms gives
        // now()+3000 past the deadline, so the loop returns the early-card message instead of
        // pausing once more.
        long deadline = now() + cardTooEarlyWindowMs;
        Outcome outcome;
        do {
            // Every attempt gets a fresh uniqueId that is also stored in the field, so receive and
            // resync only match the latest attempt; resends inside run reuse these exact frame
            // bytes.
            outcome = run(saleFrame(amountBani, uniqueId = newUniqueId.get(), true), true);
            if (!cardTooEarly(outcome)) return outcome;
            // Checked before pausing so the last attempt is never followed by a pointless wait.
            if (now() + cardTooEarlyPauseMs >= deadline)
                return declined(outcome, "Clientul a pus cardul prea devreme (\u201eSCOATETI CARDUL\u201d) de "
                        + "mai multe ori; plata NU a trecut. Spune-i sa scoata cardul si sa-l puna abia "
                        + "dupa ce apare suma pe terminal, apoi incearca din nou.");
        } while (pause(cardTooEarlyPauseMs));
        // Reached only when pause returns false, that is when cancel() or a thread interrupt
        // arrived during the wait between attempts.
        return declined(outcome, "Operatiune anulata.");
    }

    /** Terminalul a cerut scoaterea cardului: cod 1 si status "EC" sau textul "SCOATETI CARDUL". */
    static boolean cardTooEarly(Outcome outcome) {
        // Only a failed outcome with result code 1 qualifies; status and text come from the keys
        // fill writes, and a missing key leaves both checks false.
        if (outcome.ok || outcome.resultCode != 1) return false;
        String status = outcome.sale.get("statusTranzactie");
        String text = outcome.sale.get("raspunsTranzactie");
        // Uppercasing with Locale.ROOT keeps the prefix match independent of the device locale.
        return "EC".equals(status) || text != null && text.toUpperCase(Locale.ROOT).startsWith("SCOATETI CARDUL");
    }

    /** Pauza care poate fi intrerupta de cancel(); false daca a fost anulata. */
    private boolean pause(int ms) {
        // Marks the terminal busy so cancel() is accepted during the wait between attempts; the
        // finally clears both flags, so a cancel seen here does not leak into the next run.
        busy = true;
        try {
            // Sleeps in slices of at most 100 ms so a cancel is noticed within that time;
            // Math.max(1, ...) keeps each slice at least 1 ms.
            for (long until = now() + ms; now() < until; ) {
                if (cancelled) return false;
                try {
                    Thread.sleep(Math.min(100, Math.max(1, until - now())));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and treats the interrupt like a
                    // cancel.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return !cancelled;
        } finally {
            busy = false;
            cancelled = false;
        }
    }

    @Override
    public Outcome settlement() {
        // With uniqueId null, receive will not capture a late sale reply as lateSale during
        // settlement, and a later resync has nothing to search for.
        uniqueId = null;
        return run(settlementFrame(), false);
    }

    /**
     * uniqueId of the last sale attempt, or null after a settlement.
     */
    String lastUniqueId() {
        return uniqueId;
    }

    /**
     * Common driver for sale and settlement: resets per-request flags, opens the link if needed,
     * delegates to exchange and maps link failures to an Outcome.
     */
    private Outcome run(byte[] frame, boolean isSale) {
        cancelled = false;
        busy = true;
        awaitingLate = false;
        Outcome outcome = new Outcome();
        // Set by exchange just before the frame is written, so the IOException handler can tell an
        // unsent request (SG-2004) from one whose result is unknown.
        boolean[] sentOnce = new boolean[1];
        try {
            // The link can still be open when an earlier sale left awaitingLate set and listenLate
            // was never called; it is then reused.
            if (!link.isOpen()) link.open();
            return exchange(outcome, frame, isSale, sentOnce);
        } catch (IOException ioe) {
            awaitingLate = false; // portul a cazut: n-avem pe unde astepta
            close();
            // Once the frame may have left, the payment could have started, so the outcome is
            // unknown rather than declined.
            if (sentOnce[0])
                return timeout(outcome, true, "Legatura cu terminalul s-a intrerupt dupa trimiterea cererii. "
                        + "Verifica pe terminal daca plata a trecut inainte sa o repeti.");
            outcome.ok = false;
            // Failure before anything was sent: SG-2004 with the link's message appended when it
            // has one.
            outcome.errorCode = "SG-2004";
            outcome.info = "Verificati terminalul POS. " + (ioe.getMessage() == null ? "" : ioe.getMessage());
            return outcome;
        } finally {
            // The link stays open only for a pending late answer so listenLate can read it on the
            // same connection; every other path closes it here.
            if (!awaitingLate) close();
            busy = false;
            cancelled = false;
        }
    }

    /**
     * Sequence for one request: ENQ login, frame write, then receive, with the final fields parsed
     * according to isSale; a sale without an answer tries resync before reporting a timeout.
     */
    private Outcome exchange(Outcome outcome, byte[] frame, boolean isSale, boolean[] sentOnce) throws IOException {
        String stop = login(outcome, ENQ_ATTEMPTS, true);
        if (stop != null) {
            if (stop.equals("cancel")) return declined(outcome, "Operatiune anulata.");
            // cererea nu a plecat: terminalul nu raspunde sau refuza legatura
            timeout(outcome, false, "");
            if (!stop.isEmpty()) {
                outcome.info = stop;
            }
            return outcome;
        }
        // Set before the write so an IOException thrown by the write itself is also treated as
        // possibly sent.
        sentOnce[0] = true;
        link.write(frame);
        // Sale replies are filtered by echo id against uniqueId; settlement replies must satisfy
        // SETTLEMENT, i.e. carry no approved amount. wantFields lets a cancel shorten the wait.
        Reply reply = receive(outcome, frame, maxWaitMs, isSale ? uniqueId : null,
                isSale ? null : SETTLEMENT, true, null);
        if (reply.fields != null) {
            return isSale ? parseSale(outcome, reply.fields) : parseSettlement(outcome, reply.fields);
        }
        // refused is set only after three NAKs of the command itself, which means the terminal
        // never started the payment, so this is a definite decline.
        if (reply.refused)
            return declined(outcome, "Terminalul a refuzat cererea de 3 ori (NAK). "
                    + "Plata NU a pornit, clientul nu a fost taxat; incearca din nou.");
        if (reply.cancelled) {
            // o plata anulata din aplicatie poate totusi raspunde mai tarziu, deci nu e refuzata
            awaitingLate = isSale;
            return timeout(outcome, true, null);
        }
        if (isSale) {
            // No abort here: resync may issue up to 1 + RESYNC_MAX journal requests, each allowed
            // reportWaitMs.
            Outcome resolved = resync(outcome, null);
            if (resolved != null) return resolved;
            awaitingLate = !reply.garbled; // dupa tacere mai ascultam raspunsul intarziat; dupa cadre stricate nu
        }
        // A null text selects the default unknown-result message in timeout.
        timeout(outcome, true, reply.garbled
                ? "Raspunsul terminalului a ajuns stricat de 3 ori. Verifica pe terminal daca plata a trecut"
                + " inainte sa o repeti." : null);
        return outcome;
    }

    // ====================== sondare legatura + cadrare + ACK/NAK ======================

    /**
     * null cand terminalul a confirmat ENQ; "cancel" la anulare; altfel motivul (gol daca terminalul
     * n-a confirmat niciun ENQ).
     */
    private String login(Outcome outcome, int rounds, boolean checkCancel) throws IOException {
        // Counts NAKs seen before any STX across all rounds; rounds without a NAK do not reset it.
        int naks = 0;
        for (int i = 0; i < rounds; i++) {
            if (checkCancel && cancelled) return "cancel";
            link.write(b(ENQ));
            // Each round waits up to enqWaitMs; a single chunk may hold a mix of control bytes and
            // a stale frame.
            byte[] raw = read(enqWaitMs);
            int ack = indexOf(raw, ACK), nak = indexOf(raw, NAK), stx = indexOf(raw, STX);
            // An ACK counts only when it precedes any STX, because bytes after an STX belong to a
            // frame body.
            if (ack >= 0 && (stx < 0 || ack < stx)) return null;
            // A leftover frame is only logged in outcome.raw, never acknowledged, and the next
            // round sends another ENQ.
            if (stx >= 0) outcome.raw = join(outcome.raw, "ramas: " + hex(raw)); // un cadru ramas de la o cerere anterioara
            // 3 NAK-uri inainte de orice cadru: terminalul refuza legatura
            if (nak >= 0 && (stx < 0 || nak < stx) && ++naks >= TRIES) {
                link.write(b(EOT));
                return "Terminalul POS refuza legatura (NAK). Nu s-a trimis nicio plata.";
            }
        }
        // Every round timed out or produced only stale frames.
        return ""; // terminalul n-a confirmat niciun ENQ
    }

    private static long now() {
        // Monotonic milliseconds, so every deadline here is unaffected by wall-clock changes.
        return System.nanoTime() / 1_000_000;
    }

    /**
     * A header announcing more than 4096 body bytes is treated as corrupt at once instead of
     * waiting for bytes that will not come.
     */
    static final int MAX_BODY = 0x1000; // lungimea maxima acceptata a corpului unui cadru

    /**
     * Asteapta un cadru de raspuns valid, confirmand fiecare cadru (ACK) si cerand retransmiterea celor
     * stricate (NAK). Cat timp terminalul n-a confirmat comanda, o retrimite, cel mult de 3 ori.
     * Cu wantFields, anularea din aplicatie scurteaza asteptarea la 3s.
     */
    private Reply receive(Outcome outcome, byte[] frame, int budget, String expectedUid,
                          Predicate<Map<Integer, byte[]>> wanted, boolean wantFields, BooleanSupplier abort)
            throws IOException {
        // Reads in 1 s chunks until the deadline, assembling frames byte by byte; frame null means
        // listening only with no resends, expectedUid filters by echo id, wanted filters by
        // content, and abort stops early with an empty Reply.
        Reply reply = new Reply();
        ByteArrayOutputStream frameBuilder = new ByteArrayOutputStream();
        // With no frame there is nothing to resend, so the loop starts as if the command had
        // already been acknowledged.
        boolean awaitingFirstResponse = frame == null;
        // retryAt is when an unacknowledged command is sent again.
        long deadline = now() + budget, retryAt = now() + commandAckWaitMs;
        long lastByteAt = now();
        int dropped = 0, refusals = 0, sends = 1;
        boolean ending = false;
        while (now() < deadline) {
            if (abort != null && abort.getAsBoolean()) return reply;
            if (wantFields && cancelled && !ending) {
                // anulare ceruta: mai asteptam cel mult 3s un raspuns final si nu mai retrimitem comanda
                deadline = Math.min(deadline, now() + 3_000);
                // ending makes the cancel branch run once, and it is what reply.cancelled reports
                // if the shortened deadline passes.
                ending = true;
                awaitingFirstResponse = true;
            }
            // A partial frame stalled longer than interByteWaitMs is logged, discarded and counted
            // as garbled, so a lost tail does not block the loop.
            if (frameBuilder.size() > 0 && now() - lastByteAt > interByteWaitMs) {
                outcome.raw = join(outcome.raw, hex(frameBuilder.toByteArray()));
                frameBuilder.reset();
                if (garbled(++dropped)) {
                    reply.garbled = true;
                    return reply;
                }
            }
            // Resends happen only between frames and only before an ACK. Example with 5000 ms: no
            // ACK after 5 s gives the second send, after 10 s the third, after which the loop just
            // waits; each resend extends the deadline to a full budget.
            if (!awaitingFirstResponse && frameBuilder.size() == 0 && now() >= retryAt) {
                if (sends < TRIES) {
                    link.write(frame);
                    sends++;
                    retryAt = now() + commandAckWaitMs;
                    deadline = Math.max(deadline, now() + budget);
                } else {
                    awaitingFirstResponse = true;
                }
            }
            // The 1 s read bound makes the loop recheck deadline, cancel, abort and resend timing
            // at least once a second.
            byte[] chunk = read(1_000);
            if (chunk.length > 0) lastByteAt = now();
            for (byte chunkByte : chunk) {
                int value = chunkByte & 0xFF;
                // Between frames, bytes other than STX are treated as control bytes or noise.
                if (frameBuilder.size() == 0) {
                    if (value == STX) frameBuilder.write(value);
                    else if (value == ACK) awaitingFirstResponse = true; // terminalul a confirmat comanda
                    else if (value == NAK && !awaitingFirstResponse) {
                        // terminalul a respins comanda: o retrimitem; la al treilea NAK renuntam
                        if (++refusals >= TRIES) {
                            link.write(b(EOT));
                            reply.refused = true;
                            return reply;
                        }
                        if (sends < TRIES) {
                            link.write(frame);
                            sends++;
                            retryAt = now() + commandAckWaitMs;
                            deadline = Math.max(deadline, now() + budget);
                        } else {
                            awaitingFirstResponse = true;
                        }
                    } else {
                        // Unexpected bytes are kept in outcome.raw as two-digit hex for diagnosis.
                        outcome.raw = join(outcome.raw, String.format(Locale.ROOT, "%02X", value));
                    }
                    continue;
                }
                frameBuilder.write(value);
                // STX plus the two length bytes are needed before the frame length is known.
                if (frameBuilder.size() < 3) continue;
                byte[] buffered = frameBuilder.toByteArray();
                int length = ((buffered[1] & 0xFF) << 8) | (buffered[2] & 0xFF);
                // A full frame is STX, two length bytes, body, ETX and two CRC bytes, i.e. length
                // + 6; a 20-byte body completes at 26 buffered bytes.
                if (length > MAX_BODY || buffered.length >= length + 6) {
                    frameBuilder.reset();
                    outcome.raw = join(outcome.raw, hex(buffered));
                    // A bad frame is NAKed so the terminal resends it; the third bad frame in this
                    // call ends it with EOT.
                    if (length > MAX_BODY || !valid(buffered)) {
                        if (garbled(++dropped)) {
                            reply.garbled = true;
                            return reply;
                        }
                        continue;
                    }
                    // Every valid frame is acknowledged, including ones ignored below, so the
                    // terminal does not keep retransmitting them.
                    link.write(b(ACK));
                    Map<Integer, byte[]> fields = fields(buffered);
                    String uid = text(fields, TAG_ECHO_ID);
                    // raspuns pentru alt uniqueId: il ignoram
                    if (expectedUid != null && !uid.isEmpty() && !uid.equals(expectedUid)) continue;
                    if (wanted != null && !wanted.test(fields)) {
                        // raspunsul final al platii curente, sosit in timpul altei cereri
                        if (uniqueId != null && uid.equals(uniqueId) && !fields.containsKey(TAG_TYPE)) {
                            lateSale = fields;
                            return reply;
                        }
                        continue;
                    }
                    reply.fields = fields;
                    return reply;
                }
            }
        }
        // Deadline passed without a usable frame; cancelled is reported only if a cancel had
        // shortened the wait.
        reply.cancelled = ending;
        return reply;
    }

    /** Cere retransmiterea (NAK); la a treia bucata stricata renunta (EOT) si intoarce true. */
    private boolean garbled(int dropped) throws IOException {
        // dropped counts per receive call: the first and second bad frames get NAK, the third gets
        // EOT and ends the wait.
        if (dropped >= TRIES) {
            link.write(b(EOT));
            return true;
        }
        link.write(b(NAK));
        return false;
    }

    /** Cauta plata curenta in jurnalul terminalului dupa ce raspunsul s-a pierdut; null daca n-o gaseste. */
    private Outcome resync(Outcome outcome, BooleanSupplier abort) {
        // Snapshot of the sale's uniqueId; without one the journal has nothing to match.
        String seenUid = uniqueId;
        if (seenUid == null || seenUid.isEmpty()) return null;
        // Cleared so only a late reply captured during this search is used.
        lateSale = null;
        try {
            Map<Integer, byte[]> init = ask(outcome, reportInitFrame(), abort);
            // lateSale is checked first because ask returns null when receive stored a late sale
            // reply.
            if (lateSale != null) return lateSale(outcome);
            if (init == null || code(init) != 0) return null;
            int lastIndex;
            try {
                // The count field of the init reply gives the number of records; indices run from
                // count - 1 downward.
                lastIndex = Integer.parseInt(text(init, TAG_COUNT));
                if (lastIndex < 0) return null;
            } catch (NumberFormatException e) {
                return null;
            }
            // de la cea mai recenta inregistrare inapoi, cel mult RESYNC_MAX
            for (int index = lastIndex - 1; index >= Math.max(0, lastIndex - RESYNC_MAX); index--) {
                if (abort != null && abort.getAsBoolean()) return null;
                Map<Integer, byte[]> record = ask(outcome, reportRecordFrame(index), abort);
                if (lateSale != null) return lateSale(outcome);
                // A missing or non-zero record reply ends the whole search with null instead of
                // skipping that record.
                if (record == null || code(record) != 0) return null;
                if (!text(record, TAG_ECHO_ID).equals(seenUid)) continue;
                try {
                    // The amount filter applies only when the record amount parses and amountBani
                    // is positive; an unparsable amount does not exclude the record.
                    long recordAmount = Long.parseLong(text(record, TAG_APPROVED_AMOUNT));
                    if (amountBani > 0 && recordAmount != amountBani) {
                        continue;
                    }
                } catch (NumberFormatException ignored) {
                }
                // Type 0x01 ends the search as declined, type 0x02 is skipped, and any other
                // value, including a missing type (-1), is parsed as a sale.
                int txType = hexByte(record, TAG_TYPE);
                if (txType == 0x01)
                    return declined(outcome, "Plata a fost anulata (void) pe terminal; clientul nu a fost taxat.");
                if (txType == 0x02) continue;
                // Cleared so the outcome carries only this record's fields.
                outcome.sale.clear();
                Outcome resolved = parseSale(outcome, record);
                if (resolved.ok) {
                    resolved.info = "Plata a trecut (gasita in jurnalul terminalului, raspunsul se pierduse).";
                }
                return resolved;
            }
            return null;
        } catch (IOException e) {
            // Any link error ends the search with null, leaving the caller to report a timeout.
            return null; // resync e best-effort
        }
    }

    private Outcome lateSale(Outcome outcome) {
        outcome.sale.clear();
        return parseSale(outcome, lateSale);
    }

    private Map<Integer, byte[]> ask(Outcome outcome, byte[] frame, BooleanSupplier abort) throws IOException {
        // ask does a short ENQ login of TRIES rounds with no cancel check and returns null if the
        // terminal never acknowledged.
        if (login(outcome, TRIES, false) != null) return null;
        link.write(frame);
        // Journal replies must satisfy JOURNAL, and wantFields false means a cancel does not
        // shorten this wait.
        return receive(outcome, frame, reportWaitMs, null, JOURNAL, false, abort).fields;
    }

    /**
     * Asculta raspunsul intarziat al unei plati ramase in asteptare; daca nu vine, cauta plata in jurnal.
     * Inchide legatura la final.
     *
     * @return rezultatul platii, sau null daca nu s-a aflat nimic
     */
    public Outcome listenLate(int budget, BooleanSupplier abort) {
        // Only meaningful after a sale left awaitingLate set; otherwise returns null at once.
        if (!awaitingLate) return null;
        busy = true;
        Outcome outcome = new Outcome();
        try {
            // If the link closed meanwhile, nothing can arrive on it.
            if (!link.isOpen()) {
                awaitingLate = false;
                return null;
            }
            // frame null disables resends; only replies echoing the pending uniqueId, or with no
            // echo id, are accepted.
            Reply reply = receive(outcome, null, budget, uniqueId, null, false, abort);
            if (reply.fields != null) return parseSale(outcome, reply.fields);
            if (abort != null && abort.getAsBoolean()) {
                awaitingLate = false;
                return null;
            }
            return resync(outcome, abort);
        } catch (IOException e) {
            awaitingLate = false;
            return null;
        } finally {
            // Always clears the flag and closes the link, so each pending sale can be listened for
            // only once.
            awaitingLate = false;
            busy = false;
            close();
        }
    }

    /**
     * True from a sale that ended without a final answer until the next listenLate or link
     * failure.
     */
    public boolean awaitingLate() {
        return awaitingLate;
    }

    /**
     * Result of one receive call: fields on success, otherwise one of the flags, or nothing at all
     * on a plain timeout.
     */
    private static final class Reply {
        Map<Integer, byte[]> fields;
        boolean cancelled, garbled, refused;
    }

    // raspunsul final al platii, primit in timpul unei cereri de jurnal
    private Map<Integer, byte[]> lateSale;

    /** Raspunsuri de jurnal: fara uniqueId sau cu tipul tranzactiei. */
    private static final Predicate<Map<Integer, byte[]>> JOURNAL = fields -> !fields.containsKey(TAG_ECHO_ID) || fields.containsKey(TAG_TYPE);

    /** Raspunsul la settlement nu are suma aprobata. */
    private static final Predicate<Map<Integer, byte[]>> SETTLEMENT = fields -> !fields.containsKey(TAG_APPROVED_AMOUNT);

    /**
     * Returns an empty array on timeout or a non-positive count, so callers only test the length.
     */
    private byte[] read(int timeoutMs) throws IOException {
        byte[] chunk = new byte[1024];
        int n = link.read(chunk, 0, chunk.length, timeoutMs);
        if (n <= 0) return new byte[0];
        return Arrays.copyOf(chunk, n);
    }

    /**
     * Checks framing and a CRC over the body only, accepting either CRC byte order. Example: for
     * CRC 0x1234 both trailing pairs 12 34 and 34 12 pass.
     */
    static boolean valid(byte[] frame) {
        if (frame.length < 6 || frame[0] != STX) return false;
        int length = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
        if (frame.length != length + 6 || frame[length + 3] != ETX) return false;
        byte[] body = Arrays.copyOfRange(frame, 3, length + 3);
        int crc = crc16(body);
        int high = (crc >> 8) & 0xFF, low = crc & 0xFF;
        int first = frame[length + 4] & 0xFF, second = frame[length + 5] & 0xFF;
        return (first == low && second == high)
                || (first == high && second == low);
    }

    /**
     * Body is a run of fields, each a two-byte tag, a one-byte length and the value; a truncated
     * field stops parsing, and a repeated tag keeps its last value.
     */
    static Map<Integer, byte[]> fields(byte[] frame) {
        Map<Integer, byte[]> result = new HashMap<>();
        int length = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
        int position = 3, end = length + 3;
        while (position + 3 <= end) {
            int tag = ((frame[position] & 0xFF) << 8) | (frame[position + 1] & 0xFF);
            int len = frame[position + 2] & 0xFF;
            if (position + 3 + len > end) break;
            result.put(tag, Arrays.copyOfRange(frame, position + 3, position + 3 + len));
            position += 3 + len;
        }
        return result;
    }

    static String text(Map<Integer, byte[]> fields, int tag) {
        byte[] value = fields.get(tag);
        // A missing tag yields an empty string, so callers can compare without null checks; ASCII
        // and trimmed.
        return value == null ? "" : new String(value, StandardCharsets.US_ASCII).trim();
    }

    /** Doua cifre hex ASCII, o cifra ASCII sau octetul brut; -1 daca lipseste. */
    static int hexByte(Map<Integer, byte[]> fields, int tag) {
        byte[] value = fields.get(tag);
        if (value == null || value.length == 0) return -1;
        // Example: "0A" gives 10; "0Z" fails to parse and falls through to the raw first byte,
        // 0x30 = 48; a single '7' gives 7; a single raw 0x05 gives 5.
        if (value.length == 2) {
            try {
                return Integer.parseInt(new String(value, StandardCharsets.US_ASCII), 16);
            } catch (NumberFormatException ignored) {
            }
        }
        if (value.length == 1 && value[0] >= '0' && value[0] <= '9') return value[0] - '0';
        return value[0] & 0xFF;
    }

    /** Codul de rezultat al terminalului; -1 daca lipseste. */
    private static int code(Map<Integer, byte[]> fields) {
        return hexByte(fields, TAG_RESULT);
    }

    /**
     * Every key is always written, empty when its tag is missing, so parseSale and parseSettlement
     * never see a null host code.
     */
    private static void fill(Outcome outcome, Map<Integer, byte[]> fields) {
        outcome.sale.put("idTerminal", text(fields, TAG_TERMINAL));
        outcome.sale.put("idComerciant", text(fields, TAG_MERCHANT));
        outcome.sale.put("nrTranzactie", text(fields, TAG_STAN));
        outcome.sale.put("nrBatch", text(fields, TAG_BATCH));
        outcome.sale.put("rrn", text(fields, TAG_RRN));
        outcome.sale.put("codAutorizare", text(fields, TAG_AUTH_CODE));
        outcome.sale.put("nrCard", text(fields, TAG_PAN));
        outcome.sale.put("tipCard", text(fields, TAG_CARD_LABEL));
        outcome.sale.put("statusTranzactie", text(fields, TAG_HOST_CODE));
        outcome.sale.put("raspunsTranzactie", text(fields, TAG_HOST_TEXT));
        outcome.sale.put("uid", text(fields, TAG_ECHO_ID));
        amount(outcome, text(fields, TAG_APPROVED_AMOUNT));
        date(outcome, text(fields, TAG_DATE));
    }

    private static Outcome parseSale(Outcome outcome, Map<Integer, byte[]> fields) {
        fill(outcome, fields);
        int result = code(fields);
        outcome.resultCode = result;
        String hostCode = outcome.sale.get("statusTranzactie");
        String hostText = outcome.sale.get("raspunsTranzactie");
        // codurile bancii 00, Y1 si Y3 inseamna plata aprobata
        if (result == 0 && (hostCode.equals("00") || hostCode.equals("Y1") || hostCode.equals("Y3"))) {
            outcome.ok = true;
            outcome.errorCode = "";
            outcome.info = hostText.isEmpty() ? "Plata acceptata." : hostText;
        } else if (result == 0 && hostCode.isEmpty()) {
            timeout(outcome, true, "Terminalul a raspuns fara codul bancii. Verifica pe terminal / chitanta"
                    + " daca plata a trecut.");
        } else if (result == -1) {
            timeout(outcome, true, "Terminalul a trimis un raspuns fara cod de rezultat. Verifica pe terminal"
                    + " / chitanta daca plata a trecut.");
        } else {
            declined(outcome, declineText(result, hostCode, hostText));
        }
        return outcome;
    }

    private static Outcome parseSettlement(Outcome outcome, Map<Integer, byte[]> fields) {
        fill(outcome, fields);
        // Overwrites the suma fill derived from the approved amount with the batch total.
        amount(outcome, text(fields, TAG_TOTAL)); // la settlement suma e totalul lotului
        int result = code(fields);
        String hostCode = outcome.sale.get("statusTranzactie");
        // Settlement succeeds only with result 0 and host code 00.
        if (result == 0 && hostCode.equals("00")) {
            outcome.ok = true;
            outcome.info = "Lotul a fost inchis.";
        } else {
            declined(outcome, declineText(result, hostCode, outcome.sale.get("raspunsTranzactie")));
        }
        return outcome;
    }

    static String declineText(int code, String hostCode, String hostText) {
        // Example: hostCode "05" gives the suffix " (cod 05)"; an empty or null code gives none.
        String suffix = hostCode == null || hostCode.isEmpty() ? "" : " (cod " + hostCode + ")";
        switch (code) {
            case 0:
            case 1:
                // For codes 0 and 1 the terminal's own text, plus the suffix, wins over the
                // generic message.
                if (hostText != null && !hostText.isEmpty()) return hostText + suffix;
                return code == 0
                        ? "Plata a fost refuzata de banca" + suffix + "."
                        : "Terminalul a raportat o eroare; plata NU a trecut" + suffix + ".";
            case -1:
                return "Terminalul a trimis un raspuns fara cod de rezultat.";
            case 2:
                return "Terminalul nu s-a putut conecta la banca; plata NU a trecut. Verifica legatura la"
                        + " internet a terminalului si incearca din nou.";
            case 4:
                return "Terminalul a respins cererea (parametri de intrare invalizi); plata NU a pornit."
                        + " Incearca din nou.";
            case 5:
                return "Terminalul bancar nu este configurat corect (parametri POS invalizi); plata NU a"
                        + " pornit. Suna la banca.";
            case 6:
                return "Terminalului bancar ii lipseste cheia PIN; plata NU a pornit. Suna la banca.";
            case 9:
                return "Plata a fost anulata pe terminal (tasta Anulare). Clientul nu a fost taxat.";
            case 3:
                return "Tranzactia nu exista in lotul curent al terminalului.";
            default:
                // Covers the remaining 0-255 values from hexByte, printed as two hex digits, e.g.
                // 26 becomes "1A".
                return String.format(Locale.ROOT,
                        "Terminalul a raspuns cu eroarea %02X; plata NU a trecut.", code);
        }
    }

    /**
     * SG-2002 with unknown false marks a definite failure where the customer was not charged.
     */
    private static Outcome declined(Outcome outcome, String text) {
        outcome.ok = false;
        outcome.unknown = false;
        outcome.errorCode = "SG-2002";
        outcome.info = text == null || text.isEmpty() ? "Plata neacceptata." : text;
        return outcome;
    }

    /** Fara raspuns final: rezultat necunoscut (unknown) sau cerere netrimisa; info gol = mesajul implicit. */
    private static Outcome timeout(Outcome outcome, boolean unknown, String info) {
        outcome.ok = false;
        outcome.errorCode = "SG-2003";
        outcome.unknown = unknown;
        outcome.info = info != null && !info.isEmpty() ? info
                : unknown
                ? "Terminalul nu a dat raspunsul final la timp. Verifica pe terminal daca plata a trecut"
                + " inainte sa o repeti."
                : "Terminalul POS nu raspunde (pornit? legat de tableta?). Nu s-a trimis nicio plata.";
        return outcome;
    }

    private static void amount(Outcome outcome, String raw) {
        try {
            if (!raw.isEmpty()) {
                // Example: "000000012345" becomes "123.45"; an unparsable value leaves suma unset.
                outcome.sale.put("suma", String.format(Locale.ROOT, "%.2f", Long.parseLong(raw.trim()) / 100.0));
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /** Data terminalului vine ca yyyyMMddHHmmss. */
    private static void date(Outcome outcome, String raw) {
        String text = raw.trim();
        // Characters 0-3 are the year, 4-5 month, 6-7 day, then hour, minute, second; output is
        // dd.MM.yyyy and HH:mm:ss, and shorter values are ignored.
        if (text.length() >= 14) {
            outcome.sale.put("dataTranzactie",
                    text.substring(6, 8) + "." + text.substring(4, 6) + "." + text.substring(0, 4));
            outcome.sale.put("oraTranzactie",
                    text.substring(8, 10) + ":" + text.substring(10, 12) + ":" + text.substring(12, 14));
        }
    }

    /**
     * Shared by all instances; read and written only inside the synchronized nextUniqueId.
     */
    private static long lastId;

    /** uniqueId din data si ora (yyMMddHHmmss), mereu mai mare decat cel anterior. */
    static synchronized String nextUniqueId(Date now) {
        long candidate = Long.parseLong(new SimpleDateFormat("yyMMddHHmmss", Locale.ROOT).format(now));
        // When two sales fall in the same second, the second gets lastId + 1, so ids stay strictly
        // increasing for the life of the process.
        if (candidate <= lastId) candidate = lastId + 1;
        lastId = candidate;
        // Zero-padded to the 12 digits the frame expects.
        return String.format(Locale.ROOT, "%012d", candidate);
    }

    static byte[] saleFrame(long amountBani, String uniqueId, boolean verify) {
        // Bounds follow the 12-digit amount field: 1 bani up to twelve nines.
        if (amountBani < 1 || amountBani > 999_999_999_999L)
            throw new IllegalArgumentException("Suma trebuie sa fie intre 0,01 si 9.999.999.999,99 lei.");
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        field(fields, TAG_COMMAND, b(CMD_SALE));
        // Amount as 12 ASCII digits, e.g. 1500 bani becomes "000000001500".
        field(fields, TAG_AMOUNT, ascii(String.format(Locale.ROOT, "%012d", amountBani)));
        field(fields, TAG_CURRENCY_NAME, ascii("RON"));
        field(fields, TAG_CURRENCY_CODE, ascii("946")); // codul ISO 4217 pentru RON
        field(fields, TAG_UNIQUE_ID, ascii(uniqueId));
        // verify adds a TAG_CASHBACK field of twelve zeros.
        if (verify) field(fields, TAG_CASHBACK, ascii("000000000000"));
        return frame(fields.toByteArray());
    }

    static byte[] settlementFrame() {
        return currencyCommand(CMD_SETTLEMENT);
    }

    static byte[] reportInitFrame() {
        return currencyCommand(CMD_REPORT_INIT);
    }

    static byte[] reportRecordFrame(int index) {
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        field(fields, TAG_COMMAND, b(CMD_REPORT_RECORD));
        // Index as three ASCII digits, e.g. 7 becomes "007".
        field(fields, TAG_INDEX, ascii(String.format(Locale.ROOT, "%03d", index)));
        return frame(fields.toByteArray());
    }

    private static byte[] currencyCommand(int command) {
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        field(fields, TAG_COMMAND, b(command));
        field(fields, TAG_CURRENCY_NAME, ascii("RON"));
        field(fields, TAG_CURRENCY_CODE, ascii("946"));
        return frame(fields.toByteArray());
    }

    static void field(ByteArrayOutputStream out, int tag, byte[] value) {
        // Tag is written high byte first; the length is one byte, so a value must stay under 256
        // bytes, and all values built here are at most 12.
        out.write(tag >> 8);
        out.write(tag & 0xFF);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    static byte[] frame(byte[] body) {
        return frame(body, false);
    }

    /** STX, lungime, corp, ETX, CRC (implicit octetul superior primul). */
    static byte[] frame(byte[] body, boolean lowByteFirst) {
        // Layout: STX, body length high then low byte, body, ETX, then the body CRC in the
        // requested byte order.
        int crc = crc16(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        out.write(body.length >> 8);
        out.write(body.length & 0xFF);
        out.write(body, 0, body.length);
        out.write(ETX);
        if (lowByteFirst) {
            out.write(crc & 0xFF);
            out.write(crc >> 8);
        } else {
            out.write(crc >> 8);
            out.write(crc & 0xFF);
        }
        return out.toByteArray();
    }

    /** CRC-16 cu polinomul 0x8005 si valoarea initiala 0. */
    static int crc16(byte[] data) {
        // Processes each byte most significant bit first with polynomial 0x8005, no reflection and
        // no final XOR; an empty body gives 0.
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x8005) : (crc << 1);
                crc &= 0xFFFF;
            }
        }
        return crc;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] b(int value) {
        return new byte[]{(byte) value};
    }

    /**
     * Position of the first byte equal to value, or -1.
     */
    private static int indexOf(byte[] data, int value) {
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0xFF) == value) return i;
        }
        return -1;
    }

    static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format(Locale.ROOT, "%02X ", b & 0xFF));
        }
        // Space-separated uppercase pairs, e.g. "02 00 1A", with the trailing space trimmed.
        return builder.toString().trim();
    }

    private static String join(String first, String second) {
        // Appends to the running raw log with " | " between entries, starting fresh when the log
        // is null or empty.
        return first == null || first.isEmpty() ? second : first + " | " + second;
    }
}
