/*
 * Downloads one file at a time and relays DownloadHttpTool events to a
 * DownloadMgr.OnDownloadListener. postTask is ignored while a download is running. Otherwise it
 * calls FileUtil.delSubsInFolder(downloadDir, "apk") and hands the tool to an AsyncTask.
 * DownloadHttpTool reports through mHandler with what 0 for start, 1 for progress, 2 for success
 * and 3 for error. Codes 2 and 3 clear running so that the next postTask can proceed.
 */
package com.bg.ipcrenderer2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;

public class UpgradeMgr {
	private static String TAG = "upgradeMgr";

	private Context context;
	private String downloadDir;
	private DownloadMgr.OnDownloadListener onDownloadListener;

	public UpgradeMgr(Context context, String downloadDir) {
		this.context = context;
		this.downloadDir = downloadDir;
	}

	/**
	 * Set by postTask and cleared only when mHandler gets code 2 or 3. If neither arrives, every
	 * later postTask is ignored.
	 */
	private boolean running = false;
	public void setOnDownloadListener(DownloadMgr.OnDownloadListener onDownloadListener) {
		this.onDownloadListener = onDownloadListener;
	}

	public void postTask(String fuid, String url) {
		if(running) {
			return;
		}
		running = true;
		FileUtil.delSubsInFolder(downloadDir, "apk");
		// The file is saved under downloadDir and named by fuid.
		String localPath = downloadDir + File.separator + fuid;
		DownloadInfo downloadInfo = new DownloadInfo(fuid, localPath, url);

		startTask(downloadInfo);
	}

	private void startTask(DownloadInfo downloadInfo) {
		DownloadHttpTool dtask = new DownloadHttpTool(context, mHandler, downloadInfo, false, "");
		dtask.setNeedProgress(true);
		DownloadAsyncTask dtaskAt = new DownloadAsyncTask();
		dtaskAt.execute(dtask);
	}

	private void endTask(String fuid) {
		running = false;
	}

	/**
	 * prepare runs off the UI thread in doInBackground; start runs afterwards in onPostExecute on
	 * the UI thread.
	 */
	private class DownloadAsyncTask extends AsyncTask<DownloadHttpTool, Void, Void> {
		DownloadHttpTool downloadHttpTool;
		@Override
		protected Void doInBackground(DownloadHttpTool... tasks) {
			downloadHttpTool = tasks[0];
			downloadHttpTool.prepare();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			downloadHttpTool.start();
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int type = msg.what;
			Bundle params = msg.getData();
			String fuid = params.getString("fuid");
			String subDir = params.getString("subDir");
			String localPath = params.getString("fileName");
			String url = params.getString("url");
			long totalSize = params.getLong("totalSize");
			if(type == 0) { //start downloading
				if(onDownloadListener != null) {
					onDownloadListener.downloadStart(fuid, subDir, localPath, url, totalSize);
				}
			} else if(type == 1) { //downloading
				long doneSize = params.getLong("doneSize");
				if(onDownloadListener != null) {
					onDownloadListener.downloadProgress(fuid, subDir, localPath, url, totalSize, doneSize);
				}
			} else if(type == 2) { //ok
				endTask(localPath);
				if(onDownloadListener != null) {
					onDownloadListener.downloadOk(fuid, subDir, localPath, url, totalSize);
				}
			} else if(type == 3) { //error
				endTask(localPath);
				if(onDownloadListener != null) {
					int code = 1;
					String msp = "";
					onDownloadListener.downloadErr(fuid, subDir, localPath, url, totalSize, code, msp);
				}
			}
		}
	};
}
