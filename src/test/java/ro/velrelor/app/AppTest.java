package ro.velrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsAnswersHealthAndIsDestroyedCleanly() throws Exception {
        Page page = new Page();
        JSONObject reply = page.get("/health");
        assertEquals(200, reply.getInt("status"));
        JSONObject body = reply.getJSONObject("body");
        assertTrue(body.getBoolean("ok"));
        assertEquals("1.0", body.getString("version"));
        page.close();
        assertTrue(page.activity.isDestroyed());
    }
}
