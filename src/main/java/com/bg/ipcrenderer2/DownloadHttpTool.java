/*
 * Downloads one file over HTTP into downloadInfo's path, resuming after the bytes already on disk,
 * optionally checks its hash, then renames it to the real path. Each stage is reported to the
 * Handler as a message: what 0 on start, 1 on progress, 2 on success, 3 on error. Callers run
 * prepare first to set receivedSize, totalSize, completed and errCode, then start. start either
 * reports at once or launches DownloadThread, which shares these fields with the outer object. The
 * thread makes up to three attempts, deleting the partial file between failures, and stops early
 * when downloadInfo's delete flag is set.
 */
package com.bg.ipcrenderer2;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

public class DownloadHttpTool {

	private Context mContext;
	private Handler mHandler;
	private DownloadInfo downloadInfo;                  //下载信息对象
	private boolean verifyHashEnabled;  //校验开关
	private String hashType;            //校验类型
	/**
	 * Bytes already in the local file when an attempt begins; this is the seek offset and the
	 * Range start. It drops to 0 when the server ignores Range or an attempt fails.
	 */
	private long receivedSize;
	/**
	 * Expected full length; -1 means unknown until the response reports it, and 0 or below after
	 * prepare is treated as an error.
	 */
	private long totalSize;
	/**
	 * Only bytes written in the current attempt, so receivedSize + completeSize equals the file
	 * length.
	 */
	private long completeSize;          //已完成递增量，用于支持断点续传
	private boolean completed;
	/**
	 * -1 unfinished, 0 success, 1 failure or interruption, 2 hash mismatch; start and run branch
	 * on it.
	 */
	private int errCode;
	private String errMsg;

	private static final String TAG = DownloadHttpTool.class.getSimpleName();
	private final Logger log4android = Logger.getLogger(DownloadHttpTool.class) ;

	public DownloadHttpTool(Context context,Handler handler,
			DownloadInfo info,
			boolean verifyHashEnabled, String hashType) {
		super();
		this.mContext = context;
		this.mHandler = handler;
		this.downloadInfo = info;
		this.verifyHashEnabled = verifyHashEnabled;
		this.hashType = hashType;
		this.receivedSize = 0;
		this.totalSize = 0;
		this.completeSize = 0;
		this.completed = false;
		this.errCode = -1;
		this.errMsg = "";
	}

	/**
	 * Off by default, which suppresses the what-1 progress messages; set it before start.
	 */
	private boolean needProgress = false;
	public void setNeedProgress(boolean isNeedProgress){
		this.needProgress = isNeedProgress;
	}

	/**
	 * 获取已接收数据大小
	 */
	private long _doGetFileSize() {
		String downloadFilePath = downloadInfo.getPath();
		Log.i(TAG, "_doGetFileSize::" + downloadFilePath);

		// 获取本地文件的大小
		long fileLength = 0;
		File file = new File(downloadFilePath);
		// A missing path or a directory yields 0, so the download starts from the first byte.
		if (file.exists() && file.isFile()) {
			fileLength = file.length();
		}
		Log.i(TAG, "file receivedBytes::" + fileLength);

		return fileLength;
	}

	/**
	 * run sets errCnt to the attempt index 0, 1 or 2, so the domain swap applies only on the third
	 * attempt.
	 */
	private String _buildDownloadUrl(DownloadInfo info){
		String url = info.getUrl();
		//前面下载失败，修改url中的domain
		if(info.getErrCnt()>1){
			String oldDomain = "https://bucket.vendor.example";
			String newDomain = "https://mirror.vendor.example";
			url = url.replaceFirst(oldDomain,newDomain)  ;
		}
		return url;
	}
	/**
	 * 获取待读取数据总长度
	 */
	private long _doGetUrlSize() {
		String downloadFilePath = downloadInfo.getPath();
		Log.i(TAG, "_doGetUrlSize::" + downloadFilePath);

		long remoteFileLength = 0;
		try {
			String downloadUrl = _buildDownloadUrl( downloadInfo );
log4android.info("getSize use downloadUrl..." + downloadUrl  );


			URL url = new URL(downloadUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");

			// getContentLengthLong exists from API 24 and avoids int overflow above 2 GB; both
			// calls return -1 when no length header is present.
			remoteFileLength = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					? conn.getContentLengthLong() : conn.getContentLength();
			if(remoteFileLength<=0 && downloadInfo.getMSize()>0){
				remoteFileLength = downloadInfo.getMSize();
			}

			Log.i(TAG, "file totalBytes::" + remoteFileLength);

			conn.disconnect();

		} catch (Exception e) {
			// Any failure, including a connect timeout, leaves 0, which prepare reports as error 1
			// without downloading.
			e.printStackTrace();
		}

		return remoteFileLength;
	}

	/**
	 * 解析文件，检查数据校验等
	 */
	public void prepare() {
		Log.i(TAG, "prepare");
		// A size of -1 restarts from offset 0 whatever is on disk. totalSize -1 tells
		// DownloadThread to take the length from the response.
		if (downloadInfo.getMSize() == -1) {
			/**
			 * 预设大小为-1时从头下载，总长度在下载时获取
			 */
			receivedSize = 0;
			totalSize = -1;
			Log.i(TAG, "prepare: no size");
			errCode  = -1;
			errMsg = "";
			completed = false;
		}else{
			receivedSize = _doGetFileSize();
			/**
			 * 如果预设size大于0，则直接使用预设size，否则从url获取
			 */
			if (downloadInfo.getMSize() > 0) {
				totalSize = downloadInfo.getMSize();
			} else {
				totalSize = _doGetUrlSize();
			}
			Log.i(TAG, "prepare: receivedBytes:" + receivedSize + ",totalBytes" + totalSize);

			// For example, a size of 0 whose URL lookup fails gives totalSize 0; start then posts
			// error 1 without opening a connection.
			if ( totalSize <= 0 ) {
				/**
				 * 获取长度失败，数据无效！不需要下载
				 */
				errCode  = 1;
				errMsg = "获取长度失败";
				completed = true;
			}
			else if (totalSize > 0 && totalSize == receivedSize) {
				/**
				 * 已下载完成数据大小和文件大小一致，不需要下载
				 */
				errCode  = 0;
				errMsg = "";
				completed = true;
			}else{
				errCode  = -1;
				errMsg = "";
				completed = false;
			}
		}
	}

	/**
	 * 开始下载或者直接反馈结果
	 */
	public void start() {
		Log.i(TAG, "start");
		// In the completed branch no thread is created; only errCode 0 goes through the rename.
		if (completed) {
			if (errCode == 0) {
				_renameAndPostComplete();
			} else {
				_postCompleteErr();
			}
		}else{

			Log.i(TAG, "start DownloadThread");
			_postStart();

			// Network work runs off the calling thread. start returns at once and every later
			// result arrives as a Handler message.
			DownloadThread downloadThread = new DownloadThread();
			downloadThread.start();
		}
	}

	/**
	 * 开始下载回馈函数
	 */
	private void _postStart() {
		Message msg = Message.obtain();
		// totalSize may still be -1 here when the size is unknown.
		msg.what = 0 ;
		Bundle data = new Bundle();
		data.putString("fuid", downloadInfo.getFuid());
		data.putString("subDir", downloadInfo.getSubDir());
		data.putString("fileName", downloadInfo.getName());
		data.putString("url", downloadInfo.getUrl());
		data.putLong("totalSize", totalSize);
		msg.setData(data);

		log4android.info(downloadInfo.getUrl() + ":begin download");
		mHandler.sendMessage(msg);
	}

	/**
	 * 数据接收回馈函数
	 */
	private void _postDownloading() {
		if(!needProgress)return;

		Message msg = Message.obtain();
		msg.what = 1 ;
		Bundle data = new Bundle();
		data.putString("fuid", downloadInfo.getFuid());
		data.putString("subDir", downloadInfo.getSubDir());
		data.putString("fileName", downloadInfo.getName());
		data.putString("url", downloadInfo.getUrl());
		data.putLong("totalSize", totalSize);
		// doneSize counts the whole file, including the resumed prefix, e.g. 400 bytes on disk
		// plus 100 written now gives 500.
		data.putLong("doneSize", receivedSize + completeSize);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	/**
	 * 下载成功回馈函数
	 */
	private void _postCompleteOk() {
		Message msg = Message.obtain();
		msg.what = 2 ;
		Bundle data = new Bundle();
		data.putString("fuid", downloadInfo.getFuid());
		data.putString("subDir", downloadInfo.getSubDir());
		data.putString("fileName", downloadInfo.getName());
		data.putString("url", downloadInfo.getUrl());
		data.putLong("totalSize", totalSize);
		msg.setData(data);
		log4android.info(downloadInfo.getUrl() + ":download ok");
		mHandler.sendMessage(msg);
	}

	/**
	 * 下载异常回馈函数
	 */
	private void _postCompleteErr() {
		Message msg = Message.obtain();
		msg.what = 3 ;
		Bundle data = new Bundle();
		data.putString("fuid", downloadInfo.getFuid());
		data.putString("subDir", downloadInfo.getSubDir());
		data.putString("fileName", downloadInfo.getName());
		data.putString("url", downloadInfo.getUrl());
		data.putLong("totalSize", totalSize);
		data.putInt("errCode", errCode);
		data.putString("errMsg", errMsg);
		msg.setData(data);
		log4android.error(downloadInfo.getUrl() + ":download err:" + errMsg);
		mHandler.sendMessage(msg);
	}

	/**
	 * 重命名文件并反馈结果
	 */
	private void _renameAndPostComplete(){
		String newFilePath = downloadInfo.getRealPath();
		// An empty realPath leaves the file at its path and still reports success. A failed rename
		// turns the outcome into error 1.
		if( !newFilePath.isEmpty() )
		{
			File file = new File( downloadInfo.getPath() );
			File toFile = new File(newFilePath);
			if (!file.renameTo(toFile))
			{
				errCode  = 1;
				errMsg = "RENAME错误";
			}
		}

		if(errCode == 0){
			_postCompleteOk();
		}else{
			_postCompleteErr();
		}
	}

	/**
	 * 断点下载线程，含有校验功能
	 */
	private class DownloadThread extends Thread {
		private void doTryVerifyHash(){
			// Skipped when disabled, or when the expected hash is null, empty or "#". Afterwards
			// errCode is unchanged on a match, 1 when no digest could be computed, and 2 on a
			// mismatch.
			if (!verifyHashEnabled) return;
			String fileDigestSrc = downloadInfo.getHash();
			if (fileDigestSrc == null || fileDigestSrc.equals("") || fileDigestSrc.equals("#") )
				return;

			//比对文件
			String localPath = downloadInfo.getPath();
			String fileDigestDst = FileUtil.fileToSHA(hashType, localPath);

			if(fileDigestDst == null){
				log4android.error( localPath + ":_calc hash err: null" );
				errCode  = 1;
				errMsg = "hash is nil";
				return;
			}

			if( !fileDigestDst.equals(fileDigestSrc) ){
				log4android.error( localPath + ":_calc hash err: not equal[" + fileDigestDst + "-" + fileDigestSrc + "]" );
				errCode  = 2;
				errMsg = "hash not equal:"+fileDigestDst+"-"+fileDigestSrc ;
				return;
			}
		}

		private void doDownloadFile() {
			InputStream is = null;
			RandomAccessFile saveFile = null;
			HttpURLConnection conn = null;

			try {
				String downloadFilePath = downloadInfo.getPath();

				// Publishes the resume offset before any network activity.
				downloadInfo.setReceivedBytes(receivedSize);

				// Mode "rwd" writes content synchronously and does not truncate, so seeking to
				// receivedSize continues after the existing bytes.
				saveFile = new RandomAccessFile(downloadFilePath, "rwd");
				saveFile.seek(receivedSize);

				String downloadUrl = _buildDownloadUrl( downloadInfo );
log4android.info("download use downloadUrl..."+ downloadUrl );
				URL url = new URL(downloadUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(10000);
				conn.setRequestMethod("GET");

				// The Range header must be set before getResponseCode, which sends the request. A
				// server that honours it answers 206 with only the remaining bytes.
				conn.setRequestProperty("Range", "bytes=" + receivedSize+ "-");
				// A server that ignores Range sends the whole file, which is then written from byte 0.
				if (receivedSize > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					receivedSize = 0;
					saveFile.seek(0);
				}
				if (totalSize == -1) {

					long remoteFileLength = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
							? conn.getContentLengthLong() : conn.getContentLength();
					// The ranged response reports only the remaining bytes, so the prefix already
					// on disk is added back. Without a Content-Length the size stays unknown (-1).
					if (remoteFileLength != -1)
						totalSize = receivedSize + remoteFileLength;
				}

				is = conn.getInputStream();
				// A read may return fewer bytes than the 64 KiB buffer holds, so only len bytes
				// are written each time.
				final int bufSize = 64 * 1024;
				byte[] buf = new byte[bufSize];

				while (true) {
					int len = is.read(buf);

					// If the body ends early while totalSize is known, errCode stays -1 from
					// doOnce, and run treats the attempt as failed.
					if (len == -1) {
						//下载结束; with the size unknown, the end of the body is the end of the file
						if (totalSize == -1) {
							errCode  = 0;
							errMsg = "完成";
						}
						break;
					}

					//写入文件
					saveFile.write(buf, 0, len);
					//累加整个文件完成进度
					completeSize += len;
					downloadInfo.setReceivedBytes(receivedSize + completeSize);
					// Progress is posted before the completion check, so the final what-1 message
					// shows doneSize equal to totalSize.
					_postDownloading();

					//检查下载完成性
					if (totalSize != -1 && receivedSize + completeSize >= totalSize) {
						//下载完成
						errCode  = 0;
						// Reached once the file length reaches totalSize, e.g. 400 resumed bytes
						// plus 600 written out of 1000.
						errMsg = "完成";
						break;
					}

					//检查是否需要中断
					if(downloadInfo.getDel()){
						// The flag is checked after each chunk, so an interruption takes effect
						// within one buffer.
						errCode  = 1;
						errMsg = "中断";
						break;
					}

				}
			} catch (Exception e) {
				// Connect (5 s) and read (10 s) timeouts land here as well and mark the attempt
				// failed.
				errCode  = 1;
				errMsg = "异常";
				e.printStackTrace();
				log4android.error(  downloadInfo.getUrl() + ":download Exception:"+e.getMessage() );
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (saveFile != null) {
					try {
						saveFile.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (conn != null) {
					conn.disconnect();
				}
			}

		}

		private void doOnce() {
			// Reset for each attempt so an earlier result cannot carry over; -1 remains when the
			// stream ends short.
			errCode  = -1;
			errMsg = "未完成";

			doDownloadFile();

			if (errCode != 0) return;
			// The hash is checked only after the download has reported success.
			doTryVerifyHash();
		}

		@Override
		public void run() {
			// Three attempts with i from 0 to 2; errCnt receives i so _buildDownloadUrl can change
			// the domain on the last one.
			for (int i = 0; i < 3; i++) {
				downloadInfo.setErrCnt(i);
				doOnce();
				if (errCode == 0) {
					break;
				} else {
					//下载/校验失败，删除文件，重新下载
					FileUtil.delFileOrFolder(downloadInfo.getPath());
					receivedSize = 0;
					completeSize = 0;

					if(downloadInfo.getDel()){
						//如果是用户中断的，就不用再下载了
						Log.i(TAG, "User interrupt break:" + downloadInfo.getFuid() );
						break;
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// After a user interruption errCode is 1, so the caller receives a what-3 message.
			if (errCode == 0) {
				_renameAndPostComplete();
			}else{
				_postCompleteErr();
			}
		}
	}
}
