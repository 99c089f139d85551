/*
 * Static helpers built on Android system services. They check running services, processes and the
 * top task, start the app again in three different ways, and launch another app's activity. They
 * also create log and data folders under the app's external files directory, look up installed
 * packages, and set the brightness and grayscale of an Activity window. The methods share no state
 * apart from the log tag. Each call reads fresh data from the system.
 */
package com.bg.ipcrenderer2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppUtil {

    private static String TAG = "ipcrenderer2::AppUtil";

    // check servicename is worked
    public static boolean isServiceWorked(Context context, String serviceName) {
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for every running service by passing Integer.MAX_VALUE. The match is an exact
        // compare on the component class name, so serviceName must be the fully qualified class
        // name, not the package.
        ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager.getRunningServices(Integer.MAX_VALUE);
        if (runningService != null && runningService.size() > 0) {
            for (int i = 0; i < runningService.size(); i++) {
                if (runningService.get(i).service.getClassName()
                        .equals(serviceName)) {
                    return true;
                }
            }
        }

        return false;
    }

    // get foreground packageName
    public static String getForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) returns at most the top task, so only the foreground package is read.
        // An empty string, not null, means no task was reported.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
            ComponentName componentName = runningTaskInfos.get(0).topActivity;
            return componentName.getPackageName();
        }

        return "";
    }

    public static boolean isRunningProcess(Context context, String pkgName)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //取得系統中所有正在執行的應用程式
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = activityManager.getRunningAppProcesses();
        if (runningAppProcessInfo == null || runningAppProcessInfo.size() <= 0) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfo) {
            if (TextUtils.equals(processInfo.processName, pkgName)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isClsRunning(Context context, String pkg, String cls) {  //判断某个package某个class是否在运行
             ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
             List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
             // Only the single top task is checked. Both the package and the fully qualified class
             // name of its top activity must match; a class lower in the back stack returns false.
             ActivityManager.RunningTaskInfo taskInfo = tasks.isEmpty() ? null : tasks.get(0);
             if (taskInfo != null) {
                 if (TextUtils.equals(taskInfo.topActivity.getPackageName(), pkg) && TextUtils.equals(taskInfo.topActivity.getClassName(), cls)) {
                         return true;
                     }
            }

             return false;
     }

    public static void restartApp(Context context) {
        Log.d(TAG, "restartApp");
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The launch request goes to the system before this process kills itself, so the launcher
        // activity comes back in a fresh process.
        context.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void restartApp2(Context context) {
        Log.d(TAG, "restartApp2");
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        // The process is not killed. The launch intent reuses the running process, and CLEAR_TOP
        // drops any activities above the launcher activity in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    // schedules a relaunch in 2 seconds, then exits
    public static void restartApp3(Context context) {
        Log.d(TAG, "restartApp3");
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code.
        // Repeated calls therefore leave one alarm, which fires 2000 ms after the exit below; RTC
        // does not wake a sleeping device.
        PendingIntent restartIntent = PendingIntent.getActivity(context, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, restartIntent);
        System.exit(0);
    }

    public static void launchApp(Context context, String packageName, String activity, Bundle data) {
        Log.d(TAG, "launchApp..." + packageName);
        // setClassName makes the intent explicit, so activity must be the full class name inside
        // packageName. NEW_TASK lets a non-Activity context start it.
        Intent intent = new Intent(Intent.ACTION_VIEW); // android.intent.action.VIEW
        if(data != null){
            intent.putExtras(data);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(packageName,activity);
        context.startActivity(intent);
    }

    public static String getAppLogDir(Context context)
    {
        // The result of mkdirs is ignored. The path is returned whether the folder was just made,
        // already existed or could not be created.
        File dir = new File(context.getExternalFilesDir(null), "logs");
        dir.mkdirs();

        return dir.getAbsolutePath();
    }

    public static String getAppDataDir(Context context)
    {
        File dir = new File(context.getExternalFilesDir(null), "data");
        dir.mkdirs();

        return dir.getAbsolutePath();
    }

    public static boolean checkAppInstalled(Context context, String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) {
            return false;
        }

        PackageInfo packageInfo;
        try {
            // An app that is not installed throws NameNotFoundException, which turns into false.
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        if (packageInfo == null) {
            return false;
        }
        return true;
    }

    public static boolean checkAppInstalled2(Context context, String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) {
            return false;
        }

        // Scans every installed package the caller can see, in a linear pass. This costs more than
        // the single lookup in checkAppInstalled.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        if (packages == null || packages.isEmpty()) {
            return false;
        }
        for (int i = 0; i < packages.size(); i++) {
            if (pkgName.equals(packages.get(i).packageName)) {
                return true;
            }
        }

        return false;
    }

    public static PackageInfo getAppInstalled2(Context context, String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) {
            return null;
        }

        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        if (packages == null || packages.isEmpty()) {
            return null;
        }
        for (int i = 0; i < packages.size(); i++) {
            if (pkgName.equals(packages.get(i).packageName)) {
                return packages.get(i);
            }
        }

        return null;
    }

    public static void updateBrightness(Activity activity, int brightness) {
        float factor = 200.0f;
        // Maps an integer level to the 0..1 window brightness by dividing by 200. For example, 100
        // gives 0.5 and 300 is capped at 1.0. Negative input is not clamped, and a negative
        // screenBrightness hands control back to the system setting.
        float result = brightness / factor;
        if (result > 1)
            result = 1;
        Log.d(TAG, "updateBrightness:" + brightness + "->" + result);
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = result;
        activity.getWindow().setAttributes(lp);
    }

    public static void updateGrayscale(Activity activity, int grayscale) {
        float factor = 100.0f;
        // grayscale is a percentage. For example, 30 gives saturation 0.7 and 100 or more gives 0,
        // which is fully gray. The filter is a hardware layer paint on the decor view, so it tints
        // the whole window.
        float result = grayscale / factor;
        if (result > 1)
            result = 1;
        Log.d(TAG, "updateGrayscale:" + grayscale + "->" + result);

        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(1 - result);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        activity.getWindow().getDecorView().setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }
}
