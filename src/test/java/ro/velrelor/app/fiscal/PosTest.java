/*
 * Tests the card terminal drivers under Robolectric. start makes a terminal stub listen on a free
 * loopback port and saves it as terminal 1 through /tablet/config, and sale charges 12.50 through
 * /pos/1/sale. Besides an approval for each bank and device, the tests cover settlement, the
 * stored last payment, a cancel sent once the terminal has the request, a reply split across reads
 * and an answer that arrives after the driver stopped waiting. The page and terminal fields are
 * shared by the helpers and closed after every test.
 */
package ro.velrelor.app.fiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ro.velrelor.app.Page;


@RunWith(RobolectricTestRunner.class)
public class PosTest {

    private Page page;
    private DeviceStub terminal;

    @After
    public void tearDown() throws Exception {
        if (page != null) page.close();
        if (terminal != null) terminal.close();
    }

    /** Starts the app with the bank's terminal saved over tcp on 127.0.0.1. */
    void start(String bank, String device, DeviceStub stub, JSONObject extra) throws Exception {
        // Listening first yields the port that goes into the config; posLink tcp with posHost and
        // posPort points the driver at the stub.
        terminal = stub.listen(0);
        page = new Page();
        JSONObject config = extra == null ? new JSONObject() : extra;
        config.put("posEnabled", true).put("posBank", bank).put("posDevice", device)
                .put("posLink", "tcp").put("posHost", "127.0.0.1").put("posPort", terminal.port());
        assertEquals(200, page.post("/tablet/config", config).getInt("status"));
    }

    /** Saves the bank's terminal and charges 12.50 lei. */
    JSONObject sale(String bank, String device, DeviceStub stub, JSONObject extra) throws Exception {
        start(bank, device, stub, extra);
        return page.post("/pos/1/sale", new JSONObject().put("amount", "12.50")).getJSONObject("body");
    }

    static void approved(JSONObject body) throws Exception {
        assertTrue(body.toString(), body.getBoolean("ok"));
        // suma is compared as the string 12.50, so the driver must report the amount with two
        // decimals.
        assertEquals("12.50", body.getJSONObject("sale").getString("suma"));
    }

    @Test
    public void smartPayApprovesAndTheLastPaymentIsKept() throws Exception {
        JSONObject body = sale("Banca Transilvania", "SmartPay", new SmartPayTerminalStub(""), null);
        approved(body);
        JSONObject last = page.get("/pos/1/last").getJSONObject("body");
        // The authorisation code from the sale must match the one the last-payment route returns.
        assertEquals(body.getJSONObject("sale").getString("codAutorizare"),
                last.getJSONObject("sale").getString("codAutorizare"));
    }

    @Test
    public void smartPaySettlementClosesTheBatch() throws Exception {
        sale("Banca Transilvania", "SmartPay", new SmartPayTerminalStub(""), null);
        // Settlement sends no body; the sale in its reply is the 12.50 one made just before.
        JSONObject settled = page.post("/pos/1/settlement", null).getJSONObject("body");
        assertTrue(settled.toString(), settled.getBoolean("ok"));
        assertEquals("Lotul a fost inchis.", settled.getString("info"));
        assertEquals("12.50", settled.getJSONObject("sale").getString("suma"));
    }

    /**
     * Starts a 12.50 sale in the background, cancels it once the terminal has the request, and
     * answers the sale's outcome.
     */
    JSONObject cancelledOnceSent(String bank, String device, DeviceStub stub) throws Exception {
        start(bank, device, stub, null);
        // Posting through the bridge with id "sale" returns at once, so the cancel below can run
        // while the sale still waits on the terminal.
        page.call("VelreLorFiscal", "postMessage", new JSONObject().put("id", "sale").put("path", "/pos/1/sale")
                .put("method", "POST").put("body", new JSONObject().put("amount", "12.50")).toString());
        // One 10 second deadline covers both waiting for the terminal to log the request and
        // retrying the cancel until it is accepted.
        long stop = System.currentTimeMillis() + 10_000;
        while (terminal.seen.isEmpty() && System.currentTimeMillis() < stop) Thread.sleep(20);
        JSONObject cancel;
        do {
            cancel = page.post("/pos/1/cancel", null).getJSONObject("body");
        } while (!cancel.getBoolean("ok") && System.currentTimeMillis() < stop);
        assertTrue(cancel.toString(), cancel.getBoolean("ok"));
        // Waits up to 30 seconds for the answer to the message posted with id "sale".
        return page.reply("sale", 30_000).getJSONObject("body");
    }

    static void unknown(JSONObject sale) throws Exception {
        assertFalse(sale.getBoolean("ok"));
        // A sale left unknown is a failed reply with the unknown flag and SG-2003, not a plain
        // decline.
        assertTrue(sale.toString(), sale.optBoolean("unknown"));
        assertEquals("SG-2003", sale.getString("errorCode"));
    }

    @Test
    public void aSmartPaySaleCancelledOnceSentIsLeftUnknown() throws Exception {
        SmartPayTerminalStub stub = new SmartPayTerminalStub("");
        // The stub answers only after 60 seconds, longer than the 30 second wait for the sale's
        // reply.
        stub.lateMs = 60_000;
        unknown(cancelledOnceSent("Banca Transilvania", "SmartPay", stub));
    }

    @Test
    public void aSaleCancelledOnceSentWithNoFinalAnswerIsLeftUnknown() throws Exception {
        unknown(cancelledOnceSent("BRD", "Newland - Hypercom", new DeviceStub("") {
            @Override
            protected void serve(InputStream in, OutputStream out) throws IOException {
                // Reads one frame up to ETX and logs it unframed, which is what lets
                // cancelledOnceSent see that the request arrived.
                log(PosSupport.unframe(untilEtx(in, true)));
                out.write(HypercomTerminal.ACK);   // takes the sale, then never answers
                out.flush();
                // Drains input until the driver closes the link, keeping it open without ever
                // answering.
                while (in.read() >= 0) { }
            }
        }));
    }

    @Test
    public void aLateSmartPayAnswerIsPickedUpByTheListener() throws Exception {
        int wait = SmartPayTerminal.maxWaitMs;
        // maxWaitMs is static, so it is restored in finally for the other tests; 1500 ms is
        // shorter than the stub's 4000 ms delay, so the sale first comes back unknown.
        SmartPayTerminal.maxWaitMs = 1500;
        try {
            SmartPayTerminalStub stub = new SmartPayTerminalStub("");
            stub.lateMs = 4000;
            JSONObject body = sale("Banca Transilvania", "SmartPay", stub, null);
            assertTrue(body.toString(), body.getBoolean("unknown"));
            JSONObject last = null;
            // Polls at most 200 times, 50 ms apart (about 10 seconds), until the last-payment
            // record is marked late; that late answer must also be an approval.
            for (int i = 0; i < 200 && (last == null || !last.optBoolean("late")); i++) {
                Thread.sleep(50);
                last = page.get("/pos/1/last").getJSONObject("body");
            }
            assertTrue(last.toString(), last.getBoolean("late") && last.getBoolean("ok"));
        } finally {
            SmartPayTerminal.maxWaitMs = wait;
        }
    }

    @Test
    public void ingenioApproves() throws Exception {
        approved(sale("Unicredit", "Ingenico - Ingenio", new IngenioTerminalStub(""), null));
    }

    @Test
    public void mellonApproves() throws Exception {
        JSONObject body = sale("ING Bank", "Ingenico - Mellon", new MellonTerminalStub(""),
                new JSONObject().put("posTerminalId", "ML000001"));
        approved(body);
        // The saved posTerminalId must come back in the sale as idTerminal.
        assertEquals("ML000001", body.getJSONObject("sale").getString("idTerminal"));
    }

    @Test
    public void hypercomApproves() throws Exception {
        approved(sale("BRD", "Newland - Hypercom", new HypercomTerminalStub(""), null));
    }

    @Test
    public void globalPaymentsApproves() throws Exception {
        JSONObject body = sale("BCR", "Ingenico - GlobalPayments", new GlobalPaymentsTerminalStub(""),
                new JSONObject().put("posTerminalId", "GP000001"));
        approved(body);
        assertEquals("GP000001", body.getJSONObject("sale").getString("idTerminal"));
        assertEquals("A1B2C3", body.getJSONObject("sale").getString("codAutorizare"));
        assertEquals("0007", body.getJSONObject("sale").getString("nrBatch"));
    }

    @Test
    public void globalPaymentsJoinsAReplySplitOverReads() throws Exception {
        JSONObject body = sale("BCR", "Ingenico - GlobalPayments", new DeviceStub("") {
            @Override
            protected void serve(InputStream in, OutputStream out) throws IOException {
                // Wraps the real stub's output so each array write is sent as its first 10 bytes,
                // then the rest after a pause longer than PosSupport.quietMs. The driver must join
                // the two parts into one reply.
                new GlobalPaymentsTerminalStub("").serve(in, new FilterOutputStream(out) {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        out.write(b, off, 10);
                        out.flush();
                        pause(PosSupport.quietMs + 500);
                        out.write(b, off + 10, len - 10);
                        out.flush();
                    }
                });
            }
        }, new JSONObject().put("posTerminalId", "GP000001"));
        approved(body);
        assertEquals("GP000001", body.getJSONObject("sale").getString("idTerminal"));
    }

    @Test
    public void paytenApproves() throws Exception {
        approved(sale("ING Bank", "Payten", new PaytenTerminalStub(""), null));
    }

    @Test
    public void printecApprovesOnOtp() throws Exception {
        approved(sale("OTP", "Printec", new PrintecTerminalStub(""), null));
    }

    @Test
    public void printecDeclines() throws Exception {
        // The stub is built with a response code that the driver must report as the decline
        // SG-2002.
        JSONObject body = sale("OTP", "Printec", new PrintecTerminalStub("51"), null);
        assertFalse(body.getBoolean("ok"));
        assertEquals("SG-2002", body.getString("errorCode"));
    }

    @Test
    public void vmacApproves() throws Exception {
        approved(sale("Garanti", "Verifone - Vmac", new VmacTerminalStub(""), null));
    }

    @Test
    public void vivaWalletApprovesWithTheSavedIds() throws Exception {
        JSONObject body = sale("VivaWallet", "VivaWallet", new VivaWalletTerminalStub(""),
                new JSONObject().put("posVivaClientId", "client-7").put("posVivaSecret", "s3cret")
                        .put("posStoreId", "store-9"));
        approved(body);
        // The first logged request must carry the saved client id, secret and store id, joined by
        // pipes in that order.
        String request = terminal.seen.get(0);
        assertTrue(request, request.contains("|client-7|s3cret|store-9"));
    }
}
