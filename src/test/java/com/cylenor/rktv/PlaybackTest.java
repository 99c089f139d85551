/*
 * Drives the playback layers from the page and inspects the resulting view tree. settings
 * describes two device windows, d1 and d2, with a rotation and user agent. cue builds a playlist
 * entry for one device. file writes a 16-byte placeholder video under Download. frame picks a
 * device's frame from layer 0 (video), 1 (web) or 2 (logo). shown lists the first view of each
 * player in the frame's visible container. Tests send play_setting_in_app first, because frames
 * exist only after it, then prepare, play, schedule, release or adjust cues and compare what shown
 * returns.
 */
package com.cylenor.rktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.bg.ipcrenderer2.CustomLayerFrame;
import com.bg.ipcrenderer2.CustomViewFrame;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Playback layers, frames and players driven by the page. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    static JSONObject settings(int rotation) throws Exception {
        // d1 is at (0,0), 160×240, and d2 at (160,10), 150×200. The d2 numbers reappear in the
        // bounds assertions.
        JSONArray vms = new JSONArray()
                .put(new JSONObject().put("device_id", "d1").put("x_axis", 0).put("y_axis", 0).put("width", 160).put("height", 240))
                .put(new JSONObject().put("device_id", "d2").put("x_axis", 160).put("y_axis", 10).put("width", 150).put("height", 200));
        return new JSONObject().put("rotation", rotation).put("user_agent", "RKTV-UA").put("device_vms", vms);
    }

    static JSONObject cue(String deviceId, int index, boolean autoPlay, long scheduleTime, String... urls) throws Exception {
        JSONArray items = new JSONArray();
        for (String url : urls) {
            // Every item is 100×80 at volume 80. format_type is 3 for http URLs and 0 otherwise.
            // endTime is one minute after scheduleTime.
            items.put(new JSONObject().put("x", 0).put("y", 0).put("width", 100).put("height", 80).put("volume", 80)
                    .put("attach", url).put("format_type", url.startsWith("http") ? 3 : 0));
        }
        return new JSONObject().put("device_id", deviceId).put("play_index", index).put("scheduleTime", scheduleTime)
                .put("endTime", scheduleTime + 60000).put("auto_play", autoPlay).put("items", items);
    }

    static CustomViewFrame frame(Page page, int layer, String deviceId) {
        CustomLayerFrame[] layers = {CustomLayerFrame.getLayerFrame(page.activity),
                CustomLayerFrame.getLayerFrameWeb(page.activity), CustomLayerFrame.getLayerFrameLogo(page.activity)};
        // The array order matches the layer indexes the tests pass: 0 main, 1 web, 2 logo.
        return layers[layer].getVM(deviceId);
    }

    /** The first view of each player in the frame's visible container, or of both when none is. */
    static List<View> shown(CustomViewFrame frame) {
        List<View> views = new ArrayList<>();
        // The frame's first two children are treated as two containers. Cues are shown from
        // whichever container is visible.
        for (int c = 0; c < 2; c++) {
            ViewGroup container = (ViewGroup) frame.getChildAt(c);
            if (container.getVisibility() != View.VISIBLE) continue;
            for (int p = 0; p < container.getChildCount(); p++) {
                ViewGroup player = (ViewGroup) container.getChildAt(p);
                // A player with no child view counts as itself, so an empty player still shows up
                // in the list.
                views.add(player.getChildCount() > 0 ? player.getChildAt(0) : player);
            }
        }
        return views;
    }

    static String file(String name) throws Exception {
        File video = new File(Page.appDir("Download"), name);
        // Sixteen zero bytes are enough for a file to exist. The "//" prefix matches the form cues
        // use, and substring(2) strips it where a plain path is needed.
        Files.write(video.toPath(), new byte[16]);
        return "//" + video.getAbsolutePath();
    }

    @Test
    public void playSettingsBuildAFramePerDeviceInEachRotatedLayer() throws Exception {
        Page page = Page.open();
        page.send("play_setting_in_app", settings(90).put("margin_left", 10).put("margin_top", 20));
        // The rotated layer keeps the swapped screen size and takes the margins.
        FrameLayout.LayoutParams layer0 = (FrameLayout.LayoutParams) CustomLayerFrame.getLayerFrame(page.activity).getLayoutParams();
        assertEquals(470, layer0.width);
        assertEquals(320, layer0.height);
        assertEquals(10, layer0.leftMargin);
        assertEquals(20, layer0.topMargin);
        for (int layer = 0; layer < 3; layer++) {
            CustomViewFrame d2 = frame(page, layer, "d2");
            FrameLayout.LayoutParams bounds = (FrameLayout.LayoutParams) d2.getLayoutParams();
            assertEquals(160, bounds.leftMargin);
            assertEquals(10, bounds.topMargin);
            assertEquals(150, bounds.width);
            assertEquals(200, bounds.height);
            assertNotNull(frame(page, layer, "d1"));
            // Each layer holds the frames of both devices, under a parent rotated by the requested
            // 90 degrees.
            assertEquals(2, ((ViewGroup) d2.getParent()).getChildCount());
            assertEquals(90f, ((View) d2.getParent()).getRotation(), 0f);
        }
    }

    @Test
    public void eachItemGetsThePlayerItsSourceAndRotationCallFor() throws Exception {
        Page page = Page.open();
        page.send("play_setting_in_app", settings(0));
        // auto_play with the current time plays at once. Two local files give two VideoViews.
        page.send("prepare_or_play_video_in_app", cue("d1", 1, true, System.currentTimeMillis(), file("a.mp4"), file("b.mp4")));
        List<View> players = shown(frame(page, 0, "d1"));
        assertEquals(2, players.size());
        assertTrue(players.get(0) instanceof VideoView && players.get(1) instanceof VideoView);

        // After rotation 90, a local file is expected to play in a TextureView instead.
        page.send("play_setting_in_app", settings(90));
        String rotated = file("r.mp4");
        // The device's media player knows the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rotated.substring(2)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        page.send("prepare_or_play_video_in_app", cue("d1", 1, true, System.currentTimeMillis(), rotated));
        TextureView texture = (TextureView) shown(frame(page, 0, "d1")).get(0);
        // The surface comes and goes as the system gives it: the item plays at its own level and
        // the surface is released with the view's.
        Object item = texture.getParent();
        // Stands in for the system delivering a 100×80 surface. The poll then runs whatever was
        // queued on the main looper.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 80);
        page.poll();
        MediaPlayer player = (MediaPlayer) Page.read(item.getClass(), "player", item);
        // The item's volume 80 arrives as 0.8.
        assertEquals(0.8f, shadowOf(player).getLeftVolume(), 0.001f);
        // Returning true tells the system the listener has released the texture itself.
        assertTrue(texture.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0)));
        assertFalse(((Surface) Page.read(item.getClass(), "mSurface", item)).isValid());

        // An rtmp source gets a PlayerView. With nothing serving it, the player logs
        // onPlayerError, and the view is expected to stay.
        page.send("prepare_or_play_video_in_app", cue("d2", 1, true, System.currentTimeMillis(), "rtmp://127.0.0.1/live/s"));
        assertTrue(shown(frame(page, 0, "d2")).get(0) instanceof PlayerView);
        File log = new File(Page.appDir("logs"), "rktv.log");
        assertTrue(page.until(() -> LogTest.readQuietly(log).contains("onPlayerError"), 10000));
        assertTrue(shown(frame(page, 0, "d2")).get(0) instanceof PlayerView);
    }

    @Test
    public void preparedCuesStartOnPlayOrWhenTheirTimeComesAndReleaseEmptiesThem() throws Exception {
        Page page = Page.open();
        page.send("play_setting_in_app", settings(0));
        long now = System.currentTimeMillis();
        page.send("prepare_or_play_video_in_app", cue("d1", 1, true, now, file("a.mp4")));
        // Cue 2 is not auto_play, so it only prepares. Until it is played, the frame shows cue 1's
        // single view.
        page.send("prepare_or_play_video_in_app", cue("d1", 2, false, now, file("b.mp4"), file("c.mp4")));
        CustomViewFrame d1 = frame(page, 0, "d1");
        assertEquals(1, shown(d1).size());
        // Playing index 2 brings its two items on screen.
        page.send("play_video_in_app", new JSONObject().put("device_id", "d1").put("play_index", 2));
        assertEquals(2, shown(d1).size());

        // Cue 3 starts 20 s ahead and is not auto_play, so cue 2 stays on screen.
        page.send("prepare_or_play_video_in_app", cue("d1", 3, false, now + 20000, file("d.mp4")));
        assertEquals(2, shown(d1).size());
        AlarmManager alarms = (AlarmManager) page.activity.getSystemService(Context.ALARM_SERVICE);
        // Each frame keeps its own alarm.
        page.send("prepare_or_play_video_in_app", cue("d2", 1, false, now + 30000, file("e.mp4")));
        // One alarm for d1's cue 3 and one for d2's cue 1. The next to fire is taken as d1's,
        // which starts 10 s earlier.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm start = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, start.getType());
        // Server time is moved 21 s ahead, past cue 3's start at now + 20000, so firing the alarm
        // finds the cue due. The finally block sends an empty sync object even if firing throws.
        page.send("update_sync_time", new JSONObject().put("syncedPingTime", now).put("syncedPongTime", now)
                .put("serverTime", now + 21000).put("adjustLapse", 0));
        try {
            shadowOf(alarms).fireAlarm(start);
            page.poll();
        } finally {
            page.send("update_sync_time", new JSONObject());
        }
        // Cue 3's single item has replaced cue 2's two.
        assertEquals(1, shown(d1).size());

        // Releasing the cue on screen leaves the frame with no players in its visible container.
        page.send("release_video_in_app", new JSONObject().put("device_id", "d1").put("play_index", 3));
        assertEquals(0, shown(d1).size());
    }

    @Test
    public void playingACueAtOnceReleasesTheOneItReplaces() throws Exception {
        Page page = Page.open();
        page.send("play_setting_in_app", settings(0));
        long now = System.currentTimeMillis();
        page.send("prepare_or_play_video_in_app", cue("d1", 1, true, now, file("a.mp4"), file("b.mp4")));
        // Cue 2 also plays at once and replaces cue 1. The container cue 1 used is then free for
        // cue 3.
        page.send("prepare_or_play_video_in_app", cue("d1", 2, true, now, file("c.mp4")));
        page.send("prepare_or_play_video_in_app", cue("d1", 3, false, now + 20000, file("d.mp4")));
        // Cue 2 stays on screen while 3 prepares in the container cue 1 left.
        CustomViewFrame d1 = frame(page, 0, "d1");
        assertEquals(1, shown(d1).size());
    }

    @Test
    public void aWebItemLoadsItsUrlWithTheLayersUserAgent() throws Exception {
        Page page = Page.open();
        page.send("play_setting_in_app", settings(0));
        // A web cue lands in layer 1. Its WebView takes the user agent from the settings.
        page.send("prepare_or_play_web_in_app", cue("d1", 1, true, System.currentTimeMillis(), "http://127.0.0.1/page.html"));
        WebView web = (WebView) shown(frame(page, 1, "d1")).get(0);
        assertEquals("http://127.0.0.1/page.html", web.getUrl());
        assertEquals("RKTV-UA", web.getSettings().getUserAgentString());
    }

    @Test
    public void parametersReachThePlayersTheInfoTextAndTheWindow() throws Exception {
        Page page = Page.open();
        page.send("play_setting_in_app", settings(0));
        page.send("prepare_or_play_video_in_app", cue("d2", 1, true, System.currentTimeMillis(), "rtmp://127.0.0.1/live/s"));
        page.send("prepare_or_play_video_in_app", cue("d2", 2, false, System.currentTimeMillis() + 60000, "rtmp://127.0.0.1/live/t"));
        // The expected 0.4 equals the item's 0.8 scaled by 50 percent.
        page.send("play_parameter_in_app", new JSONObject().put("key", "volume").put("value", 50));
        PlayerView player = (PlayerView) shown(frame(page, 0, "d2")).get(0);
        assertEquals(0.4f, player.getPlayer().getVolume(), 0.001f);
        // The live stream preparing in the hidden container stays muted.
        for (int c = 0; c < 2; c++) {
            ViewGroup container = (ViewGroup) frame(page, 0, "d2").getChildAt(c);
            if (container.getVisibility() == View.VISIBLE) continue;
            // The hidden container's first player holds cue 2's stream.
            ViewGroup hidden = (ViewGroup) container.getChildAt(0);
            assertEquals(0f, ((PlayerView) hidden.getChildAt(0)).getPlayer().getVolume(), 0f);
        }

        // anchor true makes the frame's third child visible.
        page.send("play_parameter_in_app", new JSONObject().put("key", "anchor").put("value", true));
        assertEquals(View.VISIBLE, frame(page, 0, "d1").getChildAt(2).getVisibility());

        page.send("play_parameter_in_app", new JSONObject().put("key", "brightness").put("value", 100));
        // The value is not passed through as is: 100 is expected to give a window brightness of
        // 0.5.
        assertEquals(0.5f, page.activity.getWindow().getAttributes().screenBrightness, 0.001f);
        page.send("play_parameter_in_app", new JSONObject().put("key", "grayscale").put("value", 40));
        // Grayscale puts the window's decor view on a hardware layer.
        assertEquals(View.LAYER_TYPE_HARDWARE, page.activity.getWindow().getDecorView().getLayerType());
    }

    @Test
    public void blackScreenEmptiesFramesAndHoldsPlayUntilTheNextPrepare() throws Exception {
        Page page = Page.open();
        page.send("play_setting_in_app", settings(0));
        long now = System.currentTimeMillis();
        page.send("prepare_or_play_video_in_app", cue("d1", 1, true, now, file("a.mp4")));
        // black_screen empties d1, and playing cue 1 afterwards still shows nothing.
        page.send("play_action_in_app", new JSONObject().put("device_id", "d1").put("action", "black_screen").put("value", true));
        CustomViewFrame d1 = frame(page, 0, "d1");
        assertEquals(0, shown(d1).size());
        page.send("play_video_in_app", new JSONObject().put("device_id", "d1").put("play_index", 1));
        assertEquals(0, shown(d1).size());

        // A new prepare ends the hold, and its auto_play cue shows.
        page.send("prepare_or_play_video_in_app", cue("d1", 2, true, now, file("b.mp4")));
        assertEquals(1, shown(d1).size());
        // clear empties the frame again and leaves no focused view inside it.
        page.send("play_action_in_app", new JSONObject().put("device_id", "d1").put("action", "clear"));
        assertEquals(0, shown(d1).size());
        assertNull(d1.findFocus());
    }
}
