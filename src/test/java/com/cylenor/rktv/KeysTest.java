/*
 * Feeds key events into the activity and checks what reaches the page or gets started. It covers
 * Alt and Ctrl shortcuts, numeric codes that run after a pause, and key handling after a settings
 * screen is left or is missing. The helpers press keys with an optional held modifier and type
 * digit codes followed by the idle time that ends them.
 */
package com.cylenor.rktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Shortcut keys and numeric codes reach ipcrenderer2 and the page. */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {

    /**
     * Goes straight to dispatchKeyEvent, without any window involved.
     */
    static void key(Page page, int action, int keyCode) {
        page.activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    /** Holds the modifier (0 for none) while the key goes down and up. */
    static void press(Page page, int modifier, int... keyCodes) {
        // The modifier goes down before all keys and up after them, so each key is seen while it
        // is held. A modifier of 0 skips this.
        if (modifier != 0) key(page, KeyEvent.ACTION_DOWN, modifier);
        for (int keyCode : keyCodes) {
            key(page, KeyEvent.ACTION_DOWN, keyCode);
            key(page, KeyEvent.ACTION_UP, keyCode);
            page.poll();
        }
        if (modifier != 0) key(page, KeyEvent.ACTION_UP, modifier);
    }

    /** Types a numeric code and waits the 3 s that end it. */
    static void code(Page page, int... digits) {
        // KEYCODE_0 to KEYCODE_9 are consecutive in Android, so digit 6 gives KEYCODE_6.
        for (int digit : digits) press(page, 0, KeyEvent.KEYCODE_0 + digit);
        // 3100 ms of main-looper time runs just past the 3 s pause that closes a code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        page.poll();
    }

    @Test
    public void altAndCtrlShortcutsReachThePageOrTheSettings() throws Exception {
        Page page = Page.open();
        press(page, KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_C);
        assertEquals(1, page.count("showChannel"));
        press(page, KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_S);
        // Ctrl+S must start the system settings screen.
        assertEquals("android.settings.SETTINGS", shadowOf(page.activity).getNextStartedActivity().getAction());

        press(page, KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_U);
        assertFalse(page.last("prepare_upgrade").getJSONObject("data").getBoolean("isPre"));
        press(page, KeyEvent.KEYCODE_CTRL_RIGHT, KeyEvent.KEYCODE_U);
        // The same U key differs by modifier: Alt gives isPre false, and Ctrl gives isPre true.
        assertTrue(page.last("prepare_upgrade").getJSONObject("data").getBoolean("isPre"));

        // With Alt held, 7, 8 and 9 must each send their monitor event exactly once.
        press(page, KeyEvent.KEYCODE_ALT_RIGHT, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9);
        for (String evt : new String[] {"app_refresh_monitor", "app_enable_monitor", "app_disable_monitor"}) {
            assertEquals(1, page.count(evt));
        }
        // C without a modifier must not send another showChannel.
        press(page, 0, KeyEvent.KEYCODE_C);
        assertEquals(1, page.count("showChannel"));
    }

    @Test
    public void keysStillWorkAfterASettingsScreenIsLeftOrMissing() throws Exception {
        Page page = Page.open();
        // Ctrl+S opens the settings, where Ctrl is let go.
        key(page, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT);
        press(page, 0, KeyEvent.KEYCODE_S);
        // Pausing and resuming the launched activity stands for coming back from settings. Code
        // 061 typed afterwards must still run.
        Page.launched.pause().resume();
        code(page, 0, 6, 1);
        assertEquals(1, page.count("showMessageInfo"));

        // A device without a home-settings screen.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        press(page, KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_M);
        // Code 001 after that failure must not stop the next 061 from running.
        code(page, 0, 0, 1);
        code(page, 0, 6, 1);
        assertEquals(2, page.count("showMessageInfo"));
    }

    @Test
    public void altFMakesTheNextDeviceIdAUuidAndAltEscFinishes() throws Exception {
        Page page = Page.open();
        press(page, KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_F);
        page.send("_init_device_id", null);
        assertTrue(page.await("_set_device_id").getJSONObject("data").getString("deviceId").startsWith("ADD-"));
        assertFalse(page.activity.isFinishing());
        press(page, KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_ESCAPE);
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void numericCodesRunOnceTypingStopsAndOnlyWhenExact() throws Exception {
        Page page = Page.open();
        code(page, 0, 6, 1);
        assertEquals(1, page.count("showMessageInfo"));
        // 0611 is not an exact code, so nothing is sent and no activity starts.
        code(page, 0, 6, 1, 1);
        assertEquals(1, page.count("showMessageInfo"));
        assertNull(shadowOf(page.activity).getNextStartedActivity());

        code(page, 1, 0, 0);
        // Code 100 checks for an upgrade with the default config name.
        assertEquals("output-h9.json", page.last("check_app_upgrade").getJSONObject("data").getString("configName"));
        JSONArray platforms = new JSONArray().put(new JSONObject().put("subcode", "7").put("name", "rk3399"));
        // The config goes over as a JSON string. helper_platforms maps subcode 7 to rk3399, so
        // code 2007 asks for output-rk3399.json.
        page.send("set_app_config", new JSONObject().put("helper_platforms", platforms).toString());
        code(page, 2, 0, 0, 7);
        assertEquals("output-rk3399.json", page.last("check_app_upgrade").getJSONObject("data").getString("configName"));
    }
}
