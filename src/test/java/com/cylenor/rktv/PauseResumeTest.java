/*
 * Drives MainActivity's lifecycle through Page.launched, the controller kept by the last launch,
 * and counts the app_status_changed messages the page hears. The report_window_bound message asks
 * the app to report its current state. Stopping and the later resume each report without being
 * asked.
 */
package com.cylenor.rktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page hears when the app is minimized and restored. */
@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {

    @Test
    public void stopAndTheResumeAfterItAreReportedAndTheFirstResumeIsNot() throws Exception {
        Page page = Page.open();
        page.poll();
        // The launch's own first resume reports nothing.
        assertEquals(0, page.count("app_status_changed"));
        page.send("report_window_bound", null);
        assertFalse(page.await("app_status_changed").getJSONObject("data").getBoolean("minimized"));

        // Pausing and stopping sends a report with minimized true.
        Page.launched.pause().stop();
        page.poll();
        assertTrue(page.last("app_status_changed").getJSONObject("data").getBoolean("minimized"));
        // Asked again while stopped, the app still reports minimized.
        page.send("report_window_bound", null);
        page.poll();
        assertTrue(page.last("app_status_changed").getJSONObject("data").getBoolean("minimized"));

        Page.launched.restart().start().resume();
        page.poll();
        assertFalse(page.last("app_status_changed").getJSONObject("data").getBoolean("minimized"));
        // That makes four: the first request, the stop, the second request, and the resume.
        assertEquals(4, page.count("app_status_changed"));
    }
}
