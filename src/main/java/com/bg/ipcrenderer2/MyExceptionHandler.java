package com.bg.ipcrenderer2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.apache.log4j.Logger;

/**
 * Installed by MainActivity as the default handler: an uncaught throwable is logged, then the app
 * is relaunched by AppUtil.restartApp3 (an alarm 2 s ahead, then exit).
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static String TAG = "ipcrenderer2::MyExceptionHandler";
    private final Logger log4android = Logger.getLogger(MyExceptionHandler.class);
    private Context context;

    public MyExceptionHandler(Context context, Activity activity) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "uncaughtException in " + thread.getName(), throwable);
        log4android.error("uncaughtException in " + thread.getName(), throwable);
        AppUtil.restartApp3(context);
    }
}
