package com.cylenor.rktv;

import org.apache.cordova.PluginEntry;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app under Robolectric, its host here: storage granted at the prompt, MainActivity
 * launched, the page subscribed to android.ipcRenderer; then each line of the file that -Dipc
 * names (one JSON message as the page passes to ipcrenderer2's coolMethod) is sent, and every
 * message the page receives is printed. Run: mvn test -Dtest=StartApp -Dipc=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Page page = Page.open();
        System.out.println("page: " + page.webView.getUrl());
        for (PluginEntry entry : page.appView.getPluginManager().getPluginEntries()) {
            System.out.println("plugin: " + entry.service + " " + entry.pluginClass + (entry.onload ? " (onload)" : ""));
        }
        String file = System.getProperty("ipc");
        if (file == null || file.isEmpty()) return;
        int shown = 0;
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) continue;
            System.out.println("> " + line.trim());
            page.send(new JSONObject(line));
            // Lets the main looper and background work run until the page hears nothing for 1 s.
            long quietSince = System.currentTimeMillis(), end = quietSince + 30000;
            while (System.currentTimeMillis() - quietSince < 1000 && System.currentTimeMillis() < end) {
                page.poll();
                for (; shown < page.heard.size(); shown++) {
                    System.out.println("< " + page.heard.get(shown));
                    quietSince = System.currentTimeMillis();
                }
                Thread.sleep(20);
            }
        }
    }
}
