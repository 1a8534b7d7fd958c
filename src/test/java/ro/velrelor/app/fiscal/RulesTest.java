package ro.velrelor.app.fiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

import ro.velrelor.app.Page;

/** The rules the jobs rest on: validation, origins, what the idempotency record keeps, refusals. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private Page page;
    private DeviceStub device;

    @After
    public void tearDown() throws Exception {
        if (page != null) page.close();
        if (device != null) device.close();
        LanHttp.allowLoopbackForTests = false;
    }

    private JSONObject start(String brand, DeviceStub stub) throws Exception {
        LanHttp.allowLoopbackForTests = true;
        device = stub == null ? null : stub.listen(0);
        page = new Page();
        return page.post("/tablet/config", new JSONObject().put("brand", brand).put("link", "tcp")
                .put("host", "127.0.0.1").put("port", stub == null ? closedPort() : device.port()));
    }

    private static int closedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static JSONObject line(String type, Object price, Object quantity) throws Exception {
        return new JSONObject().put("type", type).put("text", "Cafea").put("price", price).put("quantity", quantity);
    }

    private static JSONObject payment(int type, Object amount) throws Exception {
        return new JSONObject().put("type", type).put("amount", amount);
    }

    private static JSONObject receipt(JSONObject line, JSONObject payment) throws Exception {
        JSONObject r = new JSONObject().put("lines", new JSONArray().put(line));
        return payment == null ? r : r.put("payments", new JSONArray().put(payment));
    }

    private void rejected(String path, JSONObject body, String info) throws Exception {
        JSONObject reply = page.post(path, body);
        assertEquals(reply.toString(), 400, reply.getInt("status"));
        assertEquals("BAD_REQUEST", reply.getJSONObject("body").getString("errorCode"));
        assertTrue(reply.toString(), reply.getJSONObject("body").getString("info").startsWith(info));
    }

    @Test
    public void malformedDocumentsAnswer400BeforeTheRegister() throws Exception {
        start("datecs", new DatecsRegisterStub(""));
        rejected("/fiscal/receipt", receipt(line("Sale", "5", "0"), payment(1, "5")), "Linia 1:");
        rejected("/fiscal/receipt", receipt(line("Sale", "-1", "1"), payment(1, "5")), "Linia 1:");
        rejected("/fiscal/receipt", receipt(line("Sale", "5", "1"), payment(0, "5")), "Plata 1:");
        rejected("/fiscal/receipt", receipt(line("Sale", "5", "1"), null), "Bonul fiscal nu are nicio plata.");
        rejected("/fiscal/receipt", new JSONObject(), "Bonul nu are nicio linie.");
        rejected("/fiscal/non-fiscal", new JSONObject().put("lines", new JSONArray()
                .put(new JSONObject().put("type", "BarCode").put("text", "123"))), "Bonul nefiscal");
        rejected("/fiscal/cash-in", new JSONObject().put("amount", "0"), "Suma trebuie");
        rejected("/fiscal/cash-out", new JSONObject().put("amount", "abc"), "Suma trebuie");
        assertTrue(device.seen.toString(), device.seen.isEmpty());
    }

    @Test
    public void settingsThatCantWorkAnswer400AndAreNotSaved() throws Exception {
        page = new Page();
        JSONObject tcp = new JSONObject().put("brand", "datecs").put("link", "tcp").put("port", 4999);
        rejected("/tablet/config", new JSONObject().put("link", "serial"), "Legatura trebuie");
        rejected("/tablet/config", new JSONObject().put("brand", "epson"), "Marca aleasa nu exista");
        rejected("/tablet/config", new JSONObject().put("brand", "partner").put("link", "usb"), "Marca aleasa nu se poate");
        rejected("/tablet/config", new JSONObject(tcp.toString()).put("host", "casa.local"), "Scrie adresa IP");
        rejected("/tablet/config", new JSONObject(tcp.toString()).put("host", "192.168.1.60").put("port", 70000), "Scrie adresa IP");
        rejected("/tablet/config", new JSONObject().put("link", "bt").put("btAddress", "nu"), "Alege casa din lista");
        JSONObject pos = new JSONObject().put("posEnabled", true).put("posBank", "OTP");
        rejected("/tablet/config", new JSONObject(pos.toString()).put("posDevice", "Verifone - PrintecDLL"), "Terminalul");
        rejected("/tablet/config", new JSONObject(pos.toString()).put("posDevice", "Nimic"), "Alege banca");
        rejected("/tablet/config", new JSONObject(pos.toString()).put("posDevice", "Printec").put("posLink", "wifi"), "Alege cum");
        rejected("/tablet/config", new JSONObject(pos.toString()).put("posDevice", "Printec").put("posLink", "tcp")
                .put("posHost", "127.0.0.1"), "Scrie adresa IP si portul terminalului");
        rejected("/tablet/config", new JSONObject(pos.toString()).put("posDevice", "Printec").put("posLink", "usb")
                .put("posUsbDevice", "0403:6001").put("link", "usb").put("usbDevice", "0403:6001"), "Casa de marcat si terminalul");
        assertEquals("", page.get("/tablet/config").getJSONObject("body").getJSONObject("config").getString("link"));
    }

    @Test
    public void originRules() {
        assertEquals("https://shop.local:8080", FiscalChannel.originFor(" Shop.Local:8080 "));
        assertEquals("http://192.168.1.5:8080", FiscalChannel.originFor("192.168.1.5:8080"));
        assertEquals("http://localhost", FiscalChannel.originFor("localhost"));
        assertEquals("http://casa.test", FiscalChannel.originFor("casa.test"));
        assertEquals("", FiscalChannel.originFor("https://shop.local"));
        assertEquals("", FiscalChannel.originFor("shop.local/casa"));
        assertEquals("", FiscalChannel.originFor("shop local"));
        assertEquals("", FiscalChannel.originFor("shop.local:1"));
        assertEquals("", FiscalChannel.originFor(null));
    }

    @Test
    public void aRegisterThatCantBeReachedIsNotRecordedAndTheKeyRunsAgain() throws Exception {
        start("datecs", null);
        JSONObject first = page.send("/fiscal/receipt", "POST", "k1", receipt(line("Sale", "5", "1"), payment(1, "5")))
                .getJSONObject("body");
        assertEquals("NOT_CONNECTED", first.getString("errorCode"));
        assertTrue(first.getString("info").endsWith("Nu s-a trimis nimic la casa."));
        JSONObject second = page.send("/fiscal/receipt", "POST", "k1", receipt(line("Sale", "5", "1"), payment(1, "5")))
                .getJSONObject("body");
        assertFalse(second.has("replayed"));
    }

    @Test
    public void aReceiptWithNoRegisterChosenIsNotRecordedAndTheKeyWorksOnceOneIs() throws Exception {
        device = new DatecsRegisterStub("").listen(0);
        page = new Page();
        JSONObject r = receipt(line("Sale", "5", "1"), payment(1, "5"));
        assertEquals("NOT_CONFIGURED", page.send("/fiscal/receipt", "POST", "k3", r).getJSONObject("body").getString("errorCode"));
        page.post("/tablet/config", new JSONObject().put("brand", "datecs").put("link", "tcp")
                .put("host", "127.0.0.1").put("port", device.port()));
        assertTrue(page.send("/fiscal/receipt", "POST", "k3", r).getJSONObject("body").getBoolean("ok"));
    }

    @Test
    public void aLinkLostMidReceiptIsUnconfirmedAndNotRecorded() throws Exception {
        start("datecs", new DropsAfterPing());
        JSONObject r = receipt(line("Sale", "5", "1"), payment(1, "5"));
        JSONObject first = page.send("/fiscal/receipt", "POST", "k2", r).getJSONObject("body");
        assertEquals("TIMEOUT", first.getString("errorCode"));
        JSONObject second = page.send("/fiscal/receipt", "POST", "k2", r).getJSONObject("body");
        assertFalse(second.has("replayed"));
        assertEquals(2, device.seen.stream().filter("48"::equals).count());
    }

    /** A register that answers the presence check, then drops the link on the next command. */
    static final class DropsAfterPing extends DeviceStub {
        DropsAfterPing() {
            super("");
        }

        @Override
        protected void serve(InputStream in, OutputStream out) throws IOException {
            while (true) {
                List<String> f = DatecsProtocol.decodeRequest(DatecsRegisterStub.readFrame(in));
                log(f.get(1));
                if (!"90".equals(f.get(1))) return;
                out.write(DatecsRegisterStub.reply(Integer.parseInt(f.get(0)), 90, "0\tFP\t1\t\t\t\t\tDT1"));
            }
        }
    }

    @Test
    public void aSaleWithTheTerminalOffSendsNothingAndTheKeyWorksOnceItIsOn() throws Exception {
        device = new PrintecTerminalStub("").listen(0);
        page = new Page();
        JSONObject sale = new JSONObject().put("amount", "12.50");
        JSONObject off = page.send("/pos/1/sale", "POST", "s1", sale).getJSONObject("body");
        assertEquals("NOT_CONFIGURED", off.getString("errorCode"));
        assertFalse(page.post("/pos/1/sale", sale).getJSONObject("body").has("_nothingSent"));
        page.post("/tablet/config", new JSONObject().put("posEnabled", true).put("posBank", "OTP").put("posDevice", "Printec")
                .put("posLink", "tcp").put("posHost", "127.0.0.1").put("posPort", device.port()));
        assertTrue(page.send("/pos/1/sale", "POST", "s1", sale).getJSONObject("body").getBoolean("ok"));
    }

    private String refusal(String brand, DeviceStub stub) throws Exception {
        start(brand, stub);
        JSONObject r = page.post("/fiscal/receipt", receipt(line("Sale", "5", "1"), payment(1, "5"))).getJSONObject("body");
        assertFalse(r.getBoolean("ok"));
        return r.getString("info");
    }

    @Test
    public void datecsRefusalAfter24HoursAsksForTheZReport() throws Exception {
        assertEquals("Au trecut 24 de ore de la deschiderea zilei fiscale: emite raportul Z.",
                refusal("datecs", new DatecsRegisterStub("-111024")));
    }

    @Test
    public void tremolRefusalIsReadFromItsStatus() throws Exception {
        assertTrue(refusal("tremol", new TremolRegisterStub("93", "123456")).startsWith("Parola operatorului este gresita"));
    }

    @Test
    public void customRefusalIsReadFromItsErrorCode() throws Exception {
        assertEquals("S-a terminat hartia. Pune o rola noua. (ERR16)", refusal("custom", new CustomRegisterStub("ERR16")));
    }

    @Test
    public void partnerRefusalIsReadFromItsErrorTable() throws Exception {
        assertEquals(PartnerErrors.message(40), refusal("partner", new PartnerRegisterStub("40")));
    }

    @Test
    public void orgtechRefusalCarriesItsCode() throws Exception {
        assertEquals("Casa de marcat a refuzat operatia (cod E24).", refusal("orgtech", new OrgtechRegisterStub("E24")));
    }

    @Test
    public void globalPaymentsStampsTheRequestWithTheTwentyFourHourClock() {
        Calendar afternoon = Calendar.getInstance();
        afternoon.set(2026, Calendar.DECEMBER, 16, 15, 30, 5);
        String packet = new String(GlobalPaymentsTerminal.salePacket(1250, "GP000001", afternoon.getTime()),
                StandardCharsets.US_ASCII);
        assertTrue(packet, packet.startsWith("\u0002B001GP000001261216153005"));
    }

    @Test
    public void aTerminalTimeAloneIsDatedToday() {
        PosTerminal.Outcome o = new PosTerminal.Outcome();
        PosSupport.setDate(o, "101500", "HHmmss");
        assertEquals(PosSupport.format(new java.util.Date(), "dd.MM.yyyy"), o.sale.get("dataTranzactie"));
        assertEquals("10:15:00", o.sale.get("oraTranzactie"));
    }
}
