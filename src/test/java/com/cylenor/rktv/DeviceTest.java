/*
 * Checks device identity and status as the page sees it. The default id is built from the hardware
 * address, a UUID id applies after use_uuid_as_deviceid, and an authed id overrides both. Page
 * inits are counted from 0, and CPU, memory and system info arrive in their expected shapes.
 */
package com.cylenor.rktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.NetworkInterface;

/** Device identity and status. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * Builds the expected MAC by trying wlan0 first, then eth0, with bytes as uppercase hex joined
     * by dashes. For example, {0x0a,0x1b} gives "0A-1B". The result is empty when neither
     * interface has an address.
     */
    private static String hardwareAddress() throws Exception {
        for (String name : new String[] {"wlan0", "eth0"}) {
            NetworkInterface nic = NetworkInterface.getByName(name);
            byte[] bytes = nic == null ? null : nic.getHardwareAddress();
            if (bytes == null) continue;
            StringBuilder mac = new StringBuilder();
            // A dash goes before every byte but the first.
            for (byte b : bytes) mac.append(mac.length() > 0 ? "-" : "").append(String.format("%02X", b));
            return mac.toString();
        }
        return "";
    }

    @Test
    public void theDeviceIdComesFromTheMacAndPageInitsAreCounted() throws Exception {
        Page page = Page.open();
        page.send("_init_device", null);
        JSONObject first = page.await("_set_device").getJSONObject("data");
        String mac = hardwareAddress();
        // Without a hardware address the id is expected to be empty. Otherwise it is the MAC
        // behind an AD- prefix.
        assertEquals(mac.isEmpty() ? "" : "AD-" + mac, first.getString("deviceId"));
        assertEquals(0, first.getInt("pageInitCount"));
        page.send("_init_device", null);
        page.poll();
        // The second init must report 1, so the count starts at 0 and rises by one per init.
        assertEquals(1, page.last("_set_device").getJSONObject("data").getInt("pageInitCount"));
    }

    @Test
    public void aUuidIdAfterUseUuidAndTheAuthedIdWinsOverBoth() throws Exception {
        Page page = Page.open();
        page.send("use_uuid_as_deviceid", null);
        page.send("_init_device_id", null);
        String uuidId = page.await("_set_device_id").getJSONObject("data").getString("deviceId");
        // Expected form: ADD- followed by a lowercase 8-4-4-4-12 UUID.
        assertTrue(uuidId, uuidId.matches("ADD-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));

        page.send("update_authed_device_id", new JSONObject().put("deviceId", "AUTHED-7"));
        page.send("_init_device_id", null);
        page.poll();
        assertEquals("AUTHED-7", page.last("_set_device_id").getJSONObject("data").getString("deviceId"));
        page.send("_init_device", null);
        // The authed id must also replace the one in the full device answer, not only in
        // _set_device_id.
        assertEquals("AUTHED-7", page.await("_set_device").getJSONObject("data").getString("deviceId"));
    }

    @Test
    public void statusAndSystemInfoReachThePage() throws Exception {
        Page page = Page.open();
        page.send("get_device_status", null);
        page.send("get_device_status", null);
        JSONObject status = page.await("set_device_status").getJSONObject("data");
        for (String key : new String[] {"cpuUsage", "memUsage"}) {
            // Both usages are percentages, so each must lie from 0 to 100.
            assertTrue(key, status.getInt(key) >= 0 && status.getInt(key) <= 100);
        }
        page.send("get_systeminfo", null);
        JSONObject info = page.await("_messageInfo").getJSONObject("data");
        assertEquals("systemInfo", info.getString("type"));
        // totalMem is expected as text ending in "(MB)".
        assertTrue(info.getJSONObject("data").getString("totalMem").endsWith("(MB)"));
    }
}
