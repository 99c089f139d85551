package com.cylenor.rktv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.bg.ipcrenderer2.CustomLayerFrame;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The page's side of the app under Robolectric, as the WebView host and cordova.js play it: the
 * page loads, opens Cordova's bridge (polling mode), subscribes to android.ipcRenderer through
 * rktv_plugin_for_broadcaster and calls plugins as cordova.exec does. What reaches the page is
 * decoded from Cordova's native-to-JS message format.
 */
public class Page {
    public static final String IPC = "android.ipcRenderer";

    /** Exits the app's own code asked for and the tests refused (restartApp3, kill_self). */
    public static final java.util.concurrent.atomic.AtomicInteger exitsRefused = new java.util.concurrent.atomic.AtomicInteger();

    static {
        // System.exit from the app's code must not end the test JVM; surefire's own exit passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkPermission(java.security.Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    String name = frame.getClassName();
                    if (name.startsWith("com.bg.") || name.startsWith(MainActivity.class.getName())
                            || name.startsWith(MonitoringService.class.getName())) {
                        exitsRefused.incrementAndGet();
                        throw new SecurityException("exit refused in tests");
                    }
                }
            }
        });
    }

    public final MainActivity activity;
    public final CordovaWebView appView;
    public final WebView webView;
    private final ExposedJsApi api;
    private final int secret;
    private final String listener;
    private int nextCallback = 0;
    /** What the page heard on android.ipcRenderer, oldest first. */
    public final List<JSONObject> heard = new ArrayList<>();
    /** The results of other exec calls, by callback id; errors are kept as "error:" + message. */
    public final Map<String, Object> results = new HashMap<>();

    /** The system's hold on the last launched MainActivity, to stop and resume it. */
    public static ActivityController<MainActivity> launched;

    /** Launches MainActivity as the system does, the storage prompt answered beforehand. */
    public static MainActivity launch(boolean grantStorage) {
        // A new process: the layers and log setup of an earlier launch in this JVM are dropped.
        LogManager.resetConfiguration();
        for (String layer : new String[] {"s_frame", "s_frameWeb", "s_frameLogo"}) {
            setStatic(CustomLayerFrame.class, layer, null);
        }
        if (grantStorage) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        return launched.get();
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A field the app keeps to itself; owner null for a static one. */
    public static Object read(Class<?> type, String name, Object owner) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Cordova's web view of the activity; null while nothing is loaded. */
    public static CordovaWebView appViewOf(MainActivity activity) {
        return (CordovaWebView) read(CordovaActivity.class, "appView", activity);
    }

    /** The app's external files folder, as MainActivity's plugins see it. */
    public static java.io.File appDir(String name) {
        java.io.File dir = new java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        dir.mkdirs();
        return dir;
    }

    public static Page open() {
        return new Page(launch(true));
    }

    public Page(MainActivity activity) {
        this.activity = activity;
        appView = appViewOf(activity);
        webView = (WebView) appView.getEngine().getView();
        ShadowWebView shadow = shadowOf(webView);
        String url = webView.getUrl();
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        final String[] answer = new String[1];
        JsPromptResult prompt = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                answer[0] = ((JsPromptResult) result).getStringResult();
            }
        });
        shadow.getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", prompt);
        secret = Integer.parseInt(answer[0]);
        api = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
        shadow.getWebViewClient().onPageFinished(webView, url);
        listener = exec("rktv_plugin_for_broadcaster", "addEventListener", new JSONArray().put(IPC));
    }

    /** cordova.exec(ok, err, service, action, args); returns the callback id. */
    public String exec(String service, String action, JSONArray args) {
        String callbackId = service + (nextCallback++);
        try {
            deliver(api.exec(secret, service, action, callbackId, args.toString()));
        } catch (JSONException | IllegalAccessException e) {
            throw new AssertionError(e);
        }
        return callbackId;
    }

    /** The page's message to ipcrenderer2, as {evt, data}. */
    public void send(String evt, Object data) {
        try {
            JSONObject message = new JSONObject().put("evt", evt);
            if (data != null) message.put("data", data);
            send(message);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    public void send(JSONObject message) {
        exec("ipcrenderer2", "coolMethod", new JSONArray().put(message));
    }

    /** send_for_result: sends evt with data and waits for its answer; the answer's "real". */
    public JSONObject result(String evt, Object data) {
        String cbid = "cb" + (nextCallback++);
        try {
            send("send_for_result", new JSONObject().put("_cbid", cbid)
                    .put("real", new JSONObject().put("evt", evt).put("data", data)));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        until(() -> answerFor(cbid) != null, 10000);
        JSONObject answer = answerFor(cbid);
        return answer == null ? null : answer.optJSONObject("real");
    }

    private JSONObject answerFor(String cbid) {
        for (JSONObject message : heard) {
            JSONObject data = message.optJSONObject("data");
            if ("send_for_result_cb".equals(message.optString("evt")) && data != null && cbid.equals(data.optString("_cbid"))) {
                return data;
            }
        }
        return null;
    }

    /** Runs the main looper once and takes what is queued for the page. */
    public void poll() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            deliver(api.retrieveJsMessages(secret, false));
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Polls until the condition holds, background work running meanwhile; false on time-out. */
    public boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            poll();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            // The device's clock moves on with the real one, for players and timers.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Polls until the page has heard evt; the latest such message, or null on time-out. */
    public JSONObject await(String evt, long millis) {
        until(() -> last(evt) != null, millis);
        return last(evt);
    }

    public JSONObject await(String evt) {
        return await(evt, 10000);
    }

    /** The latest message heard with that evt, or null. */
    public JSONObject last(String evt) {
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (evt.equals(heard.get(i).optString("evt"))) return heard.get(i);
        }
        return null;
    }

    public int count(String evt) {
        int n = 0;
        for (JSONObject message : heard) if (evt.equals(message.optString("evt"))) n++;
        return n;
    }

    // Packed messages: "<length> <message>" each; a message is "S|F" keepCallback status
    // " " callbackId " " payload, or "J" and script.
    private void deliver(String packed) {
        if (packed == null) return;
        int at = 0;
        while (at < packed.length()) {
            int space = packed.indexOf(' ', at);
            int length = Integer.parseInt(packed.substring(at, space));
            String message = packed.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            if (message.charAt(0) != 'S' && message.charAt(0) != 'F') continue;
            int first = message.indexOf(' ');
            int second = message.indexOf(' ', first + 1);
            String callbackId = message.substring(first + 1, second);
            Object payload = decode(message.substring(second + 1));
            if (callbackId.equals(listener) && payload instanceof JSONObject) {
                heard.add((JSONObject) payload);
            } else {
                results.put(callbackId, message.charAt(0) == 'F' ? "error:" + payload : payload);
            }
        }
    }

    private static Object decode(String payload) {
        if (payload.isEmpty()) return "";
        switch (payload.charAt(0)) {
            case 's': return payload.substring(1);
            case 'n': return Double.valueOf(payload.substring(1));
            case 't': return true;
            case 'f': return false;
            case 'N': return JSONObject.NULL;
            default:
                try {
                    return new JSONTokener(payload).nextValue();
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
        }
    }
}
