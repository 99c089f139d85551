/*
 * Robolectric launches of MainActivity driven through Page. With storage granted, the test checks
 * that Cordova loads the bundled index page, that the main, web and logo layers sit on the
 * activity's content view, and that the ipcrenderer2 plugin answers _init_device with a
 * _set_device message. With storage refused, the test expects a toast, no Cordova web view and no
 * attached layer.
 */
package com.cylenor.rktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.bg.ipcrenderer2.CustomLayerFrame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void withStorageGrantedThePageLoadsOverItsLayersAndIpcrenderer2Answers() throws Exception {
        Page page = Page.open();
        assertEquals("file:///android_asset/www/index.html", page.webView.getUrl());
        ViewGroup content = page.activity.findViewById(android.R.id.content);
        // Page.launch clears the three static layer frames first, so these are the frames created
        // by this launch.
        for (CustomLayerFrame layer : new CustomLayerFrame[] {CustomLayerFrame.getLayerFrame(page.activity),
                CustomLayerFrame.getLayerFrameWeb(page.activity), CustomLayerFrame.getLayerFrameLogo(page.activity)}) {
            assertSame(content, layer.getParent());
        }
        assertNotNull(page.appView.getPluginManager().getPlugin("ipcrenderer2"));

        // _init_device carries no data. The reply comes back later as a separate message, so await
        // polls for up to 10 seconds until _set_device is heard.
        page.send("_init_device", null);
        JSONObject data = page.await("_set_device").getJSONObject("data");
        assertTrue(data.has("deviceId"));
        assertTrue(data.getJSONObject("dirConfig").length() > 0);
        assertNotNull(data.getJSONObject("downloadConfig"));
    }

    @Test
    public void withStorageRefusedNothingIsLoaded() throws Exception {
        MainActivity activity = Page.launch(false);
        // The permission prompt is answered here by hand, with both storage permissions denied.
        activity.onRequestPermissionsResult(1,
                new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("权限申请失败，请设置后重启程序！", ShadowToast.getTextOfLatestToast());
        // appView is read by reflection from CordovaActivity. It stays null because nothing was
        // loaded.
        assertEquals(null, Page.appViewOf(activity));
        assertFalse(CustomLayerFrame.getLayerFrame(activity).getParent() != null);
    }
}
