/*
 * Bridges a web page and the Android host as a Cordova plugin: the page calls execute with action
 * "coolMethod" and a JSON object whose "evt" field picks a handler in _ipc_dispatcher, and native
 * replies go back as Bundles sent in a local broadcast with action "android.ipcRenderer". Handlers
 * read the JSON, then drive the download, template, upgrade and upload managers, write files under
 * lazily created directories, log through log4j, or post view work to the UI thread through
 * UIRunnable. Requests wrapped in "send_for_result" carry a _cbid that is echoed back in a
 * "send_for_result_cb" event so the page can match the answer. pluginInitialize must run before
 * any execute call, because it builds the loggers, the receiver, the managers and the channel data
 * store; onDestroy tears them down again.
 */
package com.bg.ipcrenderer2;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All plugin state lives in instance fields, and most handlers assume pluginInitialize has already
 * filled them.
 */
public class ipcrenderer2 extends CordovaPlugin {
	private static String TAG = "ipcrenderer2";

	/**
	 * Sent to the page in _set_device and then incremented, so the first _init_device reports 0
	 * and each later one reports one more, which tells a reloaded page apart from a first load.
	 */
	int pageInitCount = 0;
	/********************LOG START*********************/
	private final Logger log4android = Logger.getLogger(ipcrenderer2.class);
	/**
	 * Both stay null until initLog has run; the save_device_log and save_play_log handlers check
	 * for null and drop the message in that case.
	 */
	private Logger log4device = null;
	private Logger log4play = null;
	
	/**
	 * Reads the log level from log4js.json in the data directory, falling back to "info" when the
	 * file is empty, unparsable or has no "level" key. Only after configure_v3 are the "device"
	 * and "play" loggers fetched, so they pick up that configuration.
	 */
	private void initLog() {
		String fileName = getDataDir() + File.separator + "log4js.json";
		
		//log4js日志等级设置，默认info
		String level = "info";
		String strLog4js = FileUtil.ReadContentFromFile(fileName);
		if(strLog4js != ""){
			try {
				JSONObject obj = new JSONObject(strLog4js);
				// optString gives "" for a missing key, so a file like {"other":1} keeps the
				// default level "info".
				String _level = obj.optString("level");
				if(_level != null && _level != ""){
					level = _level;
				}
			} catch (Exception e) {
				// A malformed JSON file is only printed; configuration still runs with the default
				// level.
				e.printStackTrace();
			}
		}

		String logDir = getLogDir();
		String historyDir = getHistoryDir();
		// Pruning runs before the new configuration, against the same log directory that
		// configure_v3 then writes into.
		ConfigureLog4J.clearDaysLog(logDir);
		ConfigureLog4J.configure_v3(level,logDir,historyDir);

		log4device = Logger.getLogger("device");
		log4play = Logger.getLogger("play");
	}

	/**
	 * LogManager.shutdown closes all log4j appenders, so onDestroy calls this last to keep its
	 * earlier log lines.
	 */
	private void shutdownLog() {
		LogManager.shutdown();
	}
	/********************LOG END*********************/
	//******************文件服务器 START******************
	private boolean fileServerEnabled = false;
	/**
	 * Non-null means a server is running; this reference is the only record of that, used by
	 * start, stop and getFileServerAddr.
	 */
	private FileHttpServer fileServerInst = null;//文件服务器
	/**
	 * Applies the fileServerEnabled flag set by set_page_attribute; it is only called from
	 * get_rendererConfig, so a changed flag takes effect on the next get_rendererConfig message.
	 */
	private void updateFileServer() {
		if (fileServerEnabled) {
			startFileServer();
		} else {
			stopFileServer();
		}
	}

	/**
	 * An empty string tells the page that no server is running; otherwise the port comes from the
	 * instance rather than from the requested 8081.
	 */
	private String getFileServerAddr() {
        if (fileServerInst != null) {
            return "http://localhost:" + fileServerInst.getPort();
        } else {
            return "";
        }
    }

	/**
	 * Repeat calls are no-ops while a server exists. The server serves the download directory;
	 * when CreateFileServer returns null the field stays null, so the next updateFileServer call
	 * tries again.
	 */
	private void startFileServer() {
		if(fileServerInst != null) {
			return;
		}

		String dirRoot = getDownloadDir();
		fileServerInst = FileHttpServer.CreateFileServer("localhost",8081,5);
		if (fileServerInst != null) {
			fileServerInst.setDirRoot(dirRoot);
			Log.i(TAG, "startFileServer on: "+fileServerInst.getPort());
			log4android.info("startFileServer on:"+fileServerInst.getPort());
		} else {
			Log.e(TAG, "startFileServer failed");
			log4android.error("startFileServer failed");
		}
	}

	/**
	 * The reference is cleared only after stop() returns normally; if stop throws, the instance is
	 * kept and a later call tries to stop it again.
	 */
	private void stopFileServer() {
		if(fileServerInst == null) {
			return;
		}
		try {
			fileServerInst.stop();
			fileServerInst = null;
			Log.d(TAG, "stopFileServer ok");
			log4android.info("stopFileServer ok");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "stopFileServer exception" + e.getMessage());
			log4android.error("stopFileServer exception:"+e.getMessage());
		}
	}
	//******************文件服务器 END****

	/********************修改参数 START*****************/
	private boolean verifyHashDisabled = false;//验证资源有效性，默认为true
	/********************修改参数 END*****************/
	
	/********************DIRS START*****************/
	private String logDir = "";
	/**
	 * Each directory getter follows one pattern: the field starts as "" meaning not yet resolved,
	 * the first call creates the directory and caches its absolute path, and later calls return
	 * the cached string.
	 */
	private String getLogDir() {
		String s = logDir;
		if (s != "") {
			return s;
		}

		// Resolves to a "logs" folder inside the app's external files directory, the same root
		// used for history, data and upgrade.
		File dir = new File(_appContext().getExternalFilesDir(null),"logs");
		dir.mkdirs();
		s = dir.getAbsolutePath();
		logDir = s;
		return s;
	}

	private String historyDir = "";
	/**
	 * Holds the per-day device and play log files that upload_device_log and
	 * sync_device_status_play collect.
	 */
	private String getHistoryDir() {
		String s = historyDir;
		if (s != "") {
			return s;
		}

		File dir = new File(_appContext().getExternalFilesDir(null),"history");
		dir.mkdirs();
		s = dir.getAbsolutePath();
		historyDir = s;
		return s;
	}

	private String dataDir = "";

	/**
	 * Home of log4js.json, config.data, page.json, init.json and the channel.backup folder;
	 * initLog calls this first, which also fills the dataDir field that the page and init loaders
	 * read directly.
	 */
	private String getDataDir() {
		String s = dataDir;
		if (s != "") {
			return s;
		}

		File dir = new File(_appContext().getExternalFilesDir(null),"data");
		dir.mkdirs();
		s = dir.getAbsolutePath();
		dataDir = s;
		return s;
	}
	
	private String downloadDir = "";

	/**
	 * Root for DownloadMgr, TemplateMgr, the file server and the isInsideDownloadDir check; unlike
	 * the others it uses the standard downloads folder of the external files directory and calls
	 * no mkdirs.
	 */
	private String getDownloadDir() {
		String s = downloadDir;
		if (s != "") {
			return s;
		}

		s = _appContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		downloadDir = s;
		return s;
	}

	private String appDownloadDir = "";
	/**
	 * APKs fetched by UpgradeMgr land here, and the upgrade listener rebuilds the full path as
	 * this directory plus the reported file name.
	 */
	private String getAppDownloadDir() {
		String s = appDownloadDir;
		if (s != "") {
			return s;
		}

		File dir = new File(_appContext().getExternalFilesDir(null),"upgrade");
		dir.mkdirs();
		s = dir.getAbsolutePath();
		appDownloadDir = s;
		return s;
	}

	private String channelBackupDir = "";
	/**
	 * Nested inside the data directory and handed to RKData.prepare during pluginInitialize.
	 */
	private String getChannelBackupDir() {
		String s = channelBackupDir;
		if (s != "") {
			return s;
		}

		File dir = new File(getDataDir() + File.separator + "channel.backup");
		dir.mkdirs();
		s = dir.getAbsolutePath();
		channelBackupDir = s;
		return s;
	}

	private String leaseDownloadDir = "";
	/**
	 * Nested inside the download directory and reported to the page as dirConfig.leaseDir.
	 */
	private String getLeaseDownloadDir() {
		String s = leaseDownloadDir;
		if (s != "") {
			return s;
		}

		File dir = new File(getDownloadDir() + File.separator + "lease");
		dir.mkdirs();
		s = dir.getAbsolutePath();
		leaseDownloadDir = s;
		return s;
	}
	/********************DIRS END*****************/

	/********************CONTEXT START*****************/
	private Activity _activity() {
		// The context helpers all go through the Cordova activity, so they only work while the
		// plugin is attached to it.
		return this.cordova.getActivity();
	}

	private Application _app() {
		return this.cordova.getActivity().getApplication();
	}

	/**
	 * The application context is used for long-lived work such as preferences, storage and toasts;
	 * the base context goes to restart and alarm calls.
	 */
	private Context _appContext() {
		return this.cordova.getActivity().getApplicationContext();
	}

	private Context _baseContext() {
		return this.cordova.getActivity().getBaseContext();
	}
	/********************CONTEXT END*****************/

	/********************deviceID START*****************/
	boolean useUUID = false;

	/**
	 * Only flips the flag in memory; it affects _getDeviceId solely when no id has been saved, and
	 * it resets to false when the plugin is created again.
	 */
	private void _apply_uuid() {
		useUUID = true;
	}

	/**
	 * A saved id always wins. Without one, UUID mode returns "ADD-" plus a fresh random UUID on
	 * every call (it is not stored here), while MAC mode turns "AA:BB:CC:DD:EE:FF" into
	 * "AD-AA-BB-CC-DD-EE-FF". A null or empty MAC, or the constant placeholder address newer
	 * Android reports, yields "".
	 */
	private String _getDeviceId() {
		Context ctx = _appContext();
		String savedId = _getSavedDeviceId(ctx); // 从SharedPreferences中读取deviceId
		if (savedId != null && !savedId.isEmpty()) return savedId;

		if (useUUID) {
			String uid = UUID.randomUUID().toString();
			return "ADD-" + uid;
		} else {
			String mac = getMac(ctx);
			if (mac == null || mac.equals("") || mac.equals("02:00:00:00:00:00"))
				return "";
			else {
				return "AD-" + mac.replaceAll(":", "-");
			}
		}
	}

	/**
	 * Key under which the authorised device id is kept in the default SharedPreferences.
	 */
	private final String uuid_keyname = "rktvidentity";

	/**
	 * Returns null when update_authed_device_id has never stored an id.
	 */
	private String _getSavedDeviceId(Context ctx) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return pref.getString(uuid_keyname, null);
	}

	/**
	 * commit() writes synchronously, so the id is persisted before this returns; this is the only
	 * place a device id is saved.
	 */
	private void _updateSavedDeviceId(Context ctx, String deviceId) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString(uuid_keyname, deviceId);
		ed.commit();
	}
	/********************deviceID END*****************/

	/********************协议交互 START*****************/
	private DownloadMgr downloadMgr = null;

	/**
	 * The four managers are created in initAndroid; handlers call them without null checks and so
	 * depend on pluginInitialize having run.
	 */
	private TemplateMgr templateMgr = null;

	private UpgradeMgr upgradeMgr = null;

	private UploadMgr uploadMgr = null;

	/**
	 * Builds the managers and wires their listeners to page events, using the download directory
	 * for files and templates and the upgrade directory for APKs.
	 */
	private void initAndroid() {
		String fileDir = getDownloadDir();
		
		// Hash checking starts enabled unless verifyHashDisabled is already true, with SHA-256 as
		// the algorithm; set_page_attribute can switch it later through switchVerifyHashEnabled.
		downloadMgr = new DownloadMgr(_appContext(),fileDir,!verifyHashDisabled,"SHA-256");
		// Only completion and failure reach the page, as download_file_fin and download_file_err;
		// start and progress callbacks are ignored.
		downloadMgr.setOnDownloadListener(new DownloadMgr.OnDownloadListener() {
			@Override
			public void downloadStart(String fuid, String subDir, String fileName, String url, long total) {
			}
			@Override
			public void downloadOk(String fuid, String subDir, String fileName, String url,long total) {
				callDownloadFileFinInfo(fuid, subDir, fileName, url,total);
			}
			@Override
			public void downloadProgress(String fuid, String subDir, String fileName, String url, long total,long downLoad) {
			}
			@Override
			public void downloadErr(String fuid, String subDir, String fileName, String url, long total,int err_code,String err_msg) {
				callDownloadFileErrInfo(fuid, subDir, fileName, url, total, err_code, err_msg);
			}
		});

		templateMgr = new TemplateMgr(_appContext(),fileDir);
		templateMgr.setOnLoadListener(new TemplateMgr.OnLoadListener() {
			@Override
			public void loadStart(TemplateMgr.TemplateInfo templateInfo) {
				Log.d(TAG,"template load start:" + templateInfo.getAbsPath());
			}
			@Override
			public void loadEnd(TemplateMgr.TemplateInfo templateInfo) {
				Log.d(TAG,"template load end:" + templateInfo.getAbsPath());
				// A non-empty cbid means the load came through send_for_result, so the answer goes
				// back as a callback; an empty cbid comes from a plain load_template and yields a
				// set_template broadcast instead.
				if(templateInfo.getCbid() != ""){
					callTempLoadFinInfoByResult(templateInfo);
				}else{
					callTempLoadFinInfo(templateInfo);
				}
			}
		});

		String apkPath = getAppDownloadDir();
		upgradeMgr = new UpgradeMgr(_appContext(),apkPath);
		// The upgrade listener reports progress through set_upgrade_info with tipCode values
		// moving from downloading to downloadFin, then verifyFile, then either error or the
		// install step.
		upgradeMgr.setOnDownloadListener(new DownloadMgr.OnDownloadListener() {
			@Override
			public void downloadStart(String fuid, String subDir, String fileName, String url, long total) {

			}
			@Override
			public void downloadOk(String fuid, String subDir, String fileName, String url, long total) {
				// One Bundle is reused: each putString overwrites tipCode, and because
				// sendBroadcastSync delivers before returning, the page sees downloadFin and then
				// verifyFile in order.
				Bundle pb = new Bundle();
				pb.putString("tipCode","downloadFin");
				callUpgradeInfo(pb);

				pb.putString("tipCode","verifyFile");
				callUpgradeInfo(pb);

				String fullPath = getAppDownloadDir() + File.separator + fileName;
				// The file's SHA-512 must match upgradeApksha512 from the upgrade meta message; on
				// a mismatch an error tip is sent and installation never starts.
				if (!verifyAPK(fullPath)) {
					pb.putString("tipCode","error");
					pb.putString("errText", "验证失败");
					callUpgradeInfo(pb);
					return;
				}

				installAPK(fullPath);
			}

			@Override
			public void downloadProgress(String fuid, String subDir, String fileName, String url, long total, long downLoad) {
				Bundle pb = new Bundle();
				// Long arithmetic before the int cast: 3,000,000 of 12,000,000 bytes gives
				// 300,000,000 / 12,000,000 = 25. A total of 0 would throw ArithmeticException from
				// this division.
				int percent = (int) (downLoad * 100 / total);
				pb.putString("tipCode","downloading");
				pb.putInt("percent",percent);
				callUpgradeInfo(pb);
			}
			@Override
			public void downloadErr(String fuid, String subDir, String fileName, String url, long total,int err_code,String err_msg) {
				Bundle pb = new Bundle();
				pb.putString("tipCode", "error");
				pb.putString("errText", "下载失败");
				callUpgradeInfo(pb);
			}
		});

		// Every upload callback is empty, so upload outcomes are never reported to the page.
		uploadMgr = new UploadMgr(_appContext());
		uploadMgr.setOnUploadListener(new UploadMgr.OnUploadListener() {
			@Override
			public void uploadStart(String path, long total) {
			}
			@Override
			public void uploadOk(String path, long total) {
			}

			@Override
			public void uploadProgress(String path, long total, long current) {
			}
			@Override
			public void uploadErr(String path, long total) {
			}
		});
	}

	/**
	 * fuid is built by the caller; this only logs and queues the task with DownloadMgr.
	 */
	private void _doDownload(String fuid,String subDir,String url,String fileName,String status,String verifyHash,String m_title, long m_size){
		log4android.info("_doDownload["+url+"-"+verifyHash+"-"+m_size+"]");
		downloadMgr.postTask(fuid,subDir,fileName,url,status,verifyHash,m_title,m_size);
	}

	/**
	 * cbid is "" for a direct load_template and the _cbid for send_for_result, which decides which
	 * reply path loadEnd takes.
	 */
	private void _doLoadTemplate(String identifier,int term,String path,boolean isReload,String cbid){
		log4android.info("_doLoadTemplate["+path+"]");
		templateMgr.postTask(identifier,term,path,isReload,cbid);
	}

	/**
	 * Shared between both upgrade return handlers and verifyAPK; it holds the hash of the most
	 * recent request, so a second upgrade started before the first finishes replaces the expected
	 * value.
	 */
	String upgradeApksha512;
	private void _doUpgradeApp(String url, String identifier){
		log4android.info("_doUpgradeApp["+url+"]");
		upgradeMgr.postTask(identifier,url);
	}
	
	/**
	 * Handles single-file uploads; the isReport flag is passed through to UploadMgr unchanged.
	 */
	private void _doUpload(String url, String path, JSONObject headers,boolean isReport){
		log4android.info("_doUpload["+url+"-"+path+"]");
		uploadMgr.postTask(path,url,headers,isReport);
	}
	/********************协议交互 END******************/

	//********************android receiver/action START******************
	private static String ALARM_ACTION_TIMER = ".action.timer";
	/**
	 * These start as bare suffixes; initBroadcastReceiver prefixes the package name, so
	 * "com.example.app" yields "com.example.app.action.timer". Anything reading them earlier sees
	 * only the suffix.
	 */
	private static String ALARM_ACTION_SHORTKEY = ".action.shortkey";

	private BroadcastReceiver receiver = null;

	private AlarmManager alarmManager = null;
	private PendingIntent pendingIntent = null;

	/**
	 * Registers for the two package-prefixed actions and only accepts broadcasts from senders
	 * holding the package's ".permission.BROADCAST" permission. It must run before
	 * initAlarmContext, which builds its intent from the prefixed timer action.
	 */
	private void initBroadcastReceiver() {
		receiver = new AlarmBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		ALARM_ACTION_TIMER = _app().getPackageName() + ".action.timer";
		filter.addAction(ALARM_ACTION_TIMER);
		ALARM_ACTION_SHORTKEY = _app().getPackageName() + ".action.shortkey";
		filter.addAction(ALARM_ACTION_SHORTKEY);
		_activity().registerReceiver(receiver,filter,_app().getPackageName() + ".permission.BROADCAST",null);
		Log.d(TAG, "initBroadcastReceiver");
	}

	/**
	 * Unregisters only if registration happened; the field is not cleared afterwards.
	 */
	private void uninitBroadcastReceiver() {
		if (receiver != null) {
			_activity().unregisterReceiver(receiver);
		}
	}

	/**
	 * Routes the two registered actions and ignores any other; with no handler given at
	 * registration, onReceive runs on the main thread.
	 */
	private class AlarmBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ALARM_ACTION_TIMER.equals(intent.getAction())) {
				timerAction(context,intent);
			} else if (ALARM_ACTION_SHORTKEY.equals(intent.getAction())) {
				shortKeyAction(context,intent);
			}
		}
	}

	/**
	 * Maps the "shortKey" extra to native actions; a missing or empty key does nothing, and any
	 * unlisted key is forwarded to the page as a bare evt, so "alt+x" reaches the page as
	 * {evt:"alt+x"}.
	 */
	private void shortKeyAction(Context context, Intent intent) {
		Log.d(TAG, "shortKeyAction coming...");

		String shortKey = intent.getStringExtra("shortKey");

		if (shortKey == null || shortKey.equals("")) {
			return;
		}

		if (shortKey.equals("alt+esc")) {//退出app
			_activity().finish();
		} else if (shortKey.equals("alt+b")) {
			AppUtil.restartApp3(_baseContext());
		} else if (shortKey.equals("alt+u")) {
			_send_upgrade_info(false);
		} else if (shortKey.equals("cmd+u")) {
			_send_upgrade_info(true);
		} else if (shortKey.equals("alt+7")) {
			_send_app_refresh_monitor();
		} else if (shortKey.equals("alt+8")) {
			_send_app_enable_monitor();
		} else if (shortKey.equals("alt+9")) {
			_send_app_disable_monitor();
		} else if (shortKey.equals("alt+f")) {//修改DeviceId为UUID
			_apply_uuid();
		} else if (shortKey.equals("upgrade_helper_h9")) {
			_try_prepare_upgrade_helper("h9");
		}else if (shortKey.equals("upgrade_helper_h50")) {
			_try_prepare_upgrade_helper("h50");
		} else if (shortKey.startsWith("200")) {
            String subcode = shortKey.substring(3);
            _try_prepare_upgrade_helper_common(subcode);
        } else if (shortKey.equals("app_onPause")) {
			// Pause and resume only update appMinimized and rebroadcast app_status_changed.
			this.appMinimized = true;
			_notify_app_status_changed();
		} else if (shortKey.equals("app_onResume")) {
			this.appMinimized = false;
			_notify_app_status_changed();
		} else {
			sendToJavascript(shortKey);
		}
	}

	/**
	 * The first alarm is set for the current elapsed time, so it fires at once. On API 19 and up
	 * the alarm is one-shot and timerAction re-arms it; below that setRepeating repeats every
	 * TIMER_INTERVAL on its own.
	 */
	private void initAlarmContext() {
		alarmManager = (AlarmManager) _baseContext().getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ALARM_ACTION_TIMER);
		pendingIntent = PendingIntent.getBroadcast(_activity(), 0, intent, 0);

		//定时器配置
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);
		} else {
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), TIMER_INTERVAL, pendingIntent);
		}

		Log.d(TAG, "initAlarmContext");
	}

	/**
	 * alarmManager is set before pendingIntent in initAlarmContext, so a non-null pendingIntent
	 * implies a usable alarmManager.
	 */
	private void uninitAlarmContext() {
		if (pendingIntent != null) {
			alarmManager.cancel(pendingIntent);
		}
		Log.d(TAG, "uninitAlarmContext");
	}

	//********************Timer START******************
	private static final int TIMER_INTERVAL = 2000;//ms

	/**
	 * Calls taskComing and then re-arms a one-shot alarm TIMER_INTERVAL after the current time, so
	 * the real period is 2000 ms plus however long taskComing takes; before API 19 there is no
	 * re-arm because setRepeating already repeats.
	 */
	private void timerAction(Context context, Intent intent) {
		Log.d(TAG, "timer task coming...");

		this.taskComing();

		//订阅间隔
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TIMER_INTERVAL, pendingIntent);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TIMER_INTERVAL, pendingIntent);
		}
	}


	/**
	 * Empty hook called once from pluginInitialize between receiver setup and manager setup.
	 */
	private void initApp() {
	}

	/**
	 * Empty hook run on every timer tick before the alarm is re-armed.
	 */
	private void taskComing() {
		//add custom code here
	}
	//********************Timer END******************
	
	private static String _helperPkgName = "com.cylenor.helper";
	private static String _launcherPkgName = "com.cylenor.launcher";
	
	/**
	 * Two known package names map to output.json and output2.json; any other package gets "",
	 * which the page receives as configName.
	 */
	private String buildAppUpgradeFileName() {
        String pkgName = _app().getPackageName();
        if (pkgName.equals("com.cylenor.rktv")) {
            return "output.json";
        } else if (pkgName.equals("com.cylenor.rktv2")) {
            return "output2.json";
        } else {
            return "";
        }
    }

    /**
     * versionCode is 0 when the launcher package is not installed, so any server version compares
     * as newer.
     */
    private Bundle buildLauncherUpgradeInfo() {
        Bundle bdLauncher = new Bundle();
        PackageInfo pi = AppUtil.getAppInstalled2(_activity(),_launcherPkgName);
        int versionCode = (pi != null)?pi.versionCode:0;
        bdLauncher.putInt("versionCode", versionCode);
        bdLauncher.putString("configName", "output-launcher.json");
        return bdLauncher;
    }

    /**
     * The config name is built from the hardware code, so "h9" gives "output-h9.json"; versionCode
     * is 0 when the helper is absent.
     */
    private Bundle buildHelperUpgradeInfo(String hardware) {
        Bundle bdHelper = new Bundle();
        PackageInfo pi = AppUtil.getAppInstalled2(_activity(),_helperPkgName);
        int versionCode = (pi != null)?pi.versionCode:0;
        bdHelper.putInt("versionCode", versionCode);
        String configName = "output-" + hardware + ".json"; //根据平台拼装配置文件名称
        bdHelper.putString("configName", configName);
        return bdHelper;
    }

	/**
	 * Order matters: initLog resolves the data and log directories and makes log4android usable,
	 * the receiver and managers come next, and RKData.prepare needs the data and channel backup
	 * directories before the monitor is enabled with reason "startup".
	 */
	@Override
	public void pluginInitialize() {
		super.pluginInitialize();
		Log.d(TAG, "pluginInitialize");

		initLog();
		initBroadcastReceiver();
		initApp();
		initAndroid();

		RKData.prepare(getDataDir(),getChannelBackupDir());

		_do_system_action_enable_monitor("startup");

		log4android.info("程序初始化...");
	}

	/**
	 * The view-frame teardown is posted to the UI thread and may run after this method returns;
	 * shutdownLog comes last so the exit line and the file server stop message are still written.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");

		log4android.info("程序退出...");
		uninitBroadcastReceiver();
		_run_uninit_CustomViewFrame();
		stopFileServer();
		shutdownLog();
	}
	
	/**
	 * Counts granted entries so afterPermissionDone can compare them with the number requested.
	 */
	@Override
	public void onRequestPermissionResult( int requestCode, String[] permissions, int[] grantResults ) throws JSONException
	{
		super.onRequestPermissionResult(requestCode, permissions, grantResults);
		int grantedCnt = 0;
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				grantedCnt += 1;
			}
		}

		afterPermissionDone(requestCode,grantedCnt,grantResults.length);
	}

	private static final int REQUEST_CAMERA = 2;
	/**
	 * Only REQUEST_CAMERA results are handled; other request codes are ignored.
	 */
	private void afterPermissionDone(int requestCode,int grantedCnt,int grantCnt) {
		if (requestCode == REQUEST_CAMERA) {
			afterCameraPermissionDone(requestCode,grantedCnt,grantCnt);
		}
	}
	

	/**
	 * Only "coolMethod" is handled, and any other action returns false to Cordova. Handler
	 * exceptions are caught and logged, so success(evt) only means the message was dispatched;
	 * real answers arrive later as broadcasts. A missing "evt" throws JSONException out of execute
	 * before dispatch.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("coolMethod")) {
			JSONObject _msg = args.getJSONObject(0);
			String message = _msg.getString("evt");
			try {
				_ipc_dispatcher(message,_msg);
			} catch (Exception e) {
				e.printStackTrace();
				log4android.error("coolMethod["+message+ "], exception:" + e.getMessage());
			}
			callbackContext.success(message);
			return true;
		}
		
		return false;
	}

	//*************************_ipc_ START********************************
	private void _ipc_dispatcher(String evt,JSONObject obj) {
		// Exact string matching against evt; an unknown evt does nothing. Handlers run on
		// Cordova's plugin thread rather than the UI thread, which is why the in_app events are
		// wrapped in UIRunnable.
		if ("_init_device".equals(evt)) {//表示设备已可接收消息
			_ipc_on_init_device(obj);
		} else if ("_init_device_id".equals(evt)) {
			_ipc_on_init_device_id(obj);
		} else if ("use_uuid_as_deviceid".equals(evt)) {
			_ipc_on_use_uuid_as_deviceid(obj);
		} else if ("update_authed_device_id".equals(evt)) {
			_ipc_on_update_authed_device_id(obj);
		} else if ("get_device_status".equals(evt)) {
			_ipc_on_get_device_status(obj);
		} else if ("reboot".equals(evt)) {
			_ipc_on_reboot(obj);
		} else if ("upload_device_log".equals(evt)) {
			_ipc_on_upload_device_log(obj);
		} else if ("quit-app".equals(evt)) {
            _ipc_on_quit_app(obj);
        } else if ("upgrade-app".equals(evt)) {
            _ipc_on_upgrade_app(obj);
        } else if ("crash-app".equals(evt)) {
			_ipc_on_crash_app(obj);
		}  else if ("return_upgrade_meta".equals(evt)) {//return of updater
            _ipc_on_return_upgrade_info(obj);
        } else if ("return_app_upgrade".equals(evt)) {//return of upgrade helper
            _ipc_on_return_app_upgrade(obj);
        } else if ("send_message_load".equals(evt)) {
			_ipc_on_send_message_load(obj);
		} else if ("send_log".equals(evt)) {
			_ipc_on_send_log(obj);
		} else if ("save_device_log".equals(evt)) {
			_ipc_on_save_device_log(obj);
		} else if ("save_play_log".equals(evt)) {
			_ipc_on_save_play_log(obj);
		} else if ("download_file".equals(evt)) {
			_ipc_on_download_file(obj);
		} else if ("get_message_info".equals(evt)) {
			_ipc_on_get_message_info(obj);
		} else if ("delete_file".equals(evt)) {
			_ipc_on_delete_file(obj);
		} else if ("delete_db".equals(evt)) {
			_ipc_on_delete_db(obj);
		} else if ("get_rendererConfig".equals(evt)) {
			_ipc_on_get_rendererConfig(obj);
		} else if ("load_template".equals(evt)) {
			_ipc_on_load_template(obj);
		} else if ("cache_template_data".equals(evt)) {
			_ipc_on_cache_template_data(obj);
		} else if ("update_device_channel_default".equals(evt)) {
			_ipc_update_device_channel_default(obj);
		} else if ("read_pagesettings".equals(evt)) {
			_ipc_read_pagesettings(obj);
		} else if ("save_pagesettings".equals(evt)) {
			_ipc_save_pagesettings(obj);
		} else if ("save_initsettings".equals(evt)) {
			_ipc_save_initsettings(obj);
		} else if ("set_page_attribute".equals(evt)) {
			_ipc_set_page_attribute(obj);
		} else if ("send_for_result".equals(evt)) {
			_ipc_send_for_result(obj);
		} else if ("_do_system_action".equals(evt)) {
			_ipc_on_do_system_action(obj);
		} else if ("update_sync_time".equals(evt)) {
			_ipc_on_update_sync_time(obj);
		} else if ("prepare_or_play_video_in_app".equals(evt)) {
			_ipc_on_prepare_or_play_video_in_app(evt,obj);
		} else if ("prepare_or_play_web_in_app".equals(evt)) {
			_ipc_on_prepare_or_play_web_in_app(evt,obj);
		} else if ("play_video_in_app".equals(evt)) {
			_ipc_on_play_video_in_app(evt,obj);
		} else if ("release_video_in_app".equals(evt)) {
			_ipc_on_release_video_in_app(evt,obj);
		} else if ("play_setting_in_app".equals(evt)) {
			_ipc_on_play_setting_in_app(evt,obj);
		} else if("play_parameter_in_app".equals(evt)) {
			_ipc_on_play_parameter_in_app(evt,obj);
		} else if("play_action_in_app".equals(evt)) {
			_ipc_on_play_action_in_app(evt,obj);
		} else if ("set_app_config".equals(evt)) {
			_ipc_on_set_app_config(obj);
		} else if ("dbg_upgrade_helper".equals(evt)) {
			_ipc_on_dbg_upgrade_helper(obj);
		} else if ("report_window_bound".equals(evt)) {
            _ipc_on_report_window_bound(obj);
        } else if ("sync_device_status_play".equals(evt)) {
			_ipc_on_sync_device_status_play(obj);
		} else if ("get_systeminfo".equals(evt)) {
			_ipc_on_get_systeminfo(obj);
		}
	}

	/**
	 * Reads the historyDir field directly, relying on initLog having resolved it, and sends every
	 * device and play log path as one postLogTask to data.host with data.headers.
	 */
	private void _ipc_on_sync_device_status_play(JSONObject obj) {
		try {
			JSONObject data = obj.getJSONObject("data");
			String url = data.getString("host");
			JSONObject headers = data.getJSONObject("headers");

			String subDir_dv = historyDir;
			String[] dv_fileName = ConfigureLog4J.getAllDeviceLoggerPaths(subDir_dv);//获取所有日志文件名
			String subDir_py = historyDir;
			String[] py_fileName = ConfigureLog4J.getAllPlayLoggerPaths(subDir_py);//获取所有日志文件名
			uploadMgr.postLogTask(dv_fileName,py_fileName,url,headers);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * logType "device" or "play" selects files from the history directory, and any other value,
	 * including a missing one, selects the general log directory. "url", "headers" and "days" are
	 * required, "needToday" defaults to false, and an empty dateArr is treated like a missing one
	 * (null).
	 */
	private void _ipc_on_upload_device_log(JSONObject obj) {
		try {
			JSONObject data = obj.getJSONObject("data");
			String logType = data.optString("logType","");
			String url = data.getString("url");
			JSONObject headers = data.getJSONObject("headers");
			boolean needToday = data.optBoolean("needToday",false);//是否获取当天日志
			int days = data.getInt("days");
			JSONArray jsonArr = data.optJSONArray("dateArr");
			long[] dateArr = null;
			if(jsonArr != null && jsonArr.length() > 0){
				dateArr = new long[jsonArr.length()];
				for(int i=0;i<jsonArr.length();i++){
					dateArr[i] = jsonArr.getLong(i);
				}
			}
			String[] fileName = null;
			if(logType.equals("device")){
				String subDir = getHistoryDir();
				fileName = ConfigureLog4J.getLastDayDevicePaths(subDir,needToday,days,dateArr);
			}else if(logType.equals("play")){
				String subDir = getHistoryDir();
				fileName = ConfigureLog4J.getLastDayPlayPaths(subDir,needToday,days,dateArr);
			}else{
				String subDir = getLogDir();
				fileName = ConfigureLog4J.getLastDayLogPaths(subDir,needToday,days,dateArr);
			}
			// A null list means nothing matched; otherwise each file becomes its own upload task
			// with isReport false.
			if(fileName == null)return;
			for(String file : fileName){
				uploadMgr.postTask(file,url,headers,false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each in_app handler only wraps the event and message in a UIRunnable and posts it, because
	 * CustomLayerFrame work must happen on the UI thread.
	 */
	private void _ipc_on_play_setting_in_app(String evt,JSONObject obj) {
		UIRunnable runner = new UIRunnable(evt,obj);
		_activity().runOnUiThread(runner);
	}
	private void _ipc_on_play_parameter_in_app(String evt, JSONObject obj) {
		UIRunnable runner = new UIRunnable(evt,obj);
		_activity().runOnUiThread(runner);
	}
	private void _ipc_on_play_action_in_app(String evt, JSONObject obj) {
		UIRunnable runner = new UIRunnable(evt,obj);
		_activity().runOnUiThread(runner);
	}
	private void _ipc_on_prepare_or_play_video_in_app(String evt,JSONObject obj) {
		UIRunnable runner = new UIRunnable(evt,obj);
		_activity().runOnUiThread(runner);
	}

	private void _ipc_on_prepare_or_play_web_in_app(String evt,JSONObject obj) {
		UIRunnable runner = new UIRunnable(evt,obj);
		_activity().runOnUiThread(runner);
	}

	private void _ipc_on_play_video_in_app(String evt,JSONObject obj) {
		UIRunnable runner = new UIRunnable(evt,obj);
		_activity().runOnUiThread(runner);
	}

	private void _ipc_on_release_video_in_app(String evt,JSONObject obj) {
		UIRunnable runner = new UIRunnable(evt,obj);
		_activity().runOnUiThread(runner);
	}

	private void _ipc_on_common_run_in_app(String evt,JSONObject obj) {
		UIRunnable runner = new UIRunnable(evt,obj);
		_activity().runOnUiThread(runner);
	}

	/**
	 * The "uninit" runnable carries a null message; run() checks for "uninit" first, so the null
	 * message is never read.
	 */
	private void _run_uninit_CustomViewFrame() {
		UIRunnable runner = new UIRunnable("uninit",null);
		_activity().runOnUiThread(runner);
	}

	/********************VPF START*****************/
	private CustomLayerFrame vpf_layer = null;
	/**
	 * Three layers are indexed in UIRunnable as 0 for video, 1 for web and 2 for logo;
	 * _init_vpf_layer creates them lazily on the UI thread before each non-uninit event.
	 */
	private CustomLayerFrame vpfWeb_layer = null;
	private CustomLayerFrame vpfLogo_layer = null;//增加的logo

	private void _init_vpf_layer() {
		if (vpf_layer == null) {
			vpf_layer = CustomLayerFrame.getLayerFrame(_activity());
		}

		if(vpfWeb_layer == null){
			vpfWeb_layer = CustomLayerFrame.getLayerFrameWeb(_activity());
		}

		if(vpfLogo_layer == null){
			vpfLogo_layer = CustomLayerFrame.getLayerFrameLogo(_activity());
		}
	}

	/**
	 * Releases each layer that was created but keeps the references, so a later runnable skips
	 * re-creation and reuses the released layers.
	 */
	private void _unInit_vpf_layer(){
		if(vpf_layer != null){
			vpf_layer.unInit();
		}

		if(vpfWeb_layer != null){
			vpfWeb_layer.unInit();
		}

		if(vpfLogo_layer != null){
			vpfLogo_layer.unInit();
		}
	}
	/********************VPF END*****************/

	private void _ipc_on_update_sync_time(JSONObject obj) {
		// The whole "data" object is handed to the shared TimeUtil instance; failures are only
		// printed.
		try {
			JSONObject data = obj.getJSONObject("data");
			TimeUtil.g_TimeUtil.sync(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void _ipc_send_for_result(JSONObject obj) {
		// Envelope: {data:{_cbid, real:{evt, data}}}. An error while reading the envelope is only
		// logged and no callback is sent; sub-handlers have their own catch that answers with code
		// 1.
		try {
			JSONObject data = obj.getJSONObject("data");
			String cbid = data.getString("_cbid");

			JSONObject real = data.getJSONObject("real");
			String evt = real.getString("evt");

			JSONObject realData = real.getJSONObject("data");

			// No reply is sent here; the TemplateMgr listener answers later, using the cbid stored
			// in the task.
			if (evt.equals("load_template")) {
				boolean isReload = realData.optBoolean("cache",false);
				_doLoadTemplate(realData.getString("script_id"),realData.getInt("content_id"),realData.getString("absPath"),isReload,cbid);
			} else if (evt.equals("get_matter_stat")) {
				// Answered at once with code 0 and the same statistics bundle that
				// get_message_info uses.
				Bundle di = _func_get_download_stat();
				Bundle pb = new Bundle();
				pb.putInt("code",0);
				pb.putBundle("data",di);

				_ipc_send_for_result_cb(cbid,"get_matter_stat",pb);
			} else if (evt.equals("load_template_cachedata")) {
				_ipc_load_template_cachedata(evt,cbid,realData);
			} else if (evt.equals("save_device_channel_list")) {
				_ipc_save_device_channel_list(evt,cbid,realData);
			} else if (evt.equals("exist_channel_data")) {
				_ipc_exist_channel_data(evt,cbid,realData);
			} else if (evt.equals("save_channel_data")) {
				_ipc_save_channel_data(evt,cbid,realData);
			} else if (evt.equals("load_device_channel_list")) {
				_ipc_load_device_channel_list(evt,cbid,realData);
			} else if (evt.equals("load_channel_data")) {
				_ipc_load_channel_data(evt,cbid,realData);
			} else if (evt.equals("load_channel_stat_data")) {
				_ipc_load_channel_stat_data(evt,cbid,realData);
			} else if (evt.equals("update_channel_stat_data")) {
				_ipc_update_channel_stat_data(evt,cbid,realData);
			} else if (evt.equals("stat_file")) {
				_ipc_stat_file(evt,cbid,realData);
			} else if (evt.equals("load_offline_config")) {
				_ipc_load_offline_config(evt,cbid,realData);
			} else if (evt.equals("plugin:request_camera")) {
				_ipc_plugin_request_camera(evt,cbid,realData);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log4android.error("_ipc_send_for_result:["+e.getMessage()+"]");
		}
	}

	/**
	 * Reply shape: {evt:"send_for_result_cb", data:{_cbid, evt, real:payload}}; by convention the
	 * payload's code is 0 for success and 1 for failure.
	 */
	private void _ipc_send_for_result_cb(String cbid,String evt,Bundle data) {
		try {
			Bundle bd = new Bundle();
			bd.putString("evt", "send_for_result_cb");
			Bundle di = new Bundle();
			di.putString("_cbid", cbid);
			di.putString("evt", evt);
			di.putBundle("real", data);
			bd.putBundle("data", di);
			sendToJavascript(bd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Generic failure reply with code 1 and msg "exception" for sub-handlers whose own work threw.
	 */
	private void _ipc_send_for_result_cb_by_exception(String cbid,String evt) {
		try {
			Bundle pb = new Bundle();
			pb.putInt("code",1);
			pb.putString("msg","exception");
			_ipc_send_for_result_cb(cbid,evt,pb);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only one camera request can be pending; a second request before the permission result
	 * overwrites the first cbid, so the first caller never gets an answer.
	 */
	private String camera_evt = "";
	private String camera_cbid = "";
	/**
	 * Success needs every result granted; an empty result array also counts as success, because 0
	 * granted equals 0 requested.
	 */
	private void afterCameraPermissionDone(int requestCode, int grantedCnt, int grantCnt) {
		if( grantedCnt == grantCnt) {//用户同意授权
			Toast.makeText(_appContext(),"申请摄像头权限成功", Toast.LENGTH_SHORT).show();
			callback_ipc_plugin_request_camera(0, "");
		} else {//用户拒绝授权
			Toast.makeText(_appContext(),"申请摄像头权限失败", Toast.LENGTH_LONG).show();
			callback_ipc_plugin_request_camera(1, "");
		}
	}
	//请求摄像头权限
	private void _ipc_plugin_request_camera(String evt,String cbid,JSONObject data) {
		// The evt and cbid are stored before any reply, because the permission path answers later
		// from onRequestPermissionResult; if permission is already held, the reply is sent
		// immediately.
		camera_evt = evt;
		camera_cbid = cbid;
		if( cordova.hasPermission( Manifest.permission.CAMERA ) ) {//已获得权限
			callback_ipc_plugin_request_camera(0, "");
		} else {//未获得权限
			cordova.requestPermission( this, REQUEST_CAMERA, Manifest.permission.CAMERA );
		}
	}

	/**
	 * Does nothing without a stored request, then clears it after replying, so a repeated
	 * permission result produces no second callback.
	 */
	private void callback_ipc_plugin_request_camera(int code,String msg) {
		if (camera_evt == null || camera_evt.equals("")) {
			return;
		}
		if (camera_cbid == null || camera_cbid.equals("")) {
			return;
		}
		Bundle pb = new Bundle();
		pb.putInt("code", code);
		pb.putString("msg", msg);

		_ipc_send_for_result_cb(camera_cbid, camera_evt, pb);
		camera_evt = "";
		camera_cbid = "";
	}


	private void _ipc_update_device_channel_default(JSONObject obj) {
		// channelId defaults to 0, revision and day to ""; only deviceId is required, and no reply
		// is sent either way.
		try {
			JSONObject data = obj.getJSONObject("data");
			String deviceId = data.getString("deviceId");
			long channelId = data.optLong("channelId");
			String revision = data.optString("revision","");
			String day = data.optString("day","");

			RKData.try_update_device_channel_default(deviceId,channelId,revision,day);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void _ipc_save_device_channel_list(String evt,String cbid,JSONObject data) {
		// The boolean result of RKData becomes code 0 on true and 1 on false; missing fields go to
		// the exception reply.
		try {
			String deviceId = data.getString("deviceId");
			String content = data.getString("content");
			boolean b = RKData.save_device_channel_list(deviceId,content);
			Bundle pb = new Bundle();
			pb.putInt("code",b?0:1);
			_ipc_send_for_result_cb(cbid,evt,pb);
		} catch (Exception e) {
			e.printStackTrace();
			log4android.error("_ipc_send_for_result:["+evt+":"+e.getMessage()+"]");
			_ipc_send_for_result_cb_by_exception(cbid,evt);
		}
	}

	private void _ipc_exist_channel_data(String evt,String cbid,JSONObject data) {
		// All three keys are required here; the string from RKData is returned as data with code
		// 0.
		try {
			long channelId = data.getLong("channelId");
			String revision = data.getString("revision");
			String day = data.getString("day");

			String s = RKData.exist_channel_data(channelId,revision,day);

			Bundle pb = new Bundle();
			pb.putInt("code",0);
			pb.putString("data",s);
			_ipc_send_for_result_cb(cbid,evt,pb);
		} catch (Exception e) {
			e.printStackTrace();
			log4android.error("_ipc_send_for_result:["+evt+":"+e.getMessage()+"]");
			_ipc_send_for_result_cb_by_exception(cbid,evt);
		}
	}

	private void _ipc_save_channel_data(String evt,String cbid,JSONObject data){
		// programInfo must be a JSON object; the save result maps to code 0 or 1.
		try {
			long channelId = data.getLong("channelId");
			String revision = data.getString("revision");
			String day = data.getString("day");

			boolean b = RKData.save_channel_data(channelId,revision,day,data.getJSONObject("programInfo"));
			Bundle pb = new Bundle();
			pb.putInt("code",b?0:1);
			_ipc_send_for_result_cb(cbid,evt,pb);
		} catch (Exception e) {
			e.printStackTrace();
			log4android.error("_ipc_send_for_result:["+evt+":"+e.getMessage()+"]");
			_ipc_send_for_result_cb_by_exception(cbid,evt);
		}
	}

	private void _ipc_load_device_channel_list(String evt,String cbid,JSONObject data) {
		// Returns the stored channel list for the device as a string under data, always with code
		// 0 when no exception occurs.
		try {
			String deviceId = data.getString("deviceId");

			String s = RKData.load_device_channel_list(deviceId);

			Bundle pb = new Bundle();
			pb.putInt("code",0);
			pb.putString("data",s);
			_ipc_send_for_result_cb(cbid,evt,pb);
		} catch (Exception e) {
			e.printStackTrace();
			log4android.error("_ipc_send_for_result:["+evt+":"+e.getMessage()+"]");
			_ipc_send_for_result_cb_by_exception(cbid,evt);
		}
	}

	private void _ipc_load_channel_data(String evt,String cbid,JSONObject data) {
		// Only deviceId and day are required; a missing channelId becomes 0 and a missing revision
		// "", both passed on to RKData.
		try {
			String deviceId = data.getString("deviceId");
			long channelId = data.optLong("channelId",0);
			String revision = data.optString("revision","");
			String day = data.getString("day");

			String s = RKData.load_channel_data(deviceId,channelId,revision,day);

			Bundle pb = new Bundle();
			pb.putInt("code",0);
			pb.putString("data",s);
			_ipc_send_for_result_cb(cbid,evt,pb);
		} catch (Exception e) {
			e.printStackTrace();
			log4android.error("_ipc_send_for_result:["+evt+":"+e.getMessage()+"]");
			_ipc_send_for_result_cb_by_exception(cbid,evt);
		}
	}

	private void _ipc_load_channel_stat_data(String evt,String cbid,JSONObject data) {
		// Same defaults as load_channel_data but without a device id.
		try {
			long channelId = data.optLong("channelId",0);
			String revision = data.optString("revision","");
			String day = data.getString("day");

			String s = RKData.load_channel_stat_data(channelId,revision,day);

			Bundle pb = new Bundle();
			pb.putInt("code",0);
			pb.putString("data",s);
			_ipc_send_for_result_cb(cbid,evt,pb);
		} catch (Exception e) {
			e.printStackTrace();
			log4android.error("_ipc_send_for_result:["+evt+":"+e.getMessage()+"]");
			_ipc_send_for_result_cb_by_exception(cbid,evt);
		}
	}

	private void _ipc_update_channel_stat_data(String evt,String cbid,JSONObject data) {
		// All four keys are required; content is stored as given, and the RKData result maps to
		// code 0 or 1.
		try {
			long channelId = data.getLong("channelId");
			String revision = data.getString("revision");
			String day = data.getString("day");
			String content = data.getString("content");

			boolean b = RKData.update_channel_stat_data(channelId,revision,day,content);

			Bundle pb = new Bundle();
			pb.putInt("code",b?0:1);
			_ipc_send_for_result_cb(cbid,evt,pb);
		} catch (Exception e) {
			e.printStackTrace();
			log4android.error("_ipc_send_for_result:["+evt+":"+e.getMessage()+"]");
			_ipc_send_for_result_cb_by_exception(cbid,evt);
		}
	}

	private void _ipc_stat_file(String evt,String cbid,JSONObject data) {
		// subDir defaults to "" for files at the download root; a null statFile result is reported
		// as code 1 with no data key.
		try {
			String subDir = data.optString("subDir","");
			String fileName = data.getString("fileName");

			Bundle bd = this.downloadMgr.statFile(subDir,fileName);

			Bundle pb = new Bundle();
			pb.putInt("code",(bd != null)?0:1);
			if (bd != null) {
				pb.putBundle("data",bd);
			}
			_ipc_send_for_result_cb(cbid,evt,pb);
		} catch (Exception e) {
			e.printStackTrace();
			log4android.error("_ipc_send_for_result:["+evt+":"+e.getMessage()+"]");
			_ipc_send_for_result_cb_by_exception(cbid,evt);
		}
	}

	private void _ipc_load_offline_config(String evt,String cbid,JSONObject data) {
		// Returns whatever config.data holds, which get_rendererConfig writes; that file is read
		// at face value, so a missing file yields whatever ReadContentFromFile returns.
		try {
			String s = _func_ipc_load_offline_config();

			Bundle pb = new Bundle();
			pb.putInt("code",0);
			pb.putString("data",s);
			_ipc_send_for_result_cb(cbid,evt,pb);
		} catch (Exception e) {
			e.printStackTrace();
			log4android.error("_ipc_send_for_result:["+evt+":"+e.getMessage()+"]");
			_ipc_send_for_result_cb_by_exception(cbid,evt);
		}
	}

	private void _ipc_on_init_device(JSONObject obj) {
		// Runs when the page is ready for messages. Standby and failed downloads are cleared first
		// so the allInfo and undone lists sent below describe only the remaining tasks.
		Context ctx = _appContext();

		downloadMgr.clearStandbyAndFailed();

		Bundle bd = new Bundle();
		bd.putString("evt", "_set_device");
		Bundle di = new Bundle();

		//dirConfig
		Bundle dirConfig = new Bundle();
		dirConfig.putString("dataDir", getDataDir());
		dirConfig.putString("downloadDir", getDownloadDir() );
		dirConfig.putString("leaseDir", getLeaseDownloadDir() );

		//shebeiConfig
		Bundle shebeiConfig = new Bundle();
		long nowtimes = System.currentTimeMillis();
		shebeiConfig.putLong("startTime", nowtimes);

		String _mac = getMac(ctx);
		// A MAC lookup can return null on older API levels, so it is normalised to "".
		if (_mac == null) {
			_mac = "";
		}

		PackageInfo pi = _getPackageInfo();
		int versionCode = (pi != null)?pi.versionCode:0;

		shebeiConfig.putString("remoteIp", "");
		shebeiConfig.putString("mac", _mac);
		shebeiConfig.putString("osType", "android-" + Build.VERSION.RELEASE);
		shebeiConfig.putString("software", "RKTV AD");
		shebeiConfig.putString("cpu", getCpuName()); //基本信息
		shebeiConfig.putInt("appVersionCode", versionCode);
		// Integer division truncates: 3,951,000,000 bytes / 1024 / 1024 / 1024 gives 3, so the
		// page receives "3G".
		shebeiConfig.putString("mem", (int) (getTotalMemory() / 1024 / 1024 / 1024) + "G");

		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		Bundle screen = new Bundle();
		screen.putInt("width", screenWidth);
		screen.putInt("height", screenHeight);
		shebeiConfig.putBundle("screen", screen);

		//downloadConfig
		Bundle downloadConfig = new Bundle();
		// Slot 0 is cast to JSONArray and slot 1 to ArrayList<String>; any other shape from
		// getAllAndUndone throws ClassCastException here, aborting the whole reply.
		TupleN tu = downloadMgr.getAllAndUndone();
		downloadConfig.putString("allInfo", ((JSONArray) tu.getN(0)).toString());
		downloadConfig.putStringArrayList("undone", (ArrayList<String>) tu.getN(1));

		String deviceId = _getDeviceId();

		// Post-increment sends the current count and then advances it.
		di.putInt("pageInitCount", pageInitCount++);
		di.putString("deviceId", deviceId);
		di.putBundle("dirConfig", dirConfig);
		di.putBundle("shebeiConfig", shebeiConfig);
		di.putBundle("downloadConfig", downloadConfig);
		// Both settings loaders build their path from the dataDir field, which initLog has already
		// resolved.
		di.putString("pageSettings",_func_ipc_load_page_data());
		di.putString("initSettings",_func_ipc_load_init_data());
		bd.putBundle("data", di);
		sendToJavascript(bd);
	}

	private void _ipc_on_init_device_id(JSONObject obj) {
		// Sends only the device id; in UUID mode with nothing saved, each call yields a different
		// "ADD-" id.
		Bundle bd = new Bundle();
		bd.putString("evt", "_set_device_id");
		Bundle dd = new Bundle();

		String deviceId = _getDeviceId();
		dd.putString("deviceId", deviceId);

		bd.putBundle("data", dd);
		sendToJavascript(bd);
	}

	private void _ipc_on_use_uuid_as_deviceid(JSONObject obj) {
		try {
			// Sets UUID mode for this run only; it has no effect once an id is saved.
			_apply_uuid();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void _ipc_on_update_authed_device_id(JSONObject obj) {
		// The stored id takes priority in every later _getDeviceId call, whatever the UUID or MAC
		// mode.
		try {
			JSONObject data = obj.getJSONObject("data");
			String deviceId = data.getString("deviceId");
			_updateSavedDeviceId(_appContext(), deviceId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void _ipc_on_send_message_load(JSONObject obj) {
		// Here "data" is a plain string shown as a long toast.
		try {
			String text = obj.getString("data");
			Toast.makeText(_appContext(), text, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void _ipc_on_send_log(JSONObject obj) {
		// Maps the page's level names onto log4android; an unknown level drops the message
		// silently.
		try {
			JSONObject data = obj.getJSONObject("data");
			String logLevel = data.getString("level");
			String logMsg = data.getString("message");
			if ("trace".equals(logLevel)) {
				log4android.trace(logMsg);
			} else if ("debug".equals(logLevel)) {
				log4android.debug(logMsg);
			} else if ("info".equals(logLevel)) {
				log4android.info(logMsg);
			} else if ("warn".equals(logLevel)) {
				log4android.warn(logMsg);
			} else if ("error".equals(logLevel)) {
				log4android.error(logMsg);
			} else if ("fatal".equals(logLevel)) {
				log4android.fatal(logMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void _ipc_on_save_device_log(JSONObject obj) {
		// Device and play log lines are written at info level, so the level set in log4js.json
		// decides whether they are kept.
		if (log4device == null) {//没有生成log文件，将不输出信息
			return;
		}
		try {
			String logMsg = obj.getString("data");
			log4device.info(logMsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void _ipc_on_save_play_log(JSONObject obj) {
		if (log4play == null) {//没有生成log文件，将不输出信息
			return;
		}
		try {
			String logMsg = obj.getString("data");
			log4play.info(logMsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void _ipc_on_download_file(JSONObject obj) {
		// status, url, fileName and hash are required. fuid is subDir joined to fileName with no
		// separator, so "img" plus "a.png" gives "imga.png"; the same pair always maps to the same
		// fuid.
		try {
			JSONObject data = obj.getJSONObject("data");
			String status = data.getString("status");
			String fileUrl = data.getString("url");
			String fileName = data.getString("fileName");
			String verifyHash = data.getString("hash");
			String m_title = data.optString("m_title","");
			long m_size = data.optLong("m_size",0);
			String savedir = data.optString("subDir", "");
			String fuid = savedir + fileName;

			_doDownload(fuid, savedir, fileUrl, fileName, status, verifyHash,m_title, m_size);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Bundle _func_get_download_stat() {
		// Counts are turned into strings; the wait, ing and failed lists are parcelable lists
		// taken from DownloadMgr.
		Bundle bd = new Bundle();
		bd.putBoolean("verifyHashEnabled", downloadMgr.getTaskInfo_verifyHashEnabled());

		bd.putString("total", "" + downloadMgr.getTaskInfo_total());
		bd.putString("left", "" + downloadMgr.getTaskInfo_left());
		bd.putString("fixed", "" + downloadMgr.getTaskInfo_fixed());
		bd.putString("wait", "" + downloadMgr.getTaskInfo_wait());
		bd.putString("ing", "" + downloadMgr.getTaskInfo_ing());

		bd.putParcelableArrayList("waitList",downloadMgr.getTaskInfo_waitList());
		bd.putParcelableArrayList("ingList",downloadMgr.getTaskInfo_ingList());
		bd.putParcelableArrayList("failedList",downloadMgr.getTaskInfo_failedList());

		//获取手机空闲内存存储数据
		Bundle di = _func_get_storage();
		// The storage key is left out when StatFs fails rather than sent as empty values.
		if (di != null) {
			bd.putBundle("storage",di);
		}

		return bd;
	}

	private Bundle _func_get_storage() {//用于提取项目文件目录存储信息
		// size and free are block counts, not bytes: multiply by blocksize, so 1,000,000 free
		// blocks of 4096 bytes is 4,096,000,000 bytes. "mounted" is a fixed "/".
		try {
			Bundle bd = new Bundle();
			
			String fileSystem = _appContext().getExternalFilesDir(null).getPath();
			StatFs sf = new StatFs(fileSystem);
			
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getBlockCountLong();
			long availCount_long = sf.getAvailableBlocksLong();

			bd.putString("filesystem",fileSystem);//文件系统目录
			bd.putLong("size",blockCount);//文件总存储
			bd.putLong("free",availCount_long);//剩余空间
			bd.putLong("blocksize",blockSize);//区块大小
			bd.putString("mounted","/");//根目录挂载地址
			return  bd;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void _ipc_on_get_message_info(JSONObject obj) {
		// Wraps the same statistics as get_matter_stat into a set_message_info broadcast.
		Bundle bd = new Bundle();
		bd.putString("evt", "set_message_info");
		Bundle di = new Bundle();

		// 1-下载的资源仓库信息
		Bundle di_download = _func_get_download_stat();
		di.putBundle("downloadInfo", di_download);

		bd.putBundle("data", di);
		sendToJavascript(bd);
	}

	private void _ipc_on_delete_file(JSONObject obj) {
		Log.d(TAG, "_ipc_on_delete_file");

		try {
			// Each entry is passed to delMatter in order; an exception stops the loop, and entries
			// already processed stay deleted.
			JSONArray arr = obj.getJSONArray("data");
			for (int i = 0; i < arr.length(); i++) {
				String matter = arr.getString(i);
				downloadMgr.delMatter(matter);
				Log.d(TAG, matter + " is delete");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void _ipc_on_delete_db(JSONObject obj) {
		Log.d(TAG, "_ipc_on_delete_db");

		try {
			// Same loop as delete_file but calls clearMatter for each name.
			JSONArray arr = obj.getJSONArray("data");
			for (int i = 0; i < arr.length(); i++) {
				String matter = arr.getString(i);
				downloadMgr.clearMatter(matter);
				Log.d(TAG, matter + " is delete by db");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//重新启动
	private void _ipc_on_reboot(JSONObject obj) {
		try {
			// Restart goes through AppUtil with the base context; failures are only printed.
			AppUtil.restartApp3(_baseContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//退出app
	private void _ipc_on_quit_app(JSONObject obj) {
		// The monitor is disabled with reason "quit" before finish(), so it is already off when
		// the activity closes.
		_do_system_action_disable_monitor("quit");
		try {
			_activity().finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/************升级任务 START*****************/
    //检查业务程序升级
    private void _send_upgrade_info(boolean isPre) {
		// Tells the page to check for an app upgrade, passing isPre, the config file name for this
		// package and the launcher's installed version.
		Bundle bd = new Bundle();
		bd.putString("evt", "prepare_upgrade");
		Bundle di = new Bundle();
        di.putBoolean("isPre", isPre);
        di.putString("configName", buildAppUpgradeFileName());
        di.putBundle("launcherInfo",buildLauncherUpgradeInfo());
		bd.putBundle("data", di);
		sendToJavascript(bd);
	}

    //检查助手程序升级
    private void _try_prepare_upgrade_helper(String hardware) {
        // Asks the page to check the helper app's upgrade config for the given hardware code.
        Bundle bd = new Bundle();
        bd.putString("evt", "check_app_upgrade");
        Bundle bdHelper = buildHelperUpgradeInfo(hardware);
        bd.putBundle("data", bdHelper);
        sendToJavascript(bd);
    }

    /**
     * Maps shortcut subcodes to hardware names; it stays empty until set_app_config arrives, so
     * until then every subcode just shows the toast.
     */
    private HashMap<String, String> platformMap = new HashMap<>();
    private void _try_prepare_upgrade_helper_common(String subcode) {
	    // A missing or unknown subcode falls back to showing the known platforms instead of
	    // starting a check.
	    if (subcode == null || subcode.isEmpty()) {
	        _show_app_config();
	        return;
        }
        String hardware = this.platformMap.get(subcode);
	    if (hardware == null || hardware.isEmpty()) {
            _show_app_config();
            return;
        }

        _try_prepare_upgrade_helper(hardware);
    }

    private void _ipc_on_dbg_upgrade_helper(JSONObject obj) {
	    try {
	        // "data" is the subcode string, handled exactly like a "200"-prefixed shortcut.
	        String subcode = obj.getString("data");
	        _try_prepare_upgrade_helper_common(subcode);
        } catch (Exception e) {
	        e.printStackTrace();
        }
    }

    private void _ipc_on_set_app_config(JSONObject obj) {
	    try {
	        String data = obj.getString("data");
	        _parse_app_config(data);
        } catch (Exception e) {
	        e.printStackTrace();
        }
    }

    private void _parse_app_config(String data) {
	    // Null or empty input keeps the old map. Otherwise the map is cleared before parsing, so
	    // invalid JSON leaves it empty. {"helper_platforms":[{"subcode":"17","name":"h9"}]} maps
	    // "17" to "h9"; entries missing either field are skipped, and for a repeated subcode the
	    // last one wins.
	    if (data == null || data.isEmpty()) return;
	    platformMap.clear();
	    try {
	        JSONObject jsonObject = new JSONObject(data);
	        JSONArray helperPlatforms = jsonObject.optJSONArray("helper_platforms");
	        if (helperPlatforms == null) return;
	        for (int i = 0; i < helperPlatforms.length(); i++) {
	            JSONObject platform = helperPlatforms.getJSONObject(i);
	            String code = platform.optString("subcode","");
	            String hardware = platform.optString("name","");
	            if (code.isEmpty() || hardware.isEmpty()) continue;
	            platformMap.put(code,hardware);
            }
        } catch (Exception e) {
	        e.printStackTrace();
        }
    }

    private void _show_app_config() {
	    // The text starts with a label, so the emptiness check always passes and every entry goes
	    // on its own line, such as label, newline, "17:h9".
	    String s = "支持平台：";
	    for (Map.Entry<String,String> entry : platformMap.entrySet()) {
	        String k = entry.getKey();
	        String v = entry.getValue();
	        if(!s.isEmpty()) {
	            s += "\n";
            }
	        s += (k + ":" + v);
        }
        Toast.makeText(_appContext(), s, Toast.LENGTH_LONG).show();
    }

    //升级业务程序
    private void _ipc_on_upgrade_app(JSONObject obj) {
		// A missing or malformed data object still triggers the check, with isPre false.
		boolean isPre = false;
		try {
			JSONObject data = obj.getJSONObject("data");
			isPre = data.optBoolean("isPre",false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		_send_upgrade_info(isPre);
	}

	//模拟crash
	private void _ipc_on_crash_app(JSONObject obj) {
		// The exception is thrown inside the posted runnable on the UI thread, outside execute's
		// try block, so nothing here catches it.
		_activity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				throw new RuntimeException("This is a crash");
			}
		});
	}

	//updater升级任务回调
	private void _ipc_on_return_upgrade_info(JSONObject obj) {
		try {
			// The monitor is disabled before parsing. The APK name is the text after the last '/',
			// so ".../app-2.apk" yields "app-2.apk" and also serves as the UpgradeMgr identifier.
			// A URL without '/' returns without any tip, and any missing field goes to the error
			// tip.
			_do_system_action_disable_monitor("upgrade");

			JSONObject data = obj.getJSONObject("data");

			int serverCode = data.getInt("serverVersionCode");
			String url = data.getString("url");
			String sha512 = data.getString("sha512");
			String apkname = "";

			int fpos = url.lastIndexOf('/');
			if (fpos < 0) return;

			apkname = url.substring(fpos + 1,url.length());
			upgradeApksha512 = sha512;
			_doUpgradeApp(url, apkname);
		} catch (Exception e) {
			e.printStackTrace();

			Bundle pb = new Bundle();
			pb.putString("tipCode", "error");
			pb.putString("errText", "启动失败");
			callUpgradeInfo(pb);
		}
	}

	//helper升级任务回调
    private void _ipc_on_return_app_upgrade(JSONObject obj) {
        // Same path as return_upgrade_meta for the helper app; both write upgradeApksha512 and
        // share UpgradeMgr.
        try {
            _do_system_action_disable_monitor("upgrade");

            JSONObject data = obj.getJSONObject("data");

            int serverCode = data.getInt("serverVersionCode");
            String url = data.getString("url");
            String sha512 = data.getString("sha512");
            String apkname = "";

            int fpos = url.lastIndexOf('/');
            if (fpos < 0) return;

            apkname = url.substring(fpos + 1,url.length());
            upgradeApksha512 = sha512;
            _doUpgradeApp(url, apkname);
        } catch (Exception e) {
            e.printStackTrace();

            Bundle pb = new Bundle();
            pb.putString("tipCode", "error");
            pb.putString("errText", "启动失败");
            callUpgradeInfo(pb);
        }
    }
	//***************升级任务 END*****************
	private void _ipc_on_get_rendererConfig(JSONObject obj) {
		// The whole data object is saved as the offline config first, so load_offline_config
		// returns it later; then the file server is started or stopped to match fileServerEnabled
		// before its address is sent.
		try {
			JSONObject data = obj.getJSONObject("data");
			_func_ipc_save_offline_config(data.toString());

			Bundle bd = new Bundle();
			bd.putString("evt", "set_rendererConfig");
			Bundle di = new Bundle();


			//内置文件服务器
			updateFileServer();
			di.putString("fileServerAddr",getFileServerAddr());

			bd.putBundle("data", di);
			sendToJavascript(bd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void _ipc_on_get_device_status(JSONObject obj) {
		// cpuUsage comes from a delta since the previous sample, so the first call reports 0.
		// memUsage is used/total: a total of 4,000,000,000 with 1,000,000,000 available gives
		// 0.75, sent as 75.
		Bundle bd = new Bundle();
		bd.putString("evt", "set_device_status");
		Bundle di = new Bundle();

		float ratio = getCpuUsed();
		long total = getTotalMemory();
		long avail = getAvailMemory();

		float p = (float) (total - avail) / total;

		di.putInt("cpuUsage", (int) (ratio * 100));
		di.putInt("memUsage", (int) (p * 100));

		bd.putBundle("data", di);
		sendToJavascript(bd);
	}

	private void _ipc_on_get_systeminfo(JSONObject obj) {
		// Values go out as strings with units through a _messageInfo event of type "systemInfo";
		// the app heap figures are in MB, so a maxMemory of 268,435,456 bytes shows as "256(MB)".
		Bundle bd = new Bundle();
		long total = getTotalMemory();
		long avail = getAvailMemory();

		bd.putString("cpuUsage", (int) (getCpuUsed() * 100) + "(%)");
		bd.putString("totalMem", (int) (total / 1024 / 1024) + "(MB)");
		bd.putString("availMem", (int) (avail / 1024 / 1024) + "(MB)");
		bd.putString("memUsage", (int) ((float) (total - avail) / total * 100) + "(%)");

		int appMaxMemory = (int) (Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024));
		int appTotalMemory = (int) (Runtime.getRuntime().totalMemory() * 1.0 / (1024 * 1024));
		int appFreeMemory = (int) (Runtime.getRuntime().freeMemory() * 1.0 / (1024 * 1024));
		bd.putString("appMaxMemory", appMaxMemory + "(MB)");
		bd.putString("appTotalMemory", appTotalMemory + "(MB)");
		bd.putString("appFreeMemory", appFreeMemory + "(MB)");

		callMessageInfo("systemInfo", bd);
	}

	private void _ipc_on_load_template(JSONObject obj) {
		try {
			JSONObject data = obj.getJSONObject("data");

			// "cache" becomes isReload; an empty cbid makes the result a set_template broadcast.
			boolean isReload = data.optBoolean("cache",false);
			_doLoadTemplate(data.getString("script_id"), data.getInt("content_id"), data.getString("absPath"),isReload,"");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void _ipc_on_cache_template_data(JSONObject obj) {
		// Writes to "<absPath>.temp/<content_id>_cache.data", and only when that .temp directory
		// already exists and the path resolves inside the download directory; otherwise the data
		// is dropped silently.
		try {
			JSONObject data = obj.getJSONObject("data");
			JSONObject tempInfo = data.getJSONObject("tempInfo");
			String cacheData = data.getString("cacheData");

			int term = tempInfo.getInt("content_id");
			String tempAbsPath = tempInfo.getString("absPath");

			String fileDir = tempAbsPath + ".temp";
			if (!FileUtil.existDirPath(fileDir)) {
				return;
			}

			String fileName = fileDir + File.separator + term + "_cache.data";
			if (!isInsideDownloadDir(fileName)) {
				return;
			}
			FileUtil.writeContentToFile(fileName,cacheData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void _ipc_load_template_cachedata(String evt,String cbid,JSONObject data) {
		// Answers with code 0 even when nothing is cached, passing on whatever the loader
		// returned.
		try {
			int term = data.getInt("content_id");
			String tempAbsPath = data.getString("absPath");

			String s = _func_ipc_load_template_cachedata(term,tempAbsPath);

			Bundle pb = new Bundle();
			pb.putInt("code",0);
			pb.putString("data",s);
			_ipc_send_for_result_cb(cbid,evt,pb);
		} catch (Exception e) {
			e.printStackTrace();
			log4android.error("_ipc_send_for_result:["+evt+":"+e.getMessage()+"]");
			_ipc_send_for_result_cb_by_exception(cbid,evt);
		}
	}

	private String _func_ipc_load_template_cachedata(int term,String tempAbsPath) {
		// Builds the same path as cache_template_data; a path outside the download directory
		// returns "" without reading.
		String fileDir = tempAbsPath + ".temp";
		String fileName = fileDir + File.separator + term + "_cache.data";
		if (!isInsideDownloadDir(fileName)) {
			return "";
		}
		return FileUtil.ReadContentFromFile(fileName);
	}

	private boolean isInsideDownloadDir(String path) {
		// Compares canonical paths, which resolve ".." and symbolic links. Requiring the separator
		// after the base means "/x/Download2/a" is rejected for base "/x/Download", and so is the
		// base directory itself; an IOException counts as outside.
		try {
			String base = new File(getDownloadDir()).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/********************Operation fuction of system START*****************/
	private void _ipc_on_do_system_action(JSONObject obj) {
		try {
			// Both action and reason are required. "restartapp" and "gc" are accepted but do
			// nothing, and unknown actions are ignored.
			JSONObject data = obj.getJSONObject("data");
			String action = data.getString("action");
			String reason = data.getString("reason");
			Log.d(TAG, "system action="+action+",reason="+reason);

			if (action.equals("restartapp")) {
				//不处理
			} else if (action.equals("gc")) {
				//不处理
			} else if (action.equals("refresh_monitor")) {
				_do_system_action_refresh_monitor(reason);
			} else if (action.equals("enable_monitor")) {
				_do_system_action_enable_monitor(reason);
			} else if (action.equals("disable_monitor")) {
				_do_system_action_disable_monitor(reason);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void _send_app_refresh_monitor() {
		// The three shortcut events only inform the page, with the key name as reason; the page
		// decides whether to send a monitor action back.
		Bundle bd = new Bundle();
		bd.putString("evt", "app_refresh_monitor");
		Bundle di = new Bundle();
		di.putString("reason", "alt+7");
		bd.putBundle("data", di);
		sendToJavascript(bd);
	}

	private void _send_app_enable_monitor() {
		Bundle bd = new Bundle();
		bd.putString("evt", "app_enable_monitor");
		Bundle di = new Bundle();
		di.putString("reason", "alt+8");
		bd.putBundle("data", di);
		sendToJavascript(bd);
	}

	private void _send_app_disable_monitor() {
		Bundle bd = new Bundle();
		bd.putString("evt", "app_disable_monitor");
		Bundle di = new Bundle();
		di.putString("reason", "alt+9");
		bd.putBundle("data", di);
		sendToJavascript(bd);
	}

	private void _do_system_action_refresh_monitor(String reason) {
		// Each monitor action logs the reason and then calls RKTVBridge with the current activity.
		log4android.info("refresh_monitor,reason="+reason);
		RKTVBridge.refreshMonitor2(_activity());
	}

	private void _do_system_action_enable_monitor(String reason) {
		log4android.info("enable_monitor,reason="+reason);
		RKTVBridge.enableMonitor2(_activity());
	}

	private void _do_system_action_disable_monitor(String reason) {
		log4android.info("disable_monitor,reason="+reason);
		RKTVBridge.disableMonitor2(_activity());
	}

	/**
	 * 获取cpu使用率
	 */
	private long _idle1;
	/**
	 * Busy and idle jiffies from the previous sample; get_device_status and get_systeminfo share
	 * them, so each call measures since whichever of the two ran last.
	 */
	private long _cpu1;
	private boolean _initcpu;

	/**
	 * Reads the aggregate "cpu" line of /proc/stat. It is split on single spaces, and the double
	 * space after "cpu" leaves index 1 empty, so index 2 is user, 3 nice, 4 system, 5 idle, 6
	 * iowait, 7 irq and 8 softirq. Busy counts everything but idle, so busy +30 and idle +70 give
	 * 30/100 = 0.3; the first call only stores the sample and returns 0.
	 */
	public  float getCpuUsed() {
		try {
			RandomAccessFile rs = new RandomAccessFile("/proc/stat","r");
			String readLine = rs.readLine();
			rs.close();
			String[] cpuInfos = readLine.split(" ");
			long idle2 = Long.parseLong(cpuInfos[5]);
			long cpu2 = Long.parseLong(cpuInfos[2])
					+ Long.parseLong(cpuInfos[3]) + Long.parseLong(cpuInfos[4])
					+ Long.parseLong(cpuInfos[6]) + Long.parseLong(cpuInfos[7])
					+ Long.parseLong(cpuInfos[8]);
			if (!_initcpu) {
				_idle1 = idle2;
				_cpu1 = cpu2;
				_initcpu = true;
				return 0f;
			}

			float ratio = (float) (cpu2 - _cpu1) / ((cpu2 - _cpu1) + (idle2 - _idle1));
			_idle1 = idle2;
			_cpu1 = cpu2;
			return ratio;
		} catch(FileNotFoundException ef){
			Log.d(TAG, "/proc/stat 不存在或者没有权限");
		} catch(IOException e) {
			e.printStackTrace();
		}
	    return 0f;
    }

	/**
	 * The first line of /proc/meminfo looks like "MemTotal:  3858398 kB"; fields[1] is in kB and
	 * is multiplied by 1024 to get bytes. A read failure returns 0.
	 */
	public static long getTotalMemory() {
		String memInfoPath = "/proc/meminfo";
		String firstLine;
		String[] fields;
		long memTotalKb = 0;
		try {
			FileReader fileReader = new FileReader(memInfoPath);
			BufferedReader bufferedReader = new BufferedReader(
					fileReader, 8192);
			firstLine = bufferedReader.readLine();// meminfo
			fields = firstLine.split("\\s+");
			memTotalKb = Integer.parseInt(fields[1]);
			bufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return memTotalKb * 1024;
	}

	/**
	 * availMem from ActivityManager is already in bytes, matching getTotalMemory.
	 */
	public long getAvailMemory() {

		ActivityManager am = (ActivityManager) _appContext().getSystemService(
				Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);

		return mi.availMem;
	}

	/**
	 * Takes the first line of /proc/cpuinfo and returns the text after the first colon and its
	 * spaces, so "model name : X" gives "X"; a line without a colon, or any read error, yields
	 * "--".
	 */
	private static String getCpuName() {
		try {
			FileReader fr = new FileReader("/proc/cpuinfo");
			BufferedReader br = new BufferedReader(fr);
			String text = br.readLine();
			br.close();
			String[] array = text.split(":\\s+", 2);
			if (array.length > 1) {
				return array[1];
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "--";
	}

	/**
	 * Picks the lookup by API level: below 23 uses WifiManager, exactly 23 reads sysfs, and 24 or
	 * later walks NetworkInterface. The first two can return null.
	 */
	private static String getMac(Context ctx){
		String mac = "";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			mac = getMacDefault(ctx);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT< Build.VERSION_CODES.N) {
			mac = getMacAddress();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			mac = getMacFromHardware();
		}
		return mac;
	}

	/**
	 * A null context gives "", while a missing WifiInfo gives null; any address found is
	 * uppercased.
	 */
	public static String getMacDefault(Context context) {
		String mac = "";
		if (context == null) {
			return mac;
		}

		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = null;
		try {
			info = wifi.getConnectionInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (info == null) {
			return null;
		}
		mac = info.getMacAddress();
		if (!TextUtils.isEmpty(mac)) {
			mac = mac.toUpperCase(Locale.ENGLISH);
		}
		return mac;
	}

	/**
	 * Runs cat on the wlan0 sysfs address file and keeps the first line, trimmed; with no output
	 * or an IOException the result is null.
	 */
	public static String getMacAddress() {
		String str = "";
		String macSerial = null;
		try {
			Process pp = Runtime.getRuntime().exec( "cat /sys/class/net/wlan0/address");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			for (; null != str;) {
				str = input.readLine();
				if (str != null) {
					macSerial = str.trim(); // 去空格
					break;
				}
			}
			input.close();
			pp.destroy();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return macSerial;
	}

	/**
	 * Tries wlan0 first and eth0 second, returning "" when neither has an address.
	 */
	public static String getMacFromHardware() {
		String value = getMacFromHardwareByName("wlan0");
		if(!value.isEmpty())
			return value;
		return getMacFromHardwareByName("eth0");
	}
	/**
	 * The interface name is lowercased before the comparison, so callers must pass lowercase
	 * names. Each byte becomes two uppercase hex digits followed by a colon, and the final colon
	 * is removed, giving "AA:BB:CC:DD:EE:FF". A matching interface with no hardware address
	 * returns "" at once.
	 */
	public static String getMacFromHardwareByName(String name){
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (!nif.getName().toLowerCase().equals(name)) {
					continue;
				}
				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}

				StringBuilder mac = new StringBuilder();
				for (byte b : macBytes) {
					mac.append(String.format("%02X:", b));
				}

				if (mac.length() > 0) {
					mac.deleteCharAt(mac.length() - 1);
				}
				return mac.toString();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	//save offline cache
	private boolean _func_ipc_save_offline_config(String strData) {
		// An empty string counts as success without writing, so the previously saved config stays
		// in place.
		String dataDir = getDataDir();
		if (strData.equals("")) {
			return true;
		} else {
			String fileName = dataDir + File.separator + offline_config_filename;
			boolean b = FileUtil.writeContentToFile(fileName,strData);
			return b;
		}
	}

	private String _func_ipc_load_offline_config() {
		// Reads config.data through getDataDir, which also resolves the directory if needed.
		String fileName = getDataDir() + File.separator + offline_config_filename;
		return FileUtil.ReadContentFromFile(fileName);
	}

	/**
	 * File names inside the data directory for the offline config, page settings and init
	 * settings.
	 */
	private final String offline_config_filename = "config.data";
	private final String page_filename = "page.json";
	private final String init_filename = "init.json";

	private boolean _func_ipc_save_page_data(String strData) {
		// Savers go through getDataDir, while the loaders below use the dataDir field, which is
		// only filled once getDataDir has run (initLog does this at startup).
		String fileName = getDataDir() + File.separator + page_filename;
		boolean b = FileUtil.writeContentToFile(fileName,strData);
		return b;
	}

	private String _func_ipc_load_page_data() {
		String fileName = dataDir + File.separator + page_filename;
		return FileUtil.ReadContentFromFile(fileName);
	}

	private boolean _func_ipc_save_init_data(String strData) {
		String fileName = getDataDir() + File.separator + init_filename;
		boolean b = FileUtil.writeContentToFile(fileName,strData);
		return b;
	}

	private String _func_ipc_load_init_data() {
		String fileName = dataDir + File.separator + init_filename;
		return FileUtil.ReadContentFromFile(fileName);
	}

	private void _ipc_read_pagesettings(JSONObject obj) {
		// Sends the raw page.json text to the page as set_pagesettings.
		try {
			String strData = _func_ipc_load_page_data();

			Bundle bd = new Bundle();
			bd.putString("evt", "set_pagesettings");
			bd.putString("data",strData);
			sendToJavascript(bd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void _ipc_save_pagesettings(JSONObject obj) {
		try {
			// "data" is stored as a raw string; the boolean result of the write is not reported
			// back.
			String strData = obj.getString("data");
			_func_ipc_save_page_data(strData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void _ipc_save_initsettings(JSONObject obj) {
		try {
			// Stored as init.json and returned to the page inside the next _set_device.
			String strData = obj.getString("data");
			_func_ipc_save_init_data(strData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void _ipc_set_page_attribute(JSONObject obj) {
		// Both flags default to false when absent, so a message without them re-enables hash
		// checking and marks the file server off. Hashing changes at once; the file server changes
		// only on the next get_rendererConfig.
		try {
			JSONObject data = obj.getJSONObject("data");
			verifyHashDisabled = data.optBoolean("verifyHashDisabled", false);
			if(downloadMgr != null){
				downloadMgr.switchVerifyHashEnabled(!verifyHashDisabled);
			}
			fileServerEnabled = data.optBoolean("fileServerEnabled", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/********************Operation fuction of system END*****************/

	//*************************_ipc_ END******************************
	private PackageInfo _getPackageInfo() {
		// Returns null when the package lookup fails; callers then treat the version code as 0.
		Activity ctx = _activity();
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(_app().getPackageName(),0);
			return pi;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Plain String.equals, so the hex letter case of the expected hash must match FileUtil's
	 * output; when no hash has been received the check fails.
	 */
	private boolean verifyAPK(String path) {
		String val = FileUtil.fileToSHA("SHA-512",path);
		if (val.equals(upgradeApksha512)) {
			return true;
		} else {
			return false;
		}
	}

	/****************APK INSTALL FUNCTION START******************/
	private void installAPK(String path) {
		// When the helper app is installed, installation is handed to it with the action, the APK
		// path and this package name as extras; otherwise the system installer is started
		// directly.
		boolean isFound = AppUtil.checkAppInstalled2(_activity(),"com.cylenor.helper");
		if(!isFound) {
			runInstallAPKNormal(path);
			return;
		}
		Bundle bd = new Bundle();
		bd.putString("action", "install_apk");
		bd.putString("apkPath", path);
		bd.putString("pkgName", _app().getPackageName());
		AppUtil.launchApp(_activity(), "com.cylenor.helper","com.cylenor.helper.MainActivity",bd);
	}

	private void runInstallAPKNormal(String path) {
		File file = new File(path);
		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		Uri apkUri = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			apkUri = FileProvider.getUriForFile(_activity(),_app().getPackageName() + ".fileprovider",file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Log.d(TAG, "auto update >= 7");
		} else {
			apkUri = Uri.fromFile(file);
			Log.d(TAG, "auto update < 7");
		}
		intent.setDataAndType( apkUri, "application/vnd.android.package-archive");
		_activity().startActivity(intent);
	}
	/****************APK INSTALL FUNCTION END******************/

	//*************************callWeb START******************************
	private void callMessageInfo(String type, Bundle data) {
		// Wraps a typed payload as {evt:"_messageInfo", data:{type, data}}.
		try {
			Bundle bd = new Bundle();
			bd.putString("evt", "_messageInfo");
			Bundle di = new Bundle();
			di.putString("type", type);
			di.putBundle("data",data);

			bd.putBundle("data", di);
			sendToJavascript(bd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void callDownloadFileFinInfo(String fuid, String subDir, String fileName, String url,long total) {
		// Reports a finished download with isFile true and the byte size under "size".
		try {
			Bundle bd = new Bundle();
			bd.putString("evt", "download_file_fin");
			Bundle di = new Bundle();
			di.putString("fuid", fuid);
			di.putString("subDir", subDir);
			di.putString("fileName", fileName);
			di.putString("url", url);
			di.putBoolean("isFile", true);
			di.putLong("size",total);

			bd.putBundle("data", di);
			sendToJavascript(bd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void callDownloadFileErrInfo(String fuid, String subDir, String fileName, String url,long total,int err_code,String err_msg) {
		// Same identifying fields as the success event, plus the manager's error code and message;
		// no size is sent.
		try {
			Bundle bd = new Bundle();
			bd.putString("evt", "download_file_err");
			Bundle di = new Bundle();
			di.putString("fuid", fuid);
			di.putString("subDir", subDir);
			di.putString("fileName", fileName);
			di.putString("url", url);

			di.putInt("errCode",err_code);
			di.putString("errMsg",err_msg);

			bd.putBundle("data", di);
			sendToJavascript(bd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void callUpgradeInfo(Bundle data){
		// Wraps the tipCode bundle in a set_upgrade_info event.
		try {
			Bundle bd = new Bundle();
			bd.putString("evt", "set_upgrade_info");
			bd.putBundle("data",data);
			sendToJavascript(bd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//多模板的触发
	private void callTempLoadFinInfo(TemplateMgr.TemplateInfo tInfo){
		// On failure only a log line is written, so the page gets no reply for a failed plain
		// load_template.
		try {
			int code = tInfo.getCode();
			Bundle pi = tInfo.getTempData();
			if(code == 0 && pi != null){//加载资源成功
				Bundle bd = new Bundle();
				bd.putString("evt","set_template");
				bd.putBundle("data",pi);
				sendToJavascript(bd);
			}else{
				Log.e(TAG,"load temp err:" + tInfo.getMsg());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//远程触发(上层传递）
	private  void  callTempLoadFinInfoByResult(TemplateMgr.TemplateInfo tInfo){
		// Always answers the callback: code 0 sends data, any other code sends msg instead. If
		// code is 0 but the data is null, the reply has code 0 and no data key.
		try {
			int code = tInfo.getCode();
			String msg = tInfo.getMsg();
			Bundle pi = tInfo.getTempData();
			if(code != 0 || pi == null){
				Log.e(TAG,"load temp err:" + msg);
			}
			Bundle bd = new Bundle();
			bd.putInt("code",code);
			if(code == 0){//加载资源成功
				bd.putBundle("data",pi);
			}else{
				bd.putString("msg",msg);
			}
			_ipc_send_for_result_cb(tInfo.getCbid(),"load_template",bd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void sendToJavascript(Bundle bd) {
		// sendBroadcastSync delivers to every receiver registered in this process for
		// "android.ipcRenderer" before returning, so replies reach them in the order they are
		// sent.
		Intent intent = new Intent("android.ipcRenderer");
		intent.putExtras(bd);
		LocalBroadcastManager.getInstance(_activity()).sendBroadcastSync(intent);
	}

	private void sendToJavascript(String evt) {
		// Shortcut for events that carry no data.
		Bundle bd = new Bundle();
		bd.putString("evt",evt);
		sendToJavascript(bd);
	}
	//*************************callWeb END******************************

	private class UIRunnable implements Runnable {
		/**
		 * Holds one event and its message for a single run on the UI thread; the message is null
		 * only for "uninit".
		 */
		String evt = "";
		JSONObject message = null;

		public UIRunnable(String evt,JSONObject message) {
			this.evt = evt;
			this.message = message;
		}

		/**
		 * t selects the layer: 2 logo, 1 web, anything else video. run() creates all three layers
		 * first, so the layer is non-null, but getVM can return null and callers check for it.
		 */
		private CustomViewFrame get_vpf(int t,String deviceId) {
			CustomLayerFrame customLayerFrame = (t == 2)?vpfLogo_layer:((t==1)?vpfWeb_layer:vpf_layer);
			CustomViewFrame vpf = customLayerFrame.getVM(deviceId);
			return vpf;
		}

		private ArrayList<CustomViewFrame> get_vpf_all(int t) {
			// Same layer choice as get_vpf but returns every frame, used by the volume and anchor
			// settings.
			CustomLayerFrame customLayerFrame = (t == 2)?vpfLogo_layer:((t==1)?vpfWeb_layer:vpf_layer);
			ArrayList<CustomViewFrame> list = customLayerFrame.getAllVM();
			return list;
		}

		@Override
		public void run() {
			// Teardown skips _init_vpf_layer so the layers are not created just to be released.
			if ("uninit".equals(evt)) {
				_unInit_vpf_layer();
				return;
			}

			// Creates any missing layer before an event is handled, so the first in_app event
			// builds all three.
			_init_vpf_layer();

			if ("play_setting_in_app".equals(evt)) {
				run_play_setting_in_app();
			} else if ("prepare_or_play_video_in_app".equals(evt)) {
				run_prepare_or_play_video_in_app();
			} else if ("prepare_or_play_web_in_app".equals(evt)) {
				run_prepare_or_play_web_in_app();
			} else if ("play_video_in_app".equals(evt)) {
				run_play_video_in_app();
			} else if ("play_parameter_in_app".equals(evt)) {
				run_play_parameter_in_app();
			} else if ("play_action_in_app".equals(evt)) {
				run_play_action_in_app();
			} else if ("release_video_in_app".equals(evt)) {
				run_release_video_in_app();
			}
		}

		private void run_play_action_in_app() {
			// black_screen and clear each go to the video, web and logo frames of the same device;
			// frames missing from a layer are skipped.
			try {
				JSONObject data = message.getJSONObject("data");
				String deviceId = data.getString("device_id");
				String action = data.getString("action");

				if("black_screen".equals(action)) {
					boolean b = data.optBoolean("value", false);//为true代表关屏状态
					{
						CustomViewFrame vpf = this.get_vpf(0, deviceId);
						if (vpf != null) {
							vpf.blackScreen(b);
						}
					}
					{
						CustomViewFrame vpfWeb = this.get_vpf(1, deviceId);
						if (vpfWeb != null) {
							vpfWeb.blackScreen(b);
						}
					}
					{
						CustomViewFrame vpfLogo = this.get_vpf(2, deviceId);
						if (vpfLogo != null) {
							vpfLogo.blackScreen(b);
						}
					}
				} else if ("clear".equals(action)) {
					{
						CustomViewFrame vpf = this.get_vpf(0, deviceId);
						if (vpf != null) {
							vpf.clear();
						}
					}

					{
						CustomViewFrame vpfWeb = this.get_vpf(1, deviceId);
						if (vpfWeb != null) {
							vpfWeb.clear();
						}
					}

					{
						CustomViewFrame vpfLogo = this.get_vpf(2, deviceId);
						if (vpfLogo != null) {
							vpfLogo.clear();
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void run_play_setting_in_app() {
			// One settings object goes to all three layers; an exception in the first stops the
			// others from getting it.
			try {
				JSONObject settings = message.getJSONObject("data");
				vpf_layer.setPlaySetting(settings);
				vpfWeb_layer.setPlaySetting(settings);
				vpfLogo_layer.setPlaySetting(settings);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void run_prepare_or_play_video_in_app() {
			// is_logo chooses the logo layer over the video layer; play_index, scheduleTime,
			// endTime and items are required, and auto_play defaults to false.
			try {
				JSONObject data = message.getJSONObject("data");
				String deviceId = data.getString("device_id");
				boolean isLogo = data.optBoolean("is_logo",false);
				int endPlayIdx = data.getInt("play_index");
				long scheduleTime = data.getLong("scheduleTime");
				long endTime = data.getLong("endTime");
				boolean autoPlay = data.optBoolean("auto_play",false);

				JSONArray items = data.getJSONArray("items");

				CustomViewFrame vpf = this.get_vpf(isLogo?2:0,deviceId);
				if (vpf != null) {
					vpf.prepareOrPlay(endPlayIdx,scheduleTime,endTime,autoPlay,items);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void run_prepare_or_play_web_in_app() {
			// Web content always uses layer 1 for the device, with the same required fields as
			// video.
			try {
				JSONObject data = message.getJSONObject("data");
				String deviceId = data.getString("device_id");
				int endPlayIdx = data.getInt("play_index");
				long scheduleTime = data.getLong("scheduleTime");
				long endTime = data.getLong("endTime");
				boolean autoPlay = data.optBoolean("auto_play",false);

				JSONArray items = data.getJSONArray("items");

				CustomViewFrame vpfWeb = this.get_vpf(1,deviceId);
				if (vpfWeb != null) {
					vpfWeb.prepareOrPlay(endPlayIdx,scheduleTime,endTime,autoPlay,items);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void run_play_video_in_app() {
			// The index is played on both the video-or-logo frame and the web frame of the device.
			try {
				JSONObject data = message.getJSONObject("data");
				String deviceId = data.getString("device_id");
				boolean isLogo = data.optBoolean("is_logo",false);
				int endPlayIdx = data.getInt("play_index");

				CustomViewFrame vpf = this.get_vpf(isLogo?2:0, deviceId);
				if (vpf != null) {
					vpf.play(endPlayIdx);
				}

				CustomViewFrame vpfWeb = this.get_vpf(1, deviceId);
				if (vpfWeb != null) {
					vpfWeb.play(endPlayIdx);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void run_play_parameter_in_app() {
			// brightness and grayscale act on the whole activity. volume reaches every video and
			// logo frame when device_id is empty, or only that device's frames otherwise; web
			// frames never get volume. anchor affects video frames only.
			try {
				JSONObject data = message.getJSONObject("data");
				String key = data.getString("key");
                if ("brightness".equals(key)) {//亮度
					int value = data.getInt("value");
					AppUtil.updateBrightness(_activity(), value);
				} else if ("grayscale".equals(key)) {//灰度
					int value = data.getInt("value");
					AppUtil.updateGrayscale(_activity(), value);
				} else if ("volume".equals(key)) {//音量
					int value = data.getInt("value");
					String deviceId = data.optString("device_id","");
                    if (deviceId == null || deviceId.isEmpty()) {
                        ArrayList<CustomViewFrame> vfl = this.get_vpf_all(0);
                        ArrayList<CustomViewFrame> vfl_logo = this.get_vpf_all(2);
                        for (int i = 0; i < vfl.size(); i++) {
                            vfl.get(i).updateVideoVolume(value);
                        }

						for (int i = 0; i < vfl_logo.size(); i++) {
							vfl_logo.get(i).updateVideoVolume(value);
						}
                    } else {
						CustomViewFrame vpf = this.get_vpf(0, deviceId);
						if (vpf != null) {
							vpf.updateVideoVolume(value);
						}

						CustomViewFrame vpfLogo = this.get_vpf(2, deviceId);
						if (vpfLogo != null) {
							vpfLogo.updateVideoVolume(value);
						}
					}
				} else if ("anchor".equals(key)) {
                    boolean value = data.optBoolean("value",false);
                    ArrayList<CustomViewFrame> vfl = this.get_vpf_all(0);
                    for (int i = 0; i < vfl.size(); i++) {
                        vfl.get(i).toggleAnchor(value);
                    }
                }
			} catch (Exception e) {
                e.printStackTrace();
			}
		}

		private void run_release_video_in_app() {
			// Releases the index on the video-or-logo frame and on the web frame, mirroring
			// play_video_in_app.
			try {
				JSONObject data = message.getJSONObject("data");
				String deviceId = data.getString("device_id");
				boolean isLogo = data.optBoolean("is_logo",false);
				int endPlayIdx = data.getInt("play_index");

				CustomViewFrame vpf = this.get_vpf(isLogo?2:0, deviceId);
				if (vpf != null) {
					vpf.release(endPlayIdx);
				}

				CustomViewFrame vpfWeb = this.get_vpf(1, deviceId);
				if (vpfWeb != null) {
					vpfWeb.release(endPlayIdx);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//******************应用暂停，恢复状态******************
	boolean appMinimized = false;
	/**
	 * The window bound data is not read; the handler only rebroadcasts the current minimized
	 * state.
	 */
	private void _ipc_on_report_window_bound(JSONObject obj) {
		_notify_app_status_changed();
	}

	/**
	 * Sends {evt:"app_status_changed", data:{minimized}}, where the flag comes from the
	 * app_onPause and app_onResume shortcuts.
	 */
	private void _notify_app_status_changed() {
		try {
			Bundle pb = new Bundle();
			pb.putString("evt","app_status_changed");
			Bundle pbData = new Bundle();
			pbData.putBoolean("minimized",this.appMinimized);
			pb.putBundle("data",pbData);
			sendToJavascript(pb);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	//******************应用暂停，恢复状态******************

}
