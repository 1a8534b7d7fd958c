package ro.velrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.velrelor.app.fiscal.DatecsRegisterStub;
import ro.velrelor.app.fiscal.DeviceStub;

@RunWith(RobolectricTestRunner.class)
public class FiscalTest {

    private Page page;
    private DeviceStub device;

    @After
    public void tearDown() throws Exception {
        if (page != null) page.close();
        if (device != null) device.close();
    }

    static JSONObject receipt() throws Exception {
        return new JSONObject()
                .put("lines", new JSONArray()
                        .put(new JSONObject().put("type", "Sale").put("text", "Cafea").put("price", "7.50").put("quantity", "2"))
                        .put(new JSONObject().put("type", "Sale").put("text", "Apa").put("price", 5).put("quantity", 1)))
                .put("payments", new JSONArray().put(new JSONObject().put("type", 1).put("amount", "20.00")));
    }

    /** Starts the app with its register saved as brand over tcp on 127.0.0.1. */
    JSONObject start(String brand, DeviceStub stub, JSONObject extra) throws Exception {
        device = stub.listen(0);
        page = new Page();
        JSONObject config = extra == null ? new JSONObject() : extra;
        config.put("brand", brand).put("link", "tcp").put("host", "127.0.0.1").put("port", device.port());
        return page.post("/tablet/config", config);
    }

    @Test
    public void datecsPrintsAReceiptAndReportsItsSerial() throws Exception {
        JSONObject saved = start("datecs", new DatecsRegisterStub(""), null);
        assertEquals(200, saved.getInt("status"));
        JSONObject test = page.get("/fiscal/test").getJSONObject("body");
        assertTrue(test.toString(), test.getBoolean("ok"));
        assertEquals("DT000001", test.getJSONObject("device").getString("serialNumber"));
        JSONObject printed = page.post("/fiscal/receipt", receipt()).getJSONObject("body");
        assertTrue(printed.toString(), printed.getBoolean("ok"));
        assertTrue(device.seen.toString(), device.seen.contains("56 "));
    }
}
