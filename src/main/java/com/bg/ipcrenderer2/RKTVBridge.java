/*
 * Asks the launcher to start, stop or refresh monitoring by sending ordered broadcasts from the
 * given activity; the three methods differ only in the "name" extra.
 */
package com.bg.ipcrenderer2;

import android.app.Activity;
import android.content.Intent;

public class RKTVBridge {
    private static String TAG = "ipcrenderer2::RKTVBridge";

    public static void enableMonitor2(Activity act) {
        Intent intent = new Intent();
        intent.setAction("com.cylenor.launcher.action");
        intent.putExtra("name","start_monitor");
        // With a null permission, any receiver registered for the action can get the broadcast, in
        // priority order.
        act.sendOrderedBroadcast(intent,null);
    }

    public static void disableMonitor2(Activity act) {
        Intent intent = new Intent();
        intent.setAction("com.cylenor.launcher.action");
        intent.putExtra("name","stop_monitor");
        act.sendOrderedBroadcast(intent,null);
    }

    public static void refreshMonitor2(Activity act) {
        Intent intent = new Intent();
        intent.setAction("com.cylenor.launcher.action");
        intent.putExtra("name","refresh_monitorpkg");
        act.sendOrderedBroadcast(intent,null);
    }
}
