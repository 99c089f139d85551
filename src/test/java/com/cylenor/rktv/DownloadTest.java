/*
 * Runs downloads against a local Loopback HTTP server and checks what lands under the app's
 * Download dir. It covers hash checks with retries, resuming a partial .matter file, refusing a
 * subDir that climbs out, and the counts from get_message_info and get_matter_stat. It also covers
 * stat_file and delete_file. The helpers build deterministic content, hex digests and the download
 * request the page would send.
 */
package com.cylenor.rktv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/** Downloads, their counts, stat_file and delete_file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Lowercase hex of the digest, so a SHA-256 gives 64 characters.
     */
    static String hash(String algorithm, byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Byte i is (i*31+7) cut to 8 bits. Index 0 gives 7, index 1 gives 38, and index 9 gives 286,
     * which wraps to 30.
     */
    static byte[] content(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + 7);
        return bytes;
    }

    /**
     * An empty hash still lets a download finish, as the resume test shows.
     */
    static JSONObject download(String url, String subDir, String name, String hash) throws Exception {
        return new JSONObject().put("status", "new").put("url", url).put("fileName", name)
                .put("hash", hash).put("subDir", subDir).put("m_title", name);
    }

    @Test
    public void aDownloadWithTheRightHashEndsUnderItsSubDirAndIsCounted() throws Exception {
        Page page = Page.open();
        byte[] video = content(150000);
        try (Loopback server = new Loopback()) {
            server.files.put("/v/a.mp4", video);
            page.send("download_file", download(server.url("/v/a.mp4"), "media", "a.mp4", hash("SHA-256", video)));
            JSONObject fin = page.await("download_file_fin").getJSONObject("data");
            assertEquals(150000, fin.getLong("size"));
            assertEquals("a.mp4", fin.getString("fileName"));
            File file = new File(Page.appDir("Download"), "media/a.mp4");
            assertArrayEquals(video, Files.readAllBytes(file.toPath()));
            // The .matter file must be gone once the download succeeds, leaving only the final
            // name.
            assertFalse(new File(file.getPath() + ".matter").exists());

            page.send("get_message_info", null);
            JSONObject info = page.await("set_message_info").getJSONObject("data").getJSONObject("downloadInfo");
            // total arrives as a string here, not a number.
            assertEquals("1", info.getString("total"));
            assertEquals(0, info.getJSONArray("failedList").length());
            JSONObject stat = page.result("get_matter_stat", new JSONObject());
            assertEquals(0, stat.getInt("code"));
            assertEquals("1", stat.getJSONObject("data").getString("total"));
            assertTrue(stat.getJSONObject("data").getBoolean("verifyHashEnabled"));
        }
    }

    @Test
    public void aWrongHashFailsAfterThreeTriesAndIsListedAsFailed() throws Exception {
        Page page = Page.open();
        try (Loopback server = new Loopback()) {
            server.files.put("/b.bin", content(1000));
            // The hash of one zero byte cannot match the 1000-byte body, so every try must fail.
            page.send("download_file", download(server.url("/b.bin"), "", "b.bin", hash("SHA-256", new byte[1])));
            // The longer wait leaves room for the repeated tries.
            JSONObject err = page.await("download_file_err", 15000).getJSONObject("data");
            assertEquals("b.bin", err.getString("fileName"));
            // The server must see exactly four requests for the file.
            assertEquals(3, server.requests("/b.bin").size() - 1);
            // A failed download leaves no file under its final name.
            assertFalse(new File(Page.appDir("Download"), "b.bin").exists());
            JSONObject stat = page.result("get_matter_stat", new JSONObject()).getJSONObject("data");
            assertTrue(stat.getJSONArray("failedList").getJSONObject(0).getString("errMsg").startsWith("hash not equal"));
        }
    }

    @Test
    public void aPartialMatterFileResumesWithARangeRequestOrStartsOverOnAWholeBody() throws Exception {
        byte[] video = content(200000);
        // The 50000-byte partial file is written before the page opens, so it is already there
        // when the download starts.
        File partial = new File(Page.appDir("Download"), "c.mp4.matter");
        Files.write(partial.toPath(), Arrays.copyOf(video, 50000));
        Page page = Page.open();
        try (Loopback server = new Loopback()) {
            server.files.put("/c.mp4", video);
            page.send("download_file", download(server.url("/c.mp4"), "", "c.mp4", hash("SHA-256", video)).put("m_size", 200000));
            assertEquals(200000, page.await("download_file_fin").getJSONObject("data").getLong("size"));
            // The resume asks from byte 50000, the length of the partial file, so only the
            // remaining 150000 bytes are requested.
            assertEquals("bytes=50000-", server.requests("/c.mp4").get(0).headers.getFirst("Range"));
            assertArrayEquals(video, Files.readAllBytes(new File(Page.appDir("Download"), "c.mp4").toPath()));

            // A server that ignores Range sends the whole file, and one without a length ends it.
            Files.write(new File(Page.appDir("Download"), "f.mp4.matter").toPath(), Arrays.copyOf(video, 50000));
            server.files.put("/f.mp4", video);
            // With Range ignored the server sends all 200000 bytes. The result must still equal
            // the video, not the partial file with a full copy after it.
            server.ignoreRange = true;
            page.send("download_file", download(server.url("/f.mp4"), "", "f.mp4", "").put("m_size", 200000));
            // Completion is taken from the file appearing under its final name.
            assertTrue(page.until(() -> new File(Page.appDir("Download"), "f.mp4").exists(), 10000));
            assertArrayEquals(video, Files.readAllBytes(new File(Page.appDir("Download"), "f.mp4").toPath()));
            server.noLength = true;
            // With m_size -1 and no Content-Length, the body runs to the end of the stream and
            // must still match.
            page.send("download_file", download(server.url("/f.mp4"), "", "g.mp4", "").put("m_size", -1));
            assertTrue(page.until(() -> new File(Page.appDir("Download"), "g.mp4").exists(), 10000));
            assertArrayEquals(video, Files.readAllBytes(new File(Page.appDir("Download"), "g.mp4").toPath()));
        }
    }

    @Test
    public void aSubDirClimbingOutIsRefused() throws Exception {
        Page page = Page.open();
        try (Loopback server = new Loopback()) {
            server.files.put("/d.bin", content(10));
            // "../../escape" climbs out of Download, so it must be refused before any request is
            // made.
            page.send("download_file", download(server.url("/d.bin"), "../../escape", "d.bin", ""));
            // The condition never holds, so this simply waits 500 ms to give a wrongly started
            // download time to show.
            page.until(() -> false, 500);
            assertTrue(server.requests.isEmpty());
            // Nor may anything appear two levels above Download.
            assertFalse(new File(Page.appDir("Download").getParentFile().getParentFile(), "escape").exists());
        }
    }

    @Test
    public void statFileAnswersTheSizeOrCodeOneAndDeleteFileRemovesIt() throws Exception {
        File file = new File(Page.appDir("Download"), "e.txt");
        Files.write(file.toPath(), content(42));
        Page page = Page.open();
        JSONObject stat = page.result("stat_file", new JSONObject().put("fileName", "e.txt"));
        assertEquals(0, stat.getInt("code"));
        assertEquals(42, stat.getJSONObject("data").getLong("size"));
        assertEquals(1, page.result("stat_file", new JSONObject().put("fileName", "missing.txt")).getInt("code"));
        // A subDir of ".." reaching out of Download to "data" is answered code 1, like a missing
        // file.
        assertEquals(1, page.result("stat_file", new JSONObject().put("subDir", "..").put("fileName", "data")).getInt("code"));

        // delete_file takes an array of file names.
        page.send("delete_file", new JSONArray().put("e.txt"));
        assertFalse(file.exists());
        JSONObject undone = page.result("stat_file", new JSONObject().put("fileName", "e.txt"));
        assertEquals(1, undone.getInt("code"));
        // A missing file is answered without a data object.
        assertNull(undone.optJSONObject("data"));
    }
}
