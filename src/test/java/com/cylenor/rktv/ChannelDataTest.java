/*
 * Exercises the offline channel store through page requests. It covers existence checks, saving,
 * loading the program and its stats apart, updating stats, copying a channel to the device
 * default, per-device channel lists, and the pruning of backups. Each record is addressed by
 * deviceId, channelId, revision and day.
 */
package com.cylenor.rktv;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Channel data kept offline by RKData. */
@RunWith(RobolectricTestRunner.class)
public class ChannelDataTest {
    /**
     * One shared day value, so every record in these tests lands under the same day.
     */
    private static final String DAY = "20991231";

    static JSONObject key(long channelId, String revision) throws Exception {
        return new JSONObject().put("deviceId", "d1").put("channelId", channelId).put("revision", revision).put("day", DAY);
    }

    /**
     * The __stat part is stored apart from the rest. program(1) gives
     * {"x":1,"__stat":{"played":10}}, which loads back as {"x":1,"__stat":""}, with {"played":10}
     * loaded separately as the stat.
     */
    static JSONObject program(int x) throws Exception {
        return new JSONObject().put("x", x).put("__stat", new JSONObject().put("played", x * 10));
    }

    @Test
    public void channelDataAndItsStatsAreSavedFoundLoadedAndUpdated() throws Exception {
        Page page = Page.open();
        assertEquals("no", page.result("exist_channel_data", key(7, "a")).getString("data"));
        // Code 0 answers a successful save.
        assertEquals(0, page.result("save_channel_data", key(7, "a").put("programInfo", program(1))).getInt("code"));
        assertEquals("yes", page.result("exist_channel_data", key(7, "a")).getString("data"));
        assertEquals("{\"x\":1,\"__stat\":\"\"}", page.result("load_channel_data", key(7, "a")).getString("data"));
        assertEquals("{\"played\":10}", page.result("load_channel_stat_data", key(7, "a")).getString("data"));
        assertEquals(0, page.result("update_channel_stat_data", key(7, "a").put("content", "{\"played\":11}")).getInt("code"));
        assertEquals("{\"played\":11}", page.result("load_channel_stat_data", key(7, "a")).getString("data"));

        // A second save under the same key answers code 1, and the load below shows the first
        // content unchanged.
        assertEquals(1, page.result("save_channel_data", key(7, "a").put("programInfo", new JSONObject().put("x", 2))).getInt("code"));
        assertEquals("{\"x\":1,\"__stat\":\"\"}", page.result("load_channel_data", key(7, "a")).getString("data"));
    }

    @Test
    public void theDeviceDefaultCopyAndChannelListAreKeptPerDevice() throws Exception {
        Page page = Page.open();
        page.result("save_channel_data", key(7, "a").put("programInfo", program(3)));
        // The device default is read back under channelId 0 and an empty revision.
        page.send("update_device_channel_default", key(7, "a"));
        assertEquals("{\"x\":3,\"__stat\":\"\"}", page.result("load_channel_data", key(0, "")).getString("data"));

        JSONObject list = new JSONObject().put("deviceId", "d1").put("content", "[7,8]");
        assertEquals(0, page.result("save_device_channel_list", list).getInt("code"));
        assertEquals("[7,8]", page.result("load_device_channel_list", list).getString("data"));
        // A device with no saved list gets an empty string rather than an error code.
        assertEquals("", page.result("load_device_channel_list", new JSONObject().put("deviceId", "d2")).getString("data"));
    }

    @Test
    public void savingUnderANewListDropsTheOtherListsBackups() throws Exception {
        Page page = Page.open();
        page.result("save_channel_data", key(7, "a").put("programInfo", program(1)));
        page.result("save_channel_data", key(8, "a").put("programInfo", program(1)));
        // Saving revision b for channel 7 must drop channel 7's revision a while leaving channel
        // 8's revision a in place.
        page.result("save_channel_data", key(7, "b").put("programInfo", program(2)));
        assertEquals("no", page.result("exist_channel_data", key(7, "a")).getString("data"));
        assertEquals("yes", page.result("exist_channel_data", key(7, "b")).getString("data"));
        assertEquals("yes", page.result("exist_channel_data", key(8, "a")).getString("data"));
    }
}
