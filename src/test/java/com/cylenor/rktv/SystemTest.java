/*
 * Checks the app's system actions under Robolectric. Reboot and a UI-thread crash each arm a
 * relaunch alarm, then try to exit, and the test environment refuses and counts that exit in
 * Page.exitsRefused. Quit and monitor actions broadcast commands to the launcher, messages show as
 * toasts, and a time sync shifts TimeUtil's clock. launcherCommands and assertRelaunchArmed read
 * what Robolectric recorded, so tests compare against counts and times taken just before each
 * action.
 */
package com.cylenor.rktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Reboot, quit, crash, monitor actions, messages and the server clock. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    /** The "name" of each com.cylenor.launcher.action broadcast, oldest first. */
    static List<String> launcherCommands() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Broadcasts with other actions are skipped. The list keeps the order in which they
            // were sent.
            if ("com.cylenor.launcher.action".equals(intent.getAction())) names.add(intent.getStringExtra("name"));
        }
        return names;
    }

    /** The relaunch restartApp3 arms: an RTC alarm about 2 s ahead starting the launch intent. */
    static void assertRelaunchArmed(long before) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The trigger must fall between 2 s after the time taken before the action and 2 s after
        // now; with before=1000 and now=1500 that is 3000 to 3500 ms.
        assertTrue(alarm.getTriggerAtMs() >= before + 2000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 2000);
        // The pending intent must start an activity, not a service or a broadcast.
        assertTrue(shadowOf(alarm.operation).isActivity());
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void rebootArmsTheRelaunchBeforeItsExit() throws Exception {
        Page page = Page.open();
        // Read before the action so that the check counts only the exit this reboot attempts.
        int exits = Page.exitsRefused.get();
        long before = System.currentTimeMillis();
        page.send("reboot", null);
        assertEquals(exits + 1, Page.exitsRefused.get());
        assertRelaunchArmed(before);
    }

    @Test
    public void quitStopsTheLauncherMonitorAndFinishes() throws Exception {
        Page page = Page.open();
        // Opening the page already sends start_monitor twice, so the commands the tests trigger
        // start at index 2.
        assertEquals(List.of("start_monitor", "start_monitor"), launcherCommands());
        page.send("quit-app", null);
        assertEquals("stop_monitor", launcherCommands().get(2));
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void aCrashOnTheUiThreadIsLoggedAndRelaunches() throws Exception {
        Page page = Page.open();
        // Sent from another thread and joined, so the crash is left queued for the main looper
        // instead of being thrown in the test thread.
        Thread bridge = new Thread(() -> page.send("crash-app", null));
        bridge.start();
        bridge.join();
        int exits = Page.exitsRefused.get();
        long before = System.currentTimeMillis();
        try {
            // Running the queued work must throw the crash out of idle; reaching the next line
            // means nothing crashed.
            shadowOf(Looper.getMainLooper()).idle();
            throw new AssertionError("no crash");
        } catch (RuntimeException crash) {
            // What Android's runtime does with a throwable that leaves the main looper; the
            // handler's exit is refused here.
            try {
                // Hands the crash to the app's default handler, which must log it, arm the
                // relaunch and then try to exit.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            } catch (SecurityException exitRefused) {
                // expected
            }
        }
        assertEquals(exits + 1, Page.exitsRefused.get());
        assertRelaunchArmed(before);
        String log = new String(Files.readAllBytes(new File(Page.appDir("logs"), "rktv.log").toPath()));
        assertTrue(log.contains("ERROR") && log.contains("This is a crash"));
    }

    @Test
    public void systemActionsReachTheLauncherAndMessagesShow() throws Exception {
        Page page = Page.open();
        // gc sends no launcher command, which is why exactly three new commands follow the two
        // from startup.
        for (String action : new String[] {"refresh_monitor", "enable_monitor", "disable_monitor", "gc"}) {
            page.send("_do_system_action", new JSONObject().put("action", action).put("reason", "test"));
        }
        assertEquals(List.of("refresh_monitorpkg", "start_monitor", "stop_monitor"), launcherCommands().subList(2, 5));
        assertEquals(5, launcherCommands().size());

        page.send("send_message_load", "hello screen");
        assertEquals("hello screen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServerClockIsFollowedOnceSynced() throws Exception {
        Page page = Page.open();
        long now = System.currentTimeMillis();
        // Reads the static g_TimeUtil instance by reflection; being static, it is shared across
        // tests in the same process.
        Object timeUtil = Page.read(Class.forName("com.bg.ipcrenderer2.TimeUtil"), "g_TimeUtil", null);
        java.lang.reflect.Method nowTick = timeUtil.getClass().getMethod("getNowTick");
        // Ping and pong at now, server time one hour ahead and zero lapse should put getNowTick
        // about 3,600,000 ms ahead of the device clock.
        page.send("update_sync_time", new JSONObject().put("syncedPingTime", now).put("syncedPongTime", now)
                .put("serverTime", now + 3600000).put("adjustLapse", 0));
        try {
            long tick = (Long) nowTick.invoke(timeUtil);
            // The lower bound leaves 10 s for time spent between the sync and this check.
            assertTrue(tick - System.currentTimeMillis() > 3590000 && tick - System.currentTimeMillis() <= 3600000);
        } finally {
            // An empty sync object resets the clock. It runs in finally so the shifted clock
            // cannot leak into later tests.
            page.send("update_sync_time", new JSONObject());
        }
        assertTrue(Math.abs((Long) nowTick.invoke(timeUtil) - System.currentTimeMillis()) < 1000);
    }
}
