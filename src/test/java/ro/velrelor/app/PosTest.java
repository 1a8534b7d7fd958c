package ro.velrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.velrelor.app.fiscal.DeviceStub;
import ro.velrelor.app.fiscal.GlobalPaymentsTerminalStub;
import ro.velrelor.app.fiscal.HypercomTerminalStub;
import ro.velrelor.app.fiscal.IngenioTerminalStub;
import ro.velrelor.app.fiscal.MellonTerminalStub;
import ro.velrelor.app.fiscal.PaytenTerminalStub;
import ro.velrelor.app.fiscal.PrintecTerminalStub;
import ro.velrelor.app.fiscal.SmartPayTerminalStub;
import ro.velrelor.app.fiscal.VivaWalletTerminalStub;
import ro.velrelor.app.fiscal.VmacTerminalStub;

@RunWith(RobolectricTestRunner.class)
public class PosTest {

    private Page page;
    private DeviceStub terminal;

    @After
    public void tearDown() throws Exception {
        if (page != null) page.close();
        if (terminal != null) terminal.close();
    }

    /** Saves the bank's terminal over tcp on 127.0.0.1 and charges 12.50 lei. */
    JSONObject sale(String bank, String device, DeviceStub stub, JSONObject extra) throws Exception {
        terminal = stub.listen(0);
        page = new Page();
        JSONObject config = extra == null ? new JSONObject() : extra;
        config.put("posEnabled", true).put("posBank", bank).put("posDevice", device)
                .put("posLink", "tcp").put("posHost", "127.0.0.1").put("posPort", terminal.port());
        assertEquals(200, page.post("/tablet/config", config).getInt("status"));
        return page.post("/pos/1/sale", new JSONObject().put("amount", "12.50")).getJSONObject("body");
    }

    static void approved(JSONObject body) throws Exception {
        assertTrue(body.toString(), body.getBoolean("ok"));
        assertEquals("12.50", body.getJSONObject("sale").getString("suma"));
    }

    @Test
    public void smartPayApproves() throws Exception {
        approved(sale("Banca Transilvania", "SmartPay", new SmartPayTerminalStub(""), null));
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
        String request = terminal.seen.get(0);
        assertTrue(request, request.contains("|client-7|s3cret|store-9"));
    }
}
