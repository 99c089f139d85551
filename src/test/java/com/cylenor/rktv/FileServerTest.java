/*
 * Turns on the built-in file server with set_page_attribute, reads its address from
 * get_rendererConfig, and fetches from it over real HTTP. The root answers a greeting page, and
 * files under Download come back with their content type. Missing paths and paths climbing to the
 * parent dir get 404. The finally block sends an empty attribute object and re-reads the config,
 * so fileServerEnabled does not stay on.
 */
package com.cylenor.rktv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The file server on localhost serving the download dir. */
@RunWith(RobolectricTestRunner.class)
public class FileServerTest {

    /**
     * Five-second timeouts keep a stalled server from hanging the test.
     */
    static HttpURLConnection get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    static byte[] body(HttpURLConnection connection) throws Exception {
        // HttpURLConnection.getInputStream throws on status 400 and above, so error bodies are
        // read from getErrorStream.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void theDownloadDirIsServedAndNothingOutsideIt() throws Exception {
        byte[] page = "<p>hi</p>".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(Page.appDir("Download"), "show.html").toPath(), page);
        // secret.txt sits beside Download and can be reached only by climbing out of it.
        Files.write(new File(Page.appDir("Download").getParentFile(), "secret.txt").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        Page app = Page.open();
        app.send("set_page_attribute", new JSONObject().put("fileServerEnabled", true));
        app.send("get_rendererConfig", new JSONObject());
        String server = app.await("set_rendererConfig").getJSONObject("data").getString("fileServerAddr");
        try {
            HttpURLConnection root = get(server + "/");
            assertEquals(200, root.getResponseCode());
            assertTrue(new String(body(root), StandardCharsets.UTF_8).contains("Hello,RKTV!"));

            HttpURLConnection file = get(server + "/show.html");
            assertEquals(200, file.getResponseCode());
            assertEquals("text/html", file.getContentType());
            assertArrayEquals(page, body(file));

            assertEquals(404, get(server + "/missing.mp4").getResponseCode());
            // The ../ path goes out as written. The answer must be 404 and carry none of the
            // file's text.
            HttpURLConnection climbing = get(server + "/../secret.txt");
            assertEquals(404, climbing.getResponseCode());
            assertTrue(!new String(body(climbing), StandardCharsets.UTF_8).contains("secret"));
        } finally {
            app.send("set_page_attribute", new JSONObject());
            app.send("get_rendererConfig", new JSONObject());
        }
    }
}
