/*
 * Drives MonitoringService through broadcasts on com.cylenor.rktv.activity.action, with running()
 * faking what ActivityManager reports. enable_monitor starts the service only while it is not
 * listed as running. The service's check relaunches MainActivity when no task has it on top and
 * leaves it alone when one does. The service's receivers require a signature permission.
 * disable_monitor kills the service process and logs at the configured level.
 */
package com.cylenor.rktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The watchdog service, started and stopped by broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WatchdogTest.DeviceActivityManager.class)
public class WatchdogTest {

    /** A device's ActivityManager hands its running services out as an ArrayList. */
    @Implements(ActivityManager.class)
    public static class DeviceActivityManager extends ShadowActivityManager {
        /**
         * Copies the shadow's list into an ArrayList. The app then gets back a list it can change,
         * even though running() stores immutable List.of lists.
         */
        @Implementation
        @Override
        protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
            return new ArrayList<>(super.getRunningServices(maxNum));
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void monitor(Page page, String name) {
        app().sendBroadcast(new Intent("com.cylenor.rktv.activity.action").putExtra("name", name));
        // Polling lets the broadcast reach the app's receiver before the caller checks the result.
        page.poll();
    }

    /**
     * service lists MonitoringService among the running services. inFront makes MainActivity the
     * top activity of the only task, and false leaves no tasks.
     */
    static void running(boolean service, boolean inFront) {
        ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), MonitoringService.class);
        shadowOf(manager).setServices(service ? List.of(info) : List.of());
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), MainActivity.class);
        shadowOf(manager).setTasks(inFront ? List.of(task) : List.of());
    }

    @Test
    public void enableMonitorStartsTheServiceOnceAndItsCheckRelaunchesTheApp() throws Exception {
        Page page = Page.open();
        monitor(page, "enable_monitor");
        // The first enable starts the service, because no running service has been reported yet.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(MonitoringService.class.getName(), started.getComponent().getClassName());
        // Once the service is reported running, the second enable must start nothing.
        running(true, false);
        monitor(page, "enable_monitor");
        assertNull(shadowOf(app()).getNextStartedService());

        // Clears activities started earlier so that only the service's relaunch is seen.
        shadowOf(app()).clearNextStartedActivities();
        // Creating the service starts its check; with no MainActivity task on top, that check must
        // relaunch the app.
        ServiceController<MonitoringService> service = Robolectric.buildService(MonitoringService.class, started).create();
        try {
            assertTrue(page.until(() -> shadowOf(app()).peekNextStartedActivity() != null, 5000));
            Intent relaunch = shadowOf(app()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
            // The relaunch comes from a service, so it needs a new task.
            assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        } finally {
            // Destroyed in finally so that the service's work stops even when an assertion fails.
            service.destroy();
        }
    }

    @Test
    public void theServiceAndShortcutReceiversHearOnlyAppsSignedLikeThisOne() throws Exception {
        Page page = Page.open();
        ServiceController<MonitoringService> service = Robolectric.buildService(MonitoringService.class).create();
        try {
            String permission = "com.cylenor.rktv.permission.BROADCAST";
            // Signature protection means only apps signed with the same key can hold the
            // permission.
            assertEquals(PermissionInfo.PROTECTION_SIGNATURE, app().getPackageManager().getPermissionInfo(permission, 0).getProtection());
            List<String> guarded = new ArrayList<>();
            // Collects the actions of receivers registered with the permission as their broadcast
            // permission; other receivers are skipped.
            for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers()) {
                if (!permission.equals(receiver.broadcastPermission)) continue;
                for (int i = 0; i < receiver.getIntentFilter().countActions(); i++) guarded.add(receiver.getIntentFilter().getAction(i));
            }
            assertTrue(guarded.contains("com.cylenor.rktv.service.action"));
            assertTrue(guarded.contains("com.cylenor.rktv.action.shortkey"));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void theCheckLeavesARunningAppAlone() throws Exception {
        Page page = Page.open();
        running(true, true);
        shadowOf(app()).clearNextStartedActivities();
        ServiceController<MonitoringService> service = Robolectric.buildService(MonitoringService.class).create();
        try {
            // The condition is never true, so this waits the full second and gives the check time
            // to run.
            page.until(() -> false, 1000);
            assertNull(shadowOf(app()).getNextStartedActivity());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void disableMonitorKillsTheServiceProcessAndItLogsAtItsLevel() throws Exception {
        // Sets the log level to warn before the page opens.
        LogTest.write(Page.appDir("data"), "log4js.json", "{\"level\":\"warn\"}");
        // A real child process stands in as the app's pid, so the kill lands on it and not on the
        // test JVM.
        Process child = new ProcessBuilder("sleep", "60").start();
        ShadowProcess.setPid((int) child.pid());
        try {
            Page page = Page.open();
            ServiceController<MonitoringService> service = Robolectric.buildService(MonitoringService.class).create();
            running(true, true);
            int exits = Page.exitsRefused.get();
            monitor(page, "disable_monitor");
            // The child ending within 10 s shows that the kill reached that pid.
            assertTrue(child.waitFor(10, TimeUnit.SECONDS));
            assertEquals(exits + 1, Page.exitsRefused.get());
            assertEquals(MonitoringService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
            service.destroy();
            String log = LogTest.read(new File(Page.appDir("logs"), "rktv-service.txt"));
            // The kill message is logged at warn or above, while the create message falls below
            // warn and is left out.
            assertTrue(log.contains("action_killMyselfPid!!!"));
            assertFalse(log.contains("onCreate~"));
        } finally {
            // Kills the sleep process in finally so it never outlives a failed test.
            child.destroyForcibly();
        }
    }
}
