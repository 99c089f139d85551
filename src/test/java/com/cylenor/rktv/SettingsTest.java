/*
 * Drives the app through a Page to check two things. Settings saved by the page come back
 * unchanged and travel with the device info. The renderer config names a file server only while
 * page attributes turn it on. Each test opens its own Page, sends events and checks the events or
 * direct answers that come back.
 */
package com.cylenor.rktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Page and init settings, the renderer config and page attributes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void savedSettingsAreReadBackAndHandedOutWithTheDevice() throws Exception {
        Page page = Page.open();
        page.send("save_pagesettings", "{\"volume\":30}");
        page.send("save_initsettings", "{\"server\":\"s1\"}");
        page.send("read_pagesettings", null);
        // The saved page settings come back as the same JSON text that was stored.
        assertEquals("{\"volume\":30}", page.await("set_pagesettings").getString("data"));
        page.send("_init_device", null);
        JSONObject device = page.await("_set_device").getJSONObject("data");
        assertEquals("{\"volume\":30}", device.getString("pageSettings"));
        assertEquals("{\"server\":\"s1\"}", device.getString("initSettings"));
    }

    @Test
    public void theRendererConfigIsKeptOfflineAndNamesTheFileServerOnlyWhenEnabled() throws Exception {
        Page page = Page.open();
        page.send("get_rendererConfig", new JSONObject().put("mode", "offline"));
        // In offline mode the reply carries an empty fileServerAddr.
        assertEquals("", page.await("set_rendererConfig").getJSONObject("data").getString("fileServerAddr"));
        // load_offline_config hands back the config object last sent in offline mode.
        assertEquals("{\"mode\":\"offline\"}", page.result("load_offline_config", new JSONObject()).getString("data"));

        page.send("set_page_attribute", new JSONObject().put("fileServerEnabled", true).put("verifyHashDisabled", true));
        page.send("get_rendererConfig", new JSONObject().put("mode", "online"));
        // The offline reply is already among the heard messages, so the test polls and then takes
        // the newest set_rendererConfig rather than waiting for one.
        page.poll();
        String address = page.last("set_rendererConfig").getJSONObject("data").getString("fileServerAddr");
        // With the file server on, the address is a localhost port from 8081 to 8085.
        assertEquals(true, address.matches("http://localhost:80(8[1-5])"));
        assertFalse(page.result("get_matter_stat", new JSONObject()).getJSONObject("data").getBoolean("verifyHashEnabled"));

        // An empty attribute object turns the file server off again, so the next online config has
        // an empty address.
        page.send("set_page_attribute", new JSONObject());
        page.send("get_rendererConfig", new JSONObject().put("mode", "online"));
        page.poll();
        assertEquals("", page.last("set_rendererConfig").getJSONObject("data").getString("fileServerAddr"));
    }
}
