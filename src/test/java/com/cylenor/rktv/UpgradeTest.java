/*
 * Covers the upgrade flow. upgrade-app makes the app ask the page for upgrade meta.
 * return_upgrade_meta makes it download the apk from a local Loopback server, report progress as
 * set_upgrade_info tipCodes and check the SHA-512. A verified apk goes to the system installer
 * through the FileProvider, or to the helper app when that is installed. Helper upgrades take
 * their config name from the platforms in the app config.
 */
package com.cylenor.rktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** App and helper upgrades. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    static List<String> tipCodes(Page page) {
        List<String> codes = new ArrayList<>();
        // Scans every heard message, so the list holds each progress code in the order received.
        for (JSONObject message : page.heard) {
            if ("set_upgrade_info".equals(message.optString("evt"))) codes.add(message.optJSONObject("data").optString("tipCode"));
        }
        return codes;
    }

    static Intent upgrade(Page page, Loopback server, String sha512) throws Exception {
        // Gives the version code, the apk's URL on the loopback server and the expected SHA-512.
        page.send("return_upgrade_meta", new JSONObject().put("serverVersionCode", 50102)
                .put("url", server.url("/apk/rktv-5.1.2.apk")).put("sha512", sha512));
        // Waits up to 10 s for either an error tip or a started activity. It then returns that
        // activity's intent, or null when none was started.
        page.until(() -> tipCodes(page).contains("error") || shadowOf(page.activity).peekNextStartedActivity() != null, 10000);
        return shadowOf(page.activity).getNextStartedActivity();
    }

    @Test
    public void upgradeAppAsksThePageForTheUpgradeMeta() throws Exception {
        Page page = Page.open();
        page.send("upgrade-app", new JSONObject().put("isPre", true));
        JSONObject data = page.await("prepare_upgrade").getJSONObject("data");
        assertEquals("output.json", data.getString("configName"));
        assertTrue(data.getBoolean("isPre"));
        assertEquals("output-launcher.json", data.getJSONObject("launcherInfo").getString("configName"));
        assertEquals(0, data.getJSONObject("launcherInfo").getInt("versionCode"));
    }

    @Test
    public void aVerifiedApkGoesToTheSystemInstallerThroughTheFileProvider() throws Exception {
        // 80000 bytes, so the download takes long enough to report a downloading tip.
        byte[] apk = DownloadTest.content(80000);
        Page page = Page.open();
        try (Loopback server = new Loopback()) {
            server.files.put("/apk/rktv-5.1.2.apk", apk);
            Intent install = upgrade(page, server, DownloadTest.hash("SHA-512", apk));
            assertTrue(tipCodes(page).contains("downloading"));
            // The last two codes must be downloadFin and then verifyFile, with no error after
            // them.
            assertEquals(List.of("downloadFin", "verifyFile"), tipCodes(page).subList(tipCodes(page).size() - 2, tipCodes(page).size()));
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // The apk is exposed under the provider's upgrade path rather than as a file path.
            assertEquals("content://com.cylenor.rktv.fileprovider/upgrade/rktv-5.1.2.apk", install.getData().toString());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // Without the read grant the installer could not open the content URI.
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Index 2 follows the two start_monitor commands sent when the page opens; the monitor
            // is stopped before installing.
            assertEquals("stop_monitor", SystemTest.launcherCommands().get(2));
        }
    }

    @Test
    public void withTheHelperInstalledItInstallsTheApk() throws Exception {
        PackageInfo helper = new PackageInfo();
        helper.packageName = "com.cylenor.helper";
        byte[] apk = DownloadTest.content(1000);
        Page page = Page.open();
        // The helper package is added after the page opens, so the app must look for it at install
        // time.
        shadowOf(page.activity.getPackageManager()).installPackage(helper);
        try (Loopback server = new Loopback()) {
            server.files.put("/apk/rktv-5.1.2.apk", apk);
            Intent launch = upgrade(page, server, DownloadTest.hash("SHA-512", apk));
            assertEquals("com.cylenor.helper.MainActivity", launch.getComponent().getClassName());
            assertEquals("install_apk", launch.getStringExtra("action"));
            // The helper gets the absolute path of the downloaded apk in the upgrade dir.
            assertEquals(new File(Page.appDir("upgrade"), "rktv-5.1.2.apk").getAbsolutePath(), launch.getStringExtra("apkPath"));
        }
    }

    @Test
    public void aWrongSha512IsAnErrorAndNothingIsInstalled() throws Exception {
        Page page = Page.open();
        try (Loopback server = new Loopback()) {
            server.files.put("/apk/rktv-5.1.2.apk", DownloadTest.content(1000));
            // "00" cannot match the hash, so nothing is started and upgrade returns null.
            assertEquals(null, upgrade(page, server, "00"));
            assertEquals("error", tipCodes(page).get(tipCodes(page).size() - 1));
        }
    }

    @Test
    public void helperUpgradesFollowTheConfiguredPlatforms() throws Exception {
        Page page = Page.open();
        JSONArray platforms = new JSONArray().put(new JSONObject().put("subcode", "01").put("name", "rk3288"));
        // set_app_config takes the config as JSON text, not as an object.
        page.send("set_app_config", new JSONObject().put("helper_platforms", platforms).toString());
        page.send("dbg_upgrade_helper", "01");
        JSONObject data = page.await("check_app_upgrade").getJSONObject("data");
        // The config name is built from the matched platform's name.
        assertEquals("output-rk3288.json", data.getString("configName"));
        page.send("dbg_upgrade_helper", "02");
        // An unknown subcode shows a toast listing each supported platform as "subcode:name" and
        // sends no second check.
        assertEquals("支持平台：\n01:rk3288", ShadowToast.getTextOfLatestToast());
        assertEquals(1, page.count("check_app_upgrade"));
    }
}
