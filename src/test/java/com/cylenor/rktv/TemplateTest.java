/*
 * Builds template zips in the app's Download dir and loads them with load_template. An HTML zip
 * yields an html_path inside the "<zip>.temp" unpack dir. A script zip carries its script as
 * Base64 unless its config asks for loadver v2. Unpacking proceeds without the main looper
 * running, a missing zip answers code 1, and cached template data is written and read back only
 * for zips inside the Download dir.
 */
package com.cylenor.rktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Templates loaded from zips, and their cached data. */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

    /**
     * Entries alternate entry name and content, so an odd count throws at entries[i + 1]. The
     * returned absolute path serves both as absPath and as the prefix of the ".temp" dir.
     */
    static String zip(String name, String... entries) throws Exception {
        File file = new File(Page.appDir("Download"), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file.getAbsolutePath();
    }

    static JSONObject template(String scriptId, int contentId, String absPath) throws Exception {
        return new JSONObject().put("script_id", scriptId).put("content_id", contentId).put("absPath", absPath);
    }

    @Test
    public void aZipWithIndexHtmlLoadsAsAnHtmlTemplate() throws Exception {
        String path = zip("t1.zip", "index.html", "<html></html>");
        Page page = Page.open();
        page.send("load_template", template("s1", 11, path));
        JSONObject data = page.await("set_template").getJSONObject("data");
        assertEquals("html", data.getString("temp_type"));
        assertEquals(11, data.getInt("content_id"));
        // html_path is "//", then the zip path, then ".temp/" and the entry name.
        assertEquals("//" + path + ".temp/index.html", data.getString("html_path"));
    }

    @Test
    public void aScriptTemplateCarriesItsScriptUnlessLoadedAsV2() throws Exception {
        String script = "window.main = function () { return 1; };";
        // The v1 zip keeps its files under pkg/, so jsPath must include pkg/. The v2 zip puts them
        // at the root and sets loadver.
        String v1 = zip("t2.zip", "pkg/config.json", "{\"name\":\"main\"}", "pkg/main.js", script);
        String v2 = zip("t3.zip", "config.json", "{\"name\":\"main\",\"loadver\":\"v2\"}", "main.js", script);
        Page page = Page.open();
        page.send("load_template", template("s2", 2, v1));
        JSONObject first = page.await("set_template").getJSONObject("data");
        // jsDataBase64 is the Base64 of the script's UTF-8 bytes.
        assertEquals(Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_8)), first.getString("jsDataBase64"));
        assertEquals("//" + v1 + ".temp/pkg/main.js", first.getString("jsPath"));

        // result takes the direct answer to the call, which carries code and data.
        JSONObject second = page.result("load_template", template("s3", 3, v2));
        assertEquals(0, second.getInt("code"));
        assertEquals("v2", second.getJSONObject("data").getString("loadver"));
        // A v2 template carries no inline script.
        assertEquals("", second.getJSONObject("data").getString("jsDataBase64"));
    }

    @Test
    public void theZipIsUnpackedWhileTheMainThreadIsFree() throws Exception {
        String path = zip("t7.zip", "index.html", "<html></html>");
        Page page = Page.open();
        page.send("load_template", template("s7", 7, path));
        // The main looper is not run here.
        File unpacked = new File(path + ".temp/index.html");
        // Polls the file system for up to 500 × 20 ms = 10 s without running the main looper. The
        // unpack can only finish here if it runs on another thread.
        for (int i = 0; i < 500 && !unpacked.exists(); i++) Thread.sleep(20);
        assertTrue(unpacked.exists());
    }

    @Test
    public void aMissingTemplateAnswersCodeOne() throws Exception {
        Page page = Page.open();
        // none.zip is never created.
        JSONObject answer = page.result("load_template", template("s4", 4, Page.appDir("Download") + "/none.zip"));
        assertEquals(1, answer.getInt("code"));
        assertEquals("file not exists", answer.getString("msg"));
    }

    @Test
    public void cachedTemplateDataIsReadBackAndKeptInsideTheDownloadDir() throws Exception {
        String path = zip("t5.zip", "index.html", "<html></html>");
        // A zip path outside the Download dir, with its .temp dir made in advance so that a
        // missing dir cannot be why nothing is written.
        File outside = new File(Page.appDir("data"), "t6.zip");
        new File(outside.getPath() + ".temp").mkdirs();
        Page page = Page.open();
        page.send("load_template", template("s5", 5, path));
        page.await("set_template");
        page.send("cache_template_data", new JSONObject().put("tempInfo", template("s5", 5, path)).put("cacheData", "{\"n\":1}"));
        // The cached data string is read back verbatim.
        assertEquals("{\"n\":1}", page.result("load_template_cachedata", template("s5", 5, path)).getString("data"));

        page.send("cache_template_data", new JSONObject().put("tempInfo", template("s6", 6, outside.getPath())).put("cacheData", "x"));
        // The cache file would be named "<content_id>_cache.data"; for a template outside Download
        // it must not be written.
        assertFalse(new File(outside.getPath() + ".temp/6_cache.data").exists());
        assertEquals("", page.result("load_template_cachedata", template("s6", 6, outside.getPath())).getString("data"));
    }
}
