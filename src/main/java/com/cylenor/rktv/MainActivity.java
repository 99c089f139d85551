/*
 * Hosts the Cordova web app. Once storage permission is settled, it installs a crash handler,
 * registers a receiver for monitor on and off requests, adds the custom layer frames around the
 * loaded page and fixes the web text zoom. Hardware keys become shortcut names sent as ordered
 * broadcasts on the package's ".action.shortkey" action. Ctrl and Alt chords fire at once, while
 * bare digit keys build up a code that a three-second countdown later maps to a shortcut or a
 * system settings screen. Going to the background and coming back are reported the same way, as
 * app_onPause and app_onResume.
 */
package com.cylenor.rktv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bg.ipcrenderer2.AppUtil;
import com.bg.ipcrenderer2.CustomLayerFrame;
import com.bg.ipcrenderer2.MyExceptionHandler;
import com.bg.ipcrenderer2.RKTVBridge;

import org.apache.cordova.CordovaActivity2;

public class MainActivity extends CordovaActivity2
{
    /**
     * Request code that ties onRequestPermissionsResult back to the prompt raised by
     * verifyStoragePermissions.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together, though only the write permission is checked
     * before prompting.
     */
    private static String[] PERMISSIONS_STORAGE = {
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Set in onStop and read in onResume, so app_onResume is broadcast only after the activity was
     * actually stopped, not on the first resume after creation.
     */
    private boolean isPaused = false;
    /**
     * Set in initBroadcastReceiver to the package name plus ".activity.action"; it stays empty
     * until then.
     */
    private String App_BroadcastReceiverAction = "";
    /**
     * Stays null if setup never ran because permission was refused, which is why
     * uninitBroadcastReceiver checks it before unregistering.
     */
    private BroadcastReceiver receiver = null;

    /**
     * Returns true only when write storage permission is already held. Otherwise it starts the
     * system prompt and returns false, and the answer arrives later in onRequestPermissionsResult.
     */
    public static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
            return false;
        }
        return true;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runtime permissions exist only from Android M on; older releases grant them at install,
        // so setup runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When the prompt is shown, setup waits until onRequestPermissionsResult reports every
            // permission granted.
            if (verifyStoragePermissions(this)){
                afterPermissionDone();
            }
        }else{
            afterPermissionDone();
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Cancelling the digit countdown here stops onFinish from broadcasting a shortcut after
        // the activity is gone.
        cancelCountdown();
        uninitBroadcastReceiver();
    }

    @Override public void onPause() {
        super.onPause();//进入后台
        // A modifier released in another app never sends its key-up here.
        isCtrlDown = isAltDown = false;
    }

    @Override public void onStop() {
        super.onStop();
        // Tells listeners the app left the screen. It is sent from onStop rather than onPause, so
        // it fires only once the activity is no longer visible.
        sendShortKey("app_onPause");
        isPaused = true;
    }

    @Override public void onResume() {
        super.onResume();
        if (isPaused)
            sendShortKey("app_onResume");
        isPaused = false;
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            // Counts granted entries so setup runs only when every requested permission was
            // granted. A denial of either one shows the toast, and the app is left without its
            // receiver, layers or loaded page until it is restarted.
            int permit_passes = 0;
            for (int i = 0; i < grantResults.length; i++)
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    permit_passes++;

            if (permit_passes == grantResults.length) {
                //授权成功之后，回调。
                afterPermissionDone();
            } else {
                Toast.makeText(this, "权限申请失败，请设置后重启程序！", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void afterPermissionDone() {//got the permission now...
        //设置异常处理程序
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this, this));
        initBroadcastReceiver();
        RKTVBridge.enableMonitor2(this);
        CustomLayerFrame.initAllLayer(this);
        // The base layer frame is added before the page loads, and the web and logo frames after
        // it.
        CustomLayerFrame.getLayerFrame(this).addToActivity();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A launch with cdvStartInBackground set sends the task to the back but still loads
            // the page below.
            boolean cdvStartInBackground = extras.getBoolean("cdvStartInBackground", false);
            if (cdvStartInBackground) {
                this.moveTaskToBack(true);
            }
        }
        loadUrl(this.launchUrl);
        CustomLayerFrame.getLayerFrameWeb(this).addToActivity();
        CustomLayerFrame.getLayerFrameLogo(this).addToActivity();
        disableWebViewTextZoom();
    }

    /**
     * Pins web text zoom at 100 percent so the system font-size setting does not rescale page
     * text. Any failure, such as an engine view that is not a WebView, is only printed.
     */
    private void disableWebViewTextZoom() {
        try {
            WebView webView = (WebView) appView.getEngine().getView();
            WebSettings webSettings = webView.getSettings();
            webSettings.setTextZoom(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initBroadcastReceiver() {
        ///定义接收广播类型
        receiver = new AlarmBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        // Scoping the action by package name keeps it apart from identically named actions of
        // other apps.
        App_BroadcastReceiverAction = this.getPackageName() + ".activity.action";
        filter.addAction(App_BroadcastReceiverAction);
        registerReceiver(receiver, filter);
    }

    private void uninitBroadcastReceiver() {
        if (receiver != null)
            unregisterReceiver(receiver);
    }


    ///接收广播
    private class AlarmBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the "name" extra selects the request; null, empty or unknown names are ignored.
            if (App_BroadcastReceiverAction.equals(action)) {
                String name = intent.getStringExtra("name");
                if (name != null && !name.equals("")) {
                    if (name.equals("enable_monitor"))
                        enableMonitor();
                    else if (name.equals("disable_monitor"))
                        disableMonitor();
                }
            }

        }
    }

    /**
     * Does nothing if MonitoringService is already running, so repeated enable requests are
     * no-ops.
     */
    private void enableMonitor() {
        if (AppUtil.isServiceWorked(this, this.getPackageName() + ".MonitoringService")) {
            return;
        }
        Intent intent = new Intent(this, MonitoringService.class);
        intent.setAction("android.intent.action.RESPOND_VIA_MESSAGE");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Stops the service by broadcast rather than stopService: the service's own receiver hears
     * "kill_self" on the package's ".service.action" and ends its process. That receiver requires
     * the package's ".permission.BROADCAST" permission of senders, so this broadcast arrives only
     * if this app holds it.
     */
    private void disableMonitor() {
        if (!AppUtil.isServiceWorked(this, this.getPackageName() + ".MonitoringService")) {
            return;
        }
        //隐式调用,设置intent属性
        String ACTION_NAME = this.getPackageName() + ".service.action";
        Intent intent = new Intent();
        intent.setAction(ACTION_NAME);
        intent.putExtra("name", "kill_self");
        sendOrderedBroadcast(intent, null);
    }

    /**
     * Modifier state tracked from key-down and key-up events. A chord fires on the other key's
     * key-up while the flag is still set.
     */
    boolean isCtrlDown = false, isAltDown = false;
    /**
     * Digits typed without modifiers collect here until the countdown runs them; D-pad up or down
     * clears the buffer.
     */
    String actionText = "";

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if ((keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) && event.getAction() == KeyEvent.ACTION_DOWN) {
            isCtrlDown = true;
        } else if ((keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) && event.getAction() == KeyEvent.ACTION_UP) {
            isCtrlDown = false;
        }
        if ((keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT) && event.getAction() == KeyEvent.ACTION_DOWN) {
            isAltDown = true;
        } else if ((keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT) && event.getAction() == KeyEvent.ACTION_UP) {
            isAltDown = false;
        }
        // Chords act on the key-up of the second key. Pressing Ctrl and then releasing S triggers
        // once, and the S key-down passes through untouched.
        if (isCtrlDown && event.getAction() == KeyEvent.ACTION_UP) {
            // Ctrl with S, M or W opens a system settings screen directly; the other mapped keys
            // are forwarded as shortcut names.
            if (keyCode == KeyEvent.KEYCODE_S) {//47
                callSettingsActivity("android.settings.SETTINGS");
            } else if (keyCode == KeyEvent.KEYCODE_M) {
                callSettingsActivity("android.settings.HOME_SETTINGS");
            } else if (keyCode == KeyEvent.KEYCODE_W) {
                callSettingsActivity("android.settings.WIFI_SETTINGS");
            } else if (keyCode == KeyEvent.KEYCODE_MINUS) {
                sendShortKey("reduceSlider");
            } else if (keyCode == KeyEvent.KEYCODE_EQUALS) {
                sendShortKey("addSlider");
            } else if (keyCode == KeyEvent.KEYCODE_1) {
                sendShortKey("toggleSlider");
            } else if (keyCode == KeyEvent.KEYCODE_2) {
                sendShortKey("scaleVmScreen");
            } else if (keyCode == KeyEvent.KEYCODE_3 || keyCode == KeyEvent.KEYCODE_4) {
                // no action for these keys
            } else if (keyCode == KeyEvent.KEYCODE_5) {
                sendShortKey("toggleTimePage");
            } else if (keyCode == KeyEvent.KEYCODE_U) {
                sendShortKey("cmd+u");
            }
        }
        // The Ctrl and Alt tables are checked independently. With both modifiers held, a key
        // present in both tables fires twice; U, for example, sends both cmd+u and alt+u.
        if (isAltDown && event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_ESCAPE) {//111
                sendShortKey("alt+esc");
            } else if (keyCode == KeyEvent.KEYCODE_B) {
                sendShortKey("alt+b");
            } else if (keyCode == KeyEvent.KEYCODE_1) {
                // no action for this key
            } else if (keyCode == KeyEvent.KEYCODE_7) {
                sendShortKey("alt+7");
            } else if (keyCode == KeyEvent.KEYCODE_8) {
                sendShortKey("alt+8");
            } else if (keyCode == KeyEvent.KEYCODE_9) {
                sendShortKey("alt+9");
            } else if (keyCode == KeyEvent.KEYCODE_MINUS || keyCode == KeyEvent.KEYCODE_EQUALS || keyCode == KeyEvent.KEYCODE_GRAVE) {
                // no action for these keys
            } else if (keyCode == KeyEvent.KEYCODE_C) {
                sendShortKey("showChannel");
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                sendShortKey("channelNext");
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                sendShortKey("channelUp");
            } else if (keyCode == KeyEvent.KEYCODE_Z) {
                sendShortKey("zaibei");
            } else if (keyCode == KeyEvent.KEYCODE_P) {
                sendShortKey("startstop");
            } else if (keyCode == KeyEvent.KEYCODE_R) {
                sendShortKey("reload_window");
            } else if (keyCode == KeyEvent.KEYCODE_N) {
                sendShortKey("showNotifyLight");
            } else if (keyCode == KeyEvent.KEYCODE_M) {
                sendShortKey("showMessageInfo");
            } else if (keyCode == KeyEvent.KEYCODE_J) {
                sendShortKey("showMatterInfo");
            } else if (keyCode == KeyEvent.KEYCODE_K) {
                sendShortKey("showBackupChannelInfo");
            } else if (keyCode == KeyEvent.KEYCODE_E) {
                sendShortKey("showReleaseInfo");
            } else if (keyCode == KeyEvent.KEYCODE_L) {
                sendShortKey("showChannelProgramInfo");
            } else if (keyCode == KeyEvent.KEYCODE_A) {
                sendShortKey("showScreenDotLine");
            } else if (keyCode == KeyEvent.KEYCODE_H) {
                sendShortKey("showControlPanel");
            } else if (keyCode == KeyEvent.KEYCODE_U) {
                sendShortKey("alt+u");
            } else if (keyCode == KeyEvent.KEYCODE_D) {
                sendShortKey("showWindowRuler");
            } else if (keyCode == KeyEvent.KEYCODE_S) {
                sendShortKey("showPageSettings");
            } else if (keyCode == KeyEvent.KEYCODE_F) {
                sendShortKey("alt+f");
            }
        }
        // Plain digit key-ups build the numeric code. Other keys without a modifier, except the
        // D-pad arrows, trigger nothing here.
        if (!isCtrlDown && !isAltDown && event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                // The digit is taken from the event's Unicode character, so the key code range
                // only filters; the appended text is whatever character the key map gives.
                final char c = (char) event.getUnicodeChar();
                actionText = actionText + Character.toString(c);
                // Each new digit restarts the three-second countdown, so a code like 061 runs only
                // once three seconds pass after its last digit.
                this.handleActionText();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Clearing the buffer drops a half-typed code; the pending countdown then finds it
                // empty and does nothing.
                actionText = "";
                Toast.makeText(this, "切换上个频道", Toast.LENGTH_SHORT).show();
                sendShortKey("channelUp");
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                actionText = "";
                Toast.makeText(this, "切换下个频道", Toast.LENGTH_SHORT).show();
                sendShortKey("channelNext");
            }
        }
        // Shortcut handling never consumes the event; every key still goes on to default dispatch
        // and the web view.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Restarts the countdown and shows the digits typed so far, for example "06" after pressing 0
     * and then 6.
     */
    private void handleActionText() {
        this.startCountdown(3000, 1000);
        Toast.makeText(this, actionText, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs from the countdown's onFinish. Codes must match exactly, so "0610" matches nothing and
     * is discarded. Codes starting with "200" are passed through whole: "2005" is broadcast as the
     * shortcut name "2005". The buffer is cleared afterwards in every non-empty case.
     */
    private void runActionText() {
        if (actionText.isEmpty())
            return;
        if ("000".equals(actionText)) {
            callSettingsActivity("android.settings.SETTINGS");
        } else if ("001".equals(actionText)) {
            callSettingsActivity("android.settings.HOME_SETTINGS");
        } else if ("002".equals(actionText)) {
            callSettingsActivity("android.settings.WIFI_SETTINGS");
        } else if ("010".equals(actionText)) {
            this.sendShortKey("showControlPanel");
        } else if ("011".equals(actionText)) {
            this.sendShortKey("showChannel");
        } else if ("012".equals(actionText)) {
            this.sendShortKey("showChannelProgramInfo");
        } else if ("060".equals(actionText)) {
            this.sendShortKey("showNotifyLight");
        } else if ("061".equals(actionText)) {
            this.sendShortKey("showMessageInfo");
        } else if ("062".equals(actionText)) {
            this.sendShortKey("showReleaseInfo");
        } else if ("063".equals(actionText)) {
            this.sendShortKey("showScreenDotLine");
        } else if ("064".equals(actionText)) {
            this.sendShortKey("showWindowRuler");
        } else if ("065".equals(actionText)) {
            this.sendShortKey("showPageSettings");
        } else if ("067".equals(actionText)) {
            this.sendShortKey("showMatterInfo");
        } else if ("068".equals(actionText)) {
            this.sendShortKey("toggleTimePage");
        } else if ("069".equals(actionText)) {
            this.sendShortKey("showBackupChannelInfo");
        } else if ("070".equals(actionText)) {
            this.sendShortKey("zaibei");
        } else if ("071".equals(actionText)) {
            this.sendShortKey("startstop");
        } else if ("087".equals(actionText)) {
            this.sendShortKey("alt+7");
        } else if ("088".equals(actionText)) {
            this.sendShortKey("alt+8");
        } else if ("089".equals(actionText)) {
            this.sendShortKey("alt+9");
        } else if ("090".equals(actionText)) {
            this.sendShortKey("alt+u");
        } else if ("091".equals(actionText)) {
            this.sendShortKey("alt+esc");
        } else if ("092".equals(actionText)) {
            this.sendShortKey("alt+b");
        } else if ("093".equals(actionText)) {
            this.sendShortKey("reload_window");
        } else if ("094".equals(actionText)) {
            this.sendShortKey("alt+f");
        } else if ("100".equals(actionText)) {
            this.sendShortKey("upgrade_helper_h9");
        } else if ("101".equals(actionText)) {
            this.sendShortKey("upgrade_helper_h50");
        } else if (actionText.startsWith("200")) {
            this.sendShortKey(actionText);
        }
        actionText = "";
    }

    /**
     * The single pending timer for the digit code. At most one is live, because startCountdown
     * cancels the previous one first.
     */
    CountDownTimer countDownTimer = null;

    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void startCountdown(long millisInFuture, long countDownInterval) {
        cancelCountdown();
        // Ticks are unused; only onFinish matters. The timer is created from key dispatch on the
        // main thread, so onFinish runs there too and can touch actionText without locking.
        countDownTimer = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                runActionText();
            }
        };
        countDownTimer.start();
    }

    private void callSettingsActivity(String action) {
        // A device without a screen for the action has nothing to open.
        Intent intent = new Intent(action);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a shortcut name as the "shortKey" extra of an ordered broadcast on the package's
     * ".action.shortkey" action, with no permission required of receivers.
     */
    private void sendShortKey(String key) {
        String ACTION_NAME = this.getPackageName() + ".action.shortkey";
        Intent intent = new Intent();
        intent.setAction(ACTION_NAME);
        intent.putExtra("shortKey", key);
        sendOrderedBroadcast(intent, null);
    }
}
