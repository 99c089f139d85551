/*
 * Seeds files in the app's external folders before Page.open launches the app, because
 * configuration and pruning happen at start. Each test then sends page events (send_log,
 * save_device_log, save_play_log, upload_device_log, sync_device_status_play). It checks the
 * resulting files, or the requests a Loopback server recorded. Rolled files carry a yyyy-MM-dd
 * suffix built by daysAgo.
 */
package com.cylenor.rktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/** Logs written by level and kind, pruned at start, uploaded and synced. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    /**
     * This is a long, so days * DAY is computed in long. For example, 41 * DAY = 3,542,400,000 ms,
     * which is more than int can hold.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String daysAgo(int days) {
        // Uses the local date, so daysAgo(1) is yesterday's date in the same form the rolled file
        // names use.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - days * DAY));
    }

    /**
     * Swallows any read error and gives "". This lets it be polled inside Page.until while the log
     * may not exist yet.
     */
    static String readQuietly(File file) {
        try {
            return read(file);
        } catch (Exception e) {
            return "";
        }
    }

    static String read(File file) throws Exception {
        // A missing file reads as "" rather than throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void pageLogLinesLandAtOrAboveTheConfiguredLevel() throws Exception {
        // Written before launch so the app starts at level warn. Of the four lines sent, only warn
        // and error should reach rktv.log.
        write(Page.appDir("data"), "log4js.json", "{\"level\":\"warn\"}");
        Page page = Page.open();
        for (String level : new String[] {"debug", "info", "warn", "error"}) {
            page.send("send_log", new JSONObject().put("level", level).put("message", "page-" + level));
        }
        String log = read(new File(Page.appDir("logs"), "rktv.log"));
        assertTrue(log.contains("page-warn") && log.contains("page-error"));
        assertFalse(log.contains("page-info") || log.contains("page-debug"));
    }

    @Test
    public void deviceAndPlayLinesKeepToTheirOwnHistoryFiles() throws Exception {
        Page page = Page.open();
        // Each save goes to its own history file with a newline appended, and it does not reach
        // rktv.log.
        page.send("save_device_log", "device-line");
        page.send("save_play_log", "play-line");
        File history = Page.appDir("history");
        assertEquals("device-line\n", read(new File(history, "device.log")));
        assertEquals("play-line\n", read(new File(history, "play.log")));
        String log = read(new File(Page.appDir("logs"), "rktv.log"));
        assertFalse(log.contains("device-line") || log.contains("play-line"));
    }

    @Test
    public void rolledLogsOlderThanThirtyDaysArePrunedAtStart() throws Exception {
        File logs = Page.appDir("logs");
        // Both the date in the name and the modification time are set back: 41 days for the file
        // expected to go, 20 for the one expected to stay.
        File old = write(logs, "rktv.log." + daysAgo(41), "old");
        old.setLastModified(System.currentTimeMillis() - 41 * DAY);
        File young = write(logs, "rktv.log." + daysAgo(20), "young");
        young.setLastModified(System.currentTimeMillis() - 20 * DAY);
        write(logs, "rktv.log", "live").setLastModified(System.currentTimeMillis() - 40 * DAY);
        Page.open();
        assertFalse(old.exists());
        assertTrue(young.exists());
        // The live log is kept; log4j then rolls it over to its own date on the first line.
        assertEquals("live", read(new File(logs, "rktv.log." + daysAgo(40))));
    }

    /**
     * The (?s) flag lets .* cross line breaks in the multipart body. The greedy lead-in keeps the
     * last filename="..." value. A TreeSet drops duplicates, so the result compares as a set.
     */
    private static Set<String> uploadedNames(Loopback server, String path) {
        Set<String> names = new TreeSet<>();
        for (Loopback.Request request : server.requests(path)) {
            names.add(request.body.replaceAll("(?s).*filename=\"([^\"]+)\".*", "$1"));
        }
        return names;
    }

    @Test
    public void uploadPicksFilesByTypeDaysDatesAndToday() throws Exception {
        File history = Page.appDir("history"), logs = Page.appDir("logs");
        // Rolled device and rktv logs for 1, 2 and 3 days back are seeded before launch.
        for (int days : new int[] {1, 2, 3}) {
            write(history, "device.log." + daysAgo(days), "device " + days);
            write(logs, "rktv.log." + daysAgo(days), "rktv " + days);
        }
        Page page = Page.open();
        page.send("save_device_log", "today");
        try (Loopback server = new Loopback()) {
            JSONObject headers = new JSONObject().put("X-Token", "t-1");
            // This request should pick 3 files: today's device.log (needToday), the 1-day file
            // (days 1), and the 3-day file named in dateArr.
            page.send("upload_device_log", new JSONObject().put("logType", "device").put("url", server.url("/up/device"))
                    .put("headers", headers).put("days", 1).put("needToday", true)
                    .put("dateArr", new JSONArray().put(System.currentTimeMillis() - 3 * DAY)));
            // Without logType, the files come from the logs folder. days 2 covers the 1- and 2-day
            // rktv files. That makes 2 uploads, and 3 + 2 = 5 requests in all.
            page.send("upload_device_log", new JSONObject().put("url", server.url("/up/rktv"))
                    .put("headers", headers).put("days", 2));
            assertTrue(page.until(() -> server.requests.size() == 5, 10000));
            assertEquals(Set.of("device.log", "device.log." + daysAgo(1), "device.log." + daysAgo(3)),
                    uploadedNames(server, "/up/device"));
            assertEquals(Set.of("rktv.log." + daysAgo(1), "rktv.log." + daysAgo(2)), uploadedNames(server, "/up/rktv"));
            Loopback.Request request = server.requests.get(0);
            assertEquals("POST", request.method);
            assertEquals("t-1", request.headers.getFirst("X-Token"));
            assertTrue(request.headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
            assertTrue(request.body.contains("name=\"file\""));
            // The uploaded file is still there afterwards.
            assertTrue(new File(history, "device.log." + daysAgo(3)).exists());
        }
    }

    @Test
    public void syncPostsRolledDeviceAndPlayLogsAndDeletesThemOnlyWhenAccepted() throws Exception {
        File history = Page.appDir("history");
        File device = write(history, "device.log." + daysAgo(1), "d");
        File play = write(history, "play.log." + daysAgo(1), "p");
        Page page = Page.open();
        try (Loopback server = new Loopback()) {
            JSONObject data = new JSONObject().put("host", server.url("")).put("headers", new JSONObject().put("X-Id", "7"));
            // First round: both posts (device and play) get status 500.
            server.postStatus = 500;
            page.send("sync_device_status_play", data);
            assertTrue(page.until(() -> server.requests.size() == 2, 10000));
            // This waits a further 300 ms, so a late deletion would still show before the
            // existence check.
            page.until(() -> false, 300);
            assertTrue(device.exists() && play.exists());

            server.postStatus = 200;
            page.send("sync_device_status_play", data);
            assertTrue(page.until(() -> !device.exists() && !play.exists(), 10000));
            // Each path was posted once per round, two rounds in all.
            assertEquals(2, server.requests("/api/v2/log/device").size());
            assertEquals(2, server.requests("/api/v2/log/play").size());
            // Index 3 is the second post of the second round. It still carries the header from the
            // sync data.
            assertEquals("7", server.requests.get(3).headers.getFirst("X-Id"));
        }
    }
}
