/*
 * Checks the page's camera request both ways. With the permission already granted, the answer is
 * code 0 at once. Otherwise the activity asks for CAMERA, and a denial answers code 1 through
 * send_for_result_cb, with the page's _cbid echoed back.
 */
package com.cylenor.rktv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The page asks for the camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Test
    public void aGrantedCameraAnswersCodeZero() throws Exception {
        // Granting through the Robolectric shadow before the page opens means no permission
        // request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Page page = Page.open();
        assertEquals(0, page.result("plugin:request_camera", new JSONObject()).getInt("code"));
    }

    @Test
    public void aRefusedCameraAnswersCodeOne() throws Exception {
        Page page = Page.open();
        // Wrapped in send_for_result so the answer can be matched by its _cbid, here "cam".
        page.send("send_for_result", new JSONObject().put("_cbid", "cam")
                .put("real", new JSONObject().put("evt", "plugin:request_camera").put("data", new JSONObject())));
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Robolectric records the request without answering it, so the denial is replayed by hand
        // with the same request code.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        JSONObject answer = page.await("send_for_result_cb").getJSONObject("data");
        assertEquals("cam", answer.getString("_cbid"));
        assertEquals(1, answer.getJSONObject("real").getInt("code"));
    }
}
