/*
 * Drives the broadcaster bridge end to end. The page's device request comes back as JSON with dir,
 * download and screen parts. After removeEventListener a repeated request must reach the page no
 * more, and an action execute does not handle must fail.
 */
package com.cylenor.rktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page hears ipcrenderer2's android.ipcRenderer broadcasts as JSON. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void thePageHearsAnswersAsJsonUntilItStopsListening() throws Exception {
        Page page = Page.open();
        page.send("_init_device", null);
        JSONObject data = page.await("_set_device").getJSONObject("data");
        assertTrue(data.getJSONObject("dirConfig").getString("dataDir").endsWith("/data"));
        assertTrue(data.getJSONObject("downloadConfig").get("undone") instanceof JSONArray);
        assertTrue(data.getJSONObject("shebeiConfig").getJSONObject("screen").getInt("width") > 0);

        // After unsubscribing, the second _init_device must not be delivered, so _set_device stays
        // counted once. The removal call itself must not answer with an error.
        String removal = page.exec("rktv_plugin_for_broadcaster", "removeEventListener", new JSONArray().put(Page.IPC));
        page.send("_init_device", null);
        page.poll();
        assertEquals(1, page.count("_set_device"));
        assertTrue(page.results.containsKey(removal) && !String.valueOf(page.results.get(removal)).startsWith("error:"));
    }

    @Test
    public void unknownBridgeActionsAreRefused() {
        Page page = Page.open();
        // "dispatch" is not one of the two actions execute handles, so the call comes back as an
        // error.
        String call = page.exec("rktv_plugin_for_broadcaster", "dispatch", new JSONArray().put(Page.IPC));
        assertTrue(String.valueOf(page.results.get(call)).startsWith("error:"));
    }
}
