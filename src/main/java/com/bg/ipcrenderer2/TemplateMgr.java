/*
 * Loads a template archive into a Bundle on an AsyncTask and reports the start and end of each
 * load to an OnLoadListener through mHandler. postTask records the script id in mTasks, so a
 * second request for the same id is dropped until the end message is handled and endTask removes
 * it. The worker unzips absPath into a sibling ".temp" directory, but only when that directory
 * does not exist yet. It then looks for index.html or config.json at the top of that directory,
 * and falls back to its first subdirectory. The result, or an error code and message, travels back
 * inside the same TemplateInfo that loadEnd receives.
 */
package com.bg.ipcrenderer2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

public class TemplateMgr {
	private static String TAG = "templateMgr";


	public interface OnLoadListener {
		public void loadStart(TemplateInfo tempInfo);
		public void loadEnd(TemplateInfo tempInfo);
	}

	private Context context;
	private String downloadDir;
	private OnLoadListener onLoadListener;
	/**
	 * Script ids with a load in flight. HashSet is not synchronized, and it is read in postTask
	 * and cleared in endTask from mHandler, so both are expected on the handler's thread.
	 */
	private HashSet<String> mTasks = new HashSet<>();

	public TemplateMgr(Context context, String downloadDir) {
		this.context = context;
		this.downloadDir = downloadDir;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	/**
	 * A duplicate script_id returns at once without any callback; its content_id, absPath,
	 * useCache and cbid are discarded.
	 */
	public void postTask(String script_id, int content_id, String absPath, boolean useCache, String cbid) {
		if(mTasks.contains(script_id)) {
			return;
		}
		mTasks.add(script_id);
		TemplateInfo tempInfo = new TemplateInfo(script_id, content_id, absPath, useCache);
		tempInfo.setCbid(cbid);
		startTask(tempInfo);
	}

	private void startTask(TemplateInfo tempInfo) {
		LoadAsyncTask loadAsyncTask = new LoadAsyncTask();
		loadAsyncTask.execute(tempInfo);
	}

	private void endTask(TemplateInfo tempInfo) {
		mTasks.remove(tempInfo.getScriptId());
	}

	/**
	 * Carries the request fields in and the outcome out. Code 0 with tempData set means success; a
	 * nonzero code with msg and null tempData means failure.
	 */
	public class TemplateInfo {
		String _cbid;
		public String getCbid() {
			return _cbid;
		}

		String script_id;
		public String getScriptId() {
			return script_id;
		}

		int content_id;
		public int getContentId() {
			return content_id;
		}

		String absPath;
		public String getAbsPath() {
			return absPath;
		}

		boolean useCache;
		public boolean getUseCache() {
			return useCache;
		}

		int code;
		public int getCode() {
			return code;
		}
		String msg;
		public String getMsg() {
			return msg;
		}
		Bundle tempData;
		public Bundle getTempData() {
			return tempData;
		}

		public TemplateInfo(String script_id, int content_id, String absPath, boolean useCache) {
			this.script_id = script_id;
			this.content_id = content_id;
			this.absPath = absPath;
			this.useCache = useCache;

			_cbid = "";
			code = 0;
			msg = "";
			tempData = null;
		}

		public void setCbid(String cbid) {
			_cbid = cbid;
		}

		/**
		 * Clears tempData so that a failure never carries a bundle from an earlier step.
		 */
		public void setError(int code, String msg) {
			this.code = code;
			this.msg = msg;
			tempData = null;
		}


		/**
		 * Resets code to 0, so success always reports code 0.
		 */
		public void setTempData(Bundle tempData) {
			this.code = 0;
			this.tempData = tempData;
		}
	}

	/**
	 * Runs the whole load in doInBackground. onPostExecute adds nothing, because results reach the
	 * listener through mHandler messages instead.
	 */
	private class LoadAsyncTask extends AsyncTask<TemplateInfo, Void, Void> {
		TemplateInfo tempInfo;
		@Override
		protected Void doInBackground(TemplateInfo... tempInfos) {
			tempInfo = tempInfos[0];
			// Unzipping and reading run here, off the main thread; mHandler takes the reports to it.
			_postStart(tempInfo);
			_doLoadTemplate(tempInfo);
			_postEnd(tempInfo);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so it dispatches on the Looper of the thread
	 * that creates TemplateMgr. what 0 calls loadStart. what 2 removes the id from mTasks before
	 * calling loadEnd, so loadEnd may post the same script id again.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int type = msg.what;
			TemplateInfo tempInfo = (TemplateInfo)msg.obj;
			if(type == 0) { //start loading
				if(onLoadListener != null) {
					onLoadListener.loadStart(tempInfo);
				}
			} else if(type == 2) { //end
				endTask(tempInfo);
				if(onLoadListener != null) {
					onLoadListener.loadEnd(tempInfo);
				}
			}
		}
	};

	/**
	 * Returns false only when loadDir has neither index.html nor config.json, which tells the
	 * caller to look elsewhere. Every other path returns true with either tempData or an error set
	 * on tempInfo. index.html takes precedence over config.json.
	 */
	private boolean _try_load_template_from_dir(TemplateInfo tempInfo, String absPath, String desDir, String loadDir) {
		String script_id = tempInfo.getScriptId();
		int content_id = tempInfo.getContentId();

		String htmlPath = loadDir + File.separator + "index.html";
		boolean existHtml = FileUtil.existPath(htmlPath);
		if(existHtml) {
			try {
				Bundle tempData = new Bundle();
				tempData.putString("temp_type", "html");
				tempData.putString("script_id", script_id);
				tempData.putInt("content_id", content_id);
				// "//" is prepended to the absolute path, e.g. "/d/t.zip.temp/index.html" becomes
				// "///d/t.zip.temp/index.html".
				tempData.putString("html_path", "//" + htmlPath);
				tempInfo.setTempData(tempData);
			} catch(Exception e) {
				e.printStackTrace();
				tempInfo.setError(1, "set html bundle err");
			}
			return true;
		}
		//config.json
		String confPath = loadDir + File.separator + "config.json";
		boolean existConf = FileUtil.existPath(confPath);
		if(!existConf) {
			return false;
		}
		//config.json content
		String confContent = FileUtil.ReadContentFromFile(confPath);
		if(confContent == "") {
			tempInfo.setError(1, "no config content");
			return true;
		}
		//loadver
		String loadver = "";
		String jsName = "";
		try {
			JSONObject jConf = new JSONObject(confContent);
			// "name" is required: getString throws when it is absent, which ends as "parse json
			// err". "loadver" is optional and defaults to "".
			jsName = jConf.getString("name");
			loadver = jConf.optString("loadver", "");
		} catch(Exception e) {
			e.printStackTrace();
			tempInfo.setError(1, "parse json err");
			return true;
		}
		//js
		String jsPath = loadDir + File.separator + jsName + ".js";
		String jsDataBase64 = "";
		// For loadver "v2" the script is not read here, so jsDataBase64 stays "" and only jsPath
		// is passed on. Otherwise the whole file is read and encoded with NO_WRAP, which adds no
		// line breaks.
		if(!loadver.equals("v2")) {
			byte[] jsDataBuf = FileUtil.ReadBytesFromFile(jsPath);
			if (jsDataBuf == null) {
				tempInfo.setError(1, "read buf null");
				return true;
			}
			jsDataBase64 = Base64.encodeToString(jsDataBuf, Base64.NO_WRAP);
		}
		try {
			Bundle tempData = new Bundle();
			tempData.putString("script_id", script_id);
			tempData.putInt("content_id", content_id);
			tempData.putString("conf", confContent);
			tempData.putString("tempDir", "//" + loadDir);
			// Derived from the archive path rather than loadDir, e.g. absPath "/d/t.zip" gives
			// "///d/t.zip.assets".
			tempData.putString("assetsDir", "//" + absPath + ".assets");
			tempData.putString("jsDataBase64", jsDataBase64);
			tempData.putString("jsPath", "//" + jsPath);
			tempData.putString("loadver", loadver);
			tempInfo.setTempData(tempData);
		} catch(Exception e) {
			e.printStackTrace();
			tempInfo.setError(1, "set temp bundle err");
		}
		return true;
	}
	private void _doLoadTemplate(TemplateInfo tempInfo) {
		String absPath = tempInfo.getAbsPath();
		// Example: "/d/t.zip" extracts to "/d/t.zip.temp". Because extraction runs only when this
		// directory is missing, a changed archive at the same path reuses the old extraction.
		String desDir = absPath + ".temp";
		File zipFile = new File(absPath);
		File dirFile = new File(desDir);
		if(!dirFile.exists()) {
			if(!zipFile.exists()) {
				tempInfo.setError(1, "file not exists");
				return;
			}
			try {
				FileUtil.UnZipFolder(absPath, desDir);
			} catch(Exception e) {
				e.printStackTrace();
				tempInfo.setError(1, "UnZipFolder err");
				return;
			}
		}
		// Tries the extraction root first; archives that wrap everything in one folder fall
		// through to the subdirectory step.
		boolean existConf = _try_load_template_from_dir(tempInfo, absPath, desDir, desDir);
		if(existConf) {
			return;
		}

		ArrayList<String> children = FileUtil.getAllDirs(desDir);
		if(children == null || children.size() <= 0) {
			tempInfo.setError(1, "no sub dir");
			return;
		}
		// Takes the first directory that FileUtil.getAllDirs returns. If that directory also lacks
		// both files, tempInfo keeps code 0 with null tempData.
		String subdir = children.get(0);
		_try_load_template_from_dir(tempInfo, absPath, desDir, desDir + File.separator + subdir);
	}
	/**
	 * what 0 is handled as start and what 2 as end; no other code is sent.
	 */
	private void _postStart(TemplateInfo tempInfo) {
		Message msg = Message.obtain();
		msg.what = 0;
		msg.obj = tempInfo;
		mHandler.sendMessage(msg);
	}
	private void _postEnd(TemplateInfo tempInfo) {
		Message msg = Message.obtain();
		msg.what = 2;
		msg.obj = tempInfo;
		mHandler.sendMessage(msg);
	}
}
