/*
 * Drives the app end to end under Robolectric. Each test starts a register or printer stub on a
 * free loopback port and saves it through the /tablet/config route of a Page. It then posts fiscal
 * requests and checks both the JSON reply body and the commands the stub logged in its seen list.
 * The page and device fields are shared by the helpers and closed by tearDown after every test,
 * which also turns the static loopback allowance back off.
 */
package ro.velrelor.app.fiscal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import ro.velrelor.app.Page;

@RunWith(RobolectricTestRunner.class)
public class FiscalTest {

    private Page page;
    private DeviceStub device;

    @After
    public void tearDown() throws Exception {
        if (page != null) page.close();
        if (device != null) device.close();
        LanHttp.allowLoopbackForTests = false;
    }

    /**
     * The lines mix string and numeric prices and quantities, so the drivers must accept both;
     * 7.50 x 2 + 5 x 1 = 20.00, which is exactly the single payment.
     */
    static JSONObject receipt() throws Exception {
        return new JSONObject()
                .put("lines", new JSONArray()
                        .put(new JSONObject().put("type", "Sale").put("text", "Cafea").put("price", "7.50").put("quantity", "2"))
                        .put(new JSONObject().put("type", "Sale").put("text", "Apa").put("price", 5).put("quantity", 1)))
                .put("payments", new JSONArray().put(new JSONObject().put("type", 1).put("amount", "20.00")));
    }

    /** Starts the app with its register saved as brand over tcp on 127.0.0.1. */
    JSONObject start(String brand, DeviceStub stub, JSONObject extra) throws Exception {
        // The stub must listen before the config is saved, because its port goes into the config
        // (port 0 asks the system for a free one). Assigning the fields first lets tearDown close
        // them even if the save fails.
        LanHttp.allowLoopbackForTests = true;
        device = stub.listen(0);
        page = new Page();
        // Extra settings are merged into the caller's object, which is changed in place, and the
        // connection keys overwrite any keys of the same name in it.
        JSONObject config = extra == null ? new JSONObject() : extra;
        config.put("brand", brand).put("link", "tcp").put("host", "127.0.0.1").put("port", device.port());
        JSONObject saved = page.post("/tablet/config", config);
        assertEquals(saved.toString(), 200, saved.getInt("status"));
        return saved;
    }

    JSONObject body(String path, JSONObject request) throws Exception {
        return page.post(path, request).getJSONObject("body");
    }

    static void ok(JSONObject body) throws Exception {
        assertTrue(body.toString(), body.getBoolean("ok"));
    }

    /**
     * Runs the self-check first, which must report the given serial, then prints the standard
     * receipt; both replies must carry ok true.
     */
    void testsAndPrints(String serial) throws Exception {
        JSONObject test = page.get("/fiscal/test").getJSONObject("body");
        ok(test);
        assertEquals(serial, test.getJSONObject("device").getString("serialNumber"));
        ok(body("/fiscal/receipt", receipt()));
    }

    @Test
    public void datecsPrintsAReceiptAndReportsItsSerial() throws Exception {
        start("datecs", new DatecsRegisterStub(""), null);
        testsAndPrints("DT000001");
        // The stub logs each command it receives as a string; both expected strings must appear,
        // in any order.
        assertTrue(device.seen.toString(), device.seen.contains("53 0|20.00") && device.seen.contains("56 "));
    }

    @Test
    public void partnerOverHttpPrintsAReceipt() throws Exception {
        start("partner", new PartnerRegisterStub(""), null);
        JSONObject test = page.get("/fiscal/test").getJSONObject("body");
        ok(test);
        assertEquals("Partner 200", test.getJSONObject("device").getString("model"));
        JSONObject printed = body("/fiscal/receipt", receipt());
        ok(printed);
        assertEquals("1", printed.getString("info"));
    }

    @Test
    public void orgtechOverHttpPrintsAReceipt() throws Exception {
        start("orgtech", new OrgtechRegisterStub(""), null);
        testsAndPrints("OT000001");
    }

    @Test
    public void orgtechReadsItsArticleCodesAgainAfterAFailedRead() throws Exception {
        start("orgtech", new OrgtechRegisterStub(""), null);
        java.io.File codes = new java.io.File(page.activity.getFilesDir(), "orgtech-articole.cfg");
        // A directory at the file's path makes the read fail even though the path exists, and the
        // receipt must then fail with ARTICLES.
        assertTrue(codes.mkdirs());   // there, but not a file that can be read
        assertEquals("ARTICLES", body("/fiscal/receipt", receipt()).getString("errorCode"));
        assertTrue(codes.delete());
        // After the failure the driver must read the file again rather than keep the failed
        // result, so the second receipt uses what is written here.
        java.nio.file.Files.write(codes.toPath(), "Cafea#buc#1#1#1^7\n".getBytes(StandardCharsets.UTF_8));
        ok(body("/fiscal/receipt", receipt()));
        // The last logged command is the receipt request, and its item for Cafea must carry code 7
        // from the file.
        String sent = device.seen.get(device.seen.size() - 1);
        assertTrue(sent, sent.contains("\"code\":7,\"name\":\"Cafea\""));
    }

    @Test
    public void tremolGetsTheSavedLanPasswordAndPrintsAReceipt() throws Exception {
        // The password is saved as webPassword, and the stub is built expecting the same value.
        start("tremol", new TremolRegisterStub("", "lan-77"), new JSONObject().put("webPassword", "lan-77"));
        testsAndPrints("TR000001");
        assertTrue(device.seen.contains("LAN password lan-77"));
        // compareTo ignores scale, so 20.0 and 20.00 both pass where equals would not.
        assertEquals(0, ((TremolRegisterStub) device).total().compareTo(new java.math.BigDecimal("20.00")));
    }

    @Test
    public void customPrintsAReceiptAndANonFiscalText() throws Exception {
        start("custom", new CustomRegisterStub(""), null);
        testsAndPrints("CPA000000001");
        ok(body("/fiscal/non-fiscal", new JSONObject().put("lines", new JSONArray()
                .put(new JSONObject().put("text", "Masa 4").put("extra1", "D")))));
        assertTrue(device.seen.toString(), device.seen.contains("4003406Masa 4"));
    }

    @Test
    public void aValueDiscountIsTakenOffWhatEachRegisterIsPaid() throws Exception {
        // The discount comes off the sale before it: 30.00 - 2.00 + 5.00 = 33.00, paid as 20.00 +
        // 13.00, so the payments cover the total only once the discount is applied.
        JSONObject receipt = new JSONObject()
                .put("lines", new JSONArray()
                        .put(new JSONObject().put("type", "Sale").put("text", "Pizza").put("price", "30.00").put("quantity", 1))
                        .put(new JSONObject().put("type", "DiscountVal").put("price", "2.00"))
                        .put(new JSONObject().put("type", "Sale").put("text", "Apa").put("price", "5.00").put("quantity", 1)))
                .put("payments", new JSONArray().put(new JSONObject().put("type", 1).put("amount", "20.00"))
                        .put(new JSONObject().put("type", 2).put("amount", "13.00")));
        String[] brands = {"datecs", "partner", "orgtech", "tremol", "custom"};
        // Brands and stubs are paired by index; each stub listens only once start runs for it.
        DeviceStub[] registers = {new DatecsRegisterStub(""), new PartnerRegisterStub(""),
                new OrgtechRegisterStub(""), new TremolRegisterStub("", "123456"), new CustomRegisterStub("")};
        for (int i = 0; i < brands.length; i++) {
            // Skipped on the first pass, when nothing is open yet; later passes close the previous
            // page and stub and clear the loopback flag, which start sets again.
            if (page != null) tearDown();
            start(brands[i], registers[i], null);
            JSONObject printed = body("/fiscal/receipt", receipt);
            assertTrue(brands[i] + " " + printed, printed.getBoolean("ok"));
        }
    }

    @Test
    public void datecsNonFiscalCashReportsAndCancel() throws Exception {
        start("datecs", new DatecsRegisterStub(""), null);
        ok(body("/fiscal/non-fiscal", new JSONObject().put("lines", new JSONArray()
                .put(new JSONObject().put("type", "Text").put("text", "Comanda 12")))));
        ok(body("/fiscal/cash-in", new JSONObject().put("amount", "50")));
        ok(body("/fiscal/cash-out", new JSONObject().put("amount", "30")));
        // After 50 in and 30 out, asking for 500 more exceeds the cash held, so the stub refuses
        // and the reply carries its code and message.
        JSONObject tooMuch = body("/fiscal/cash-out", new JSONObject().put("amount", "500"));
        assertEquals("-111017", tooMuch.getString("errorCode"));
        assertEquals("Nu este destul numerar in casa.", tooMuch.getString("info"));
        // The info of each report is a counter kept by the stub, which is why the X report after
        // the Z report answers 2.
        assertEquals("1", body("/fiscal/report/x", new JSONObject()).getString("info"));
        assertEquals("1", body("/fiscal/report/z", new JSONObject()).getString("info"));
        assertEquals("2", body("/fiscal/report/x", new JSONObject()).getString("info"));
        ok(body("/fiscal/cancel", new JSONObject()));
        // containsAll checks only that each command is present, not the order in which they
        // arrived.
        assertTrue(device.seen.toString(), device.seen.containsAll(java.util.Arrays.asList(
                "38 ", "42 Comanda 12|0|0|0|0|0", "39 ", "70 0|50.00", "70 1|30.00", "69 X", "69 Z", "60 ")));
    }

    @Test
    public void theSameKeyReplaysTheResultAndPrintsNothingMore() throws Exception {
        start("datecs", new DatecsRegisterStub(""), null);
        // send passes "bon-1" as the idempotency key, so the second send with the same key must be
        // answered from the stored result.
        JSONObject first = page.send("/fiscal/receipt", "POST", "bon-1", receipt()).getJSONObject("body");
        ok(first);
        int commands = device.seen.size();
        JSONObject again = page.send("/fiscal/receipt", "POST", "bon-1", receipt()).getJSONObject("body");
        assertTrue(again.getBoolean("replayed"));
        assertEquals(first.getString("info"), again.getString("info"));
        // An unchanged command count shows the replay sent nothing to the register.
        assertEquals(commands, device.seen.size());
    }

    @Test
    public void rawTicketReachesThePrinter() throws Exception {
        PrinterStub printer = new PrinterStub();
        // No register config is needed, because the raw route takes the printer address and port
        // in the request itself.
        device = printer.listen(0);
        page = new Page();
        byte[] ticket = "Masa 4\n2 x Cafea\n".getBytes(StandardCharsets.US_ASCII);
        JSONObject sent = body("/print/raw", new JSONObject().put("ip", "127.0.0.1").put("port", printer.port())
                .put("data", Base64.encodeToString(ticket, Base64.DEFAULT)));
        ok(sent);
        // The ticket reaches the stub on its own thread, so the test polls for up to 5 seconds
        // before comparing bytes.
        long stop = System.currentTimeMillis() + 5000;
        while (printer.tickets.isEmpty() && System.currentTimeMillis() < stop) Thread.sleep(10);
        assertArrayEquals(ticket, printer.tickets.get(0));
        // An empty ip must be refused with status 400.
        JSONObject noAddress = page.post("/print/raw", new JSONObject().put("ip", "").put("data", "QQ=="));
        assertEquals(400, noAddress.getInt("status"));
    }

    @Test
    public void datecsOverBluetoothAnswersTheSelfCheck() throws Exception {
        String address = "00:11:22:33:44:55";
        // The permission, the enabled adapter and the bonded device let the app find the register
        // among paired devices.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice register = adapter.getRemoteDevice(address);
        shadowOf(adapter).setBondedDevices(Collections.singleton(register));
        device = new DatecsRegisterStub("").listen(0);
        // Robolectric hands out one RFCOMM socket; its streams are carried to the stand-in.
        BluetoothSocket socket = register.createRfcommSocketToServiceRecord(BtSppLink.SPP);
        // Each direction gets its own pump: what the app writes to the socket goes to the stub,
        // and the stub's answers are fed back as socket input.
        Socket wire = new Socket("127.0.0.1", device.port());
        pump(shadowOf(socket).getOutputStreamSink(), wire.getOutputStream());
        pump(wire.getInputStream(), shadowOf(socket).getInputStreamFeeder());
        page = new Page();
        page.post("/tablet/config", new JSONObject().put("brand", "datecs").put("link", "bt")
                .put("btAddress", address).put("btName", "DP-25"));
        JSONObject test = page.get("/fiscal/test").getJSONObject("body");
        ok(test);
        assertEquals("DT000001", test.getJSONObject("device").getString("serialNumber"));
        wire.close();
    }

    /**
     * Copies in to out on a daemon thread, flushing after each chunk so the other side sees the
     * bytes at once. The loop ends at end of stream or when either side throws once it is closed,
     * and as a daemon the thread never keeps the JVM alive.
     */
    private static void pump(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[1024];
            try {
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    out.flush();
                }
            } catch (Exception ignored) {
                // one side closed
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
