/*
 * Background watchdog that checks every five seconds whether MainActivity is running or the app is
 * in the foreground, and relaunches MainActivity in a new task when neither is true. It logs
 * through Android Log and a log4j logger, whose level comes from a log4js.json file in the app
 * data directory. Logging is configured at the start of onCreate and shut down at the end of
 * onDestroy. A receiver on the package's ".service.action" action accepts only senders holding the
 * package's broadcast permission, and lets MainActivity end the service and its process with the
 * name kill_self.
 */
package com.cylenor.rktv;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.bg.ipcrenderer2.AppUtil;
import com.bg.ipcrenderer2.ConfigureLog4J;
import com.bg.ipcrenderer2.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class MonitoringService extends Service {
    private static final String TAG = "ipcrenderer2:MonitoringService";
    private String ACTION_NAME = "";
    /**
     * Acts only on the "kill_self" name under ACTION_NAME; other names, or a missing one, are
     * logged and ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive:" + action);
            log4android.info("onReceive:" + action);
            if (ACTION_NAME.equals(action)) {
                String name = intent.getStringExtra("name");
                if (name != null && !name.equals("")) {
                    if ("kill_self".equals(name))
                        action_killMyselfPid();
                }
            }
        }
    };

    /**
     * Timer runs its tasks on one background thread, so checks never overlap. Both the timer and
     * the task are cancelled in onDestroy.
     */
    private Timer timer = new Timer();
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            checkIsAlive();
        }
    };

    /**
     * Writes through the log4j configuration that initLog installs in onCreate.
     */
    private final Logger log4android = Logger.getLogger(MonitoringService.class);

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate~");
        initLog();
        log4android.info("onCreate~");

        ACTION_NAME = this.getPackageName() + ".service.action";
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NAME);
        registerReceiver(broadcastReceiver, filter, this.getPackageName() + ".permission.BROADCAST", null);

        // The first check runs immediately, then every 5 * 1000 = 5000 milliseconds.
        timer.schedule(task, 0, 5 * 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand~");
        log4android.info("onStartCommand~");
        // START_STICKY asks the system to recreate the service after it is killed, so the watchdog
        // resumes.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind~");
        log4android.warn("onBind~");
        // Returning null means the service cannot be bound; it runs only as a started service.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy~");
        log4android.info("onDestroy~");
        unregisterReceiver(broadcastReceiver);
        if (task != null) task.cancel();
        if (timer != null) timer.cancel();

        // Log shutdown comes last so the onDestroy messages above are still written.
        shutdownLog();
    }

    private void action_killMyselfPid() {
        Log.d(TAG, "action_killMyselfPid!!!");
        log4android.warn("action_killMyselfPid!!!");
        // Stops the service first, then runs kill -9 on its own process id and calls
        // System.exit(0). An exception from exec skips the exit and is only printed.
        int myPid = android.os.Process.myPid();
        String command = "kill -9 " + myPid;
        Log.e(TAG, "killMyselfPid: " + command);
        Intent intent = new Intent(this, MonitoringService.class);
        stopService(intent);
        try {
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkIsAlive() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Date date = new Date();
        Log.d(TAG, "checkIsAlive once: " + format.format(date));
        String packageName = this.getApplication().getPackageName();
        boolean isAppRunning = AppUtil.isClsRunning(this, packageName, packageName + ".MainActivity");
        String topActivity = AppUtil.getForeground(this);
        boolean somethingTops = topActivity.equals(packageName);
        // Either signal is enough; the app is relaunched only when both checks fail.
        boolean isAlive = isAppRunning || somethingTops;
        Log.d(TAG, "alive info:" + isAppRunning + "--" + somethingTops + ":" + packageName + "-" + topActivity);

        if (!isAlive) {
            log4android.info("alive info:" + isAppRunning + "--" + somethingTops + ":" + packageName + "-" + topActivity);

            Log.e(TAG, "start app");
            log4android.error("start app");
            Intent intent = new Intent();
            // NEW_TASK is needed because a service has no task of its own to start an activity
            // into.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
        }
    }

    private void initLog() {
        // Reads an optional "level" key. Unparsable JSON or a missing key leaves the default
        // "info", and the exception is printed.
        String logConfFileName = AppUtil.getAppDataDir(this) + File.separator + "log4js.json";
        String confFileContent = FileUtil.ReadContentFromFile(logConfFileName);
        String logLevel = "info";
        if (confFileContent != "") {
            try {
                JSONObject jsonObject = new JSONObject(confFileContent);
                String level = jsonObject.getString("level");
                if (!(level == null || "".equals(level))) {
                    logLevel = level;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ConfigureLog4J.configure(logLevel, AppUtil.getAppLogDir(this), "rktv-service.txt");
    }

    private void shutdownLog() {
        LogManager.shutdown();
    }
}
