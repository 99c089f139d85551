/*
 * Checks the two echo plugins. Each must answer coolMethod with the message itself, fail on an
 * empty message, and fail on any other action name.
 */
package com.cylenor.rktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The two echo plugins. */
@RunWith(RobolectricTestRunner.class)
public class EchoTest {

    @Test
    public void eachEchoPluginReturnsItsMessageAndRefusesTheRest() {
        Page page = Page.open();
        for (String plugin : new String[] {"rktv_plugin_for_androidx", "rktv_plugin_for_exoplayer"}) {
            assertEquals("hello", page.results.get(page.exec(plugin, "coolMethod", new JSONArray().put("hello"))));
            assertTrue(String.valueOf(page.results.get(page.exec(plugin, "coolMethod", new JSONArray().put("")))).startsWith("error:"));
            assertTrue(String.valueOf(page.results.get(page.exec(plugin, "warmMethod", new JSONArray().put("x")))).startsWith("error:"));
        }
    }
}
