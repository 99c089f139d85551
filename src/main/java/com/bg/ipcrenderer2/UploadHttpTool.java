/*
 * Uploads one local file as a multipart/form-data POST and reports progress through a Handler with
 * Messages whose Bundle carries filePath and totalSize. Callers run prepare, which sets totalSize
 * to the file length (0 if the file is missing). They then run start, which posts what 0 and
 * spawns UploadThread. That thread streams the file in chunked mode and reads the response. It
 * counts the upload as a success only for HTTP 200 with a JSON code of 0, and may then delete the
 * file. completeSize, totalSize, success and errMsg are written on the upload thread and copied
 * into each message.
 */
package com.bg.ipcrenderer2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadHttpTool {
	private static final String TAG = UploadHttpTool.class.getSimpleName();
	private Context mContext;
	private Handler mHandler;
	private UploadInfo uploadInfo;
	private long completeSize;
	private long totalSize;
	private boolean success;
	/**
	 * When false, what 1 progress messages are skipped; start, success and error messages are
	 * still sent.
	 */
	private boolean needProgress = false;
	private String errMsg = "";

	public void setNeedProgress(boolean needProgress) {
		this.needProgress = needProgress;
	}

	public UploadHttpTool(Context context, Handler handler, UploadInfo fi) {
		mContext = context;
		mHandler = handler;
		uploadInfo = fi;
		totalSize = 0;
		completeSize = 0;
		success = false;
		errMsg = "";
	}

	private long _doGetFileSize() {
		Log.i(TAG, "_doGetFileSize::"+uploadInfo.getPath());
		long ret = 0;
		File file = new File(uploadInfo.getPath());
		if(file.exists()&&file.isFile()) {
			ret = file.length();
		}
		Log.i(TAG, "file Bytes::"+ret);
		return ret;
	}

	public void prepare() {
		Log.i(TAG, "prepare");
		totalSize = _doGetFileSize();
		Log.i(TAG, "prepare: totalSize:"+totalSize);
	}

	public void start() {
		Log.i(TAG, "start");
		Log.i(TAG, "start UploadThread");
		//开始
		_postStart();
		new UploadThread().start();
	}

	/**
	 * One upload per thread; the boundary and field name here must match between the Content-Type
	 * header and the body parts.
	 */
	private class UploadThread extends Thread {
		private static final int MAX_BUFFER_SIZE = 16384;
		private static final String LINE_END = "\r\n";
		private static final String LINE_START = "--";
		private static final String BOUNDARY = "+++++";
		private static final String FILE_KEY = "file";

		private void safeClose(Closeable closeable) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (IOException ex) {
				}
			}
		}

		/**
		 * A status other than 200 fails with errMsg "httpcode:<n>". Otherwise "code" overrides
		 * "err_code" and "msg" overrides "err_message"; with neither code key the code stays -1
		 * and the upload fails. Example: {"err_code":0,"msg":"ok"} succeeds with errMsg "ok". A
		 * body that does not parse fails with at most its first 256 characters in errMsg.
		 */
		private void parseResponse(UploadInfo uploadInfo, int respCode, String responseString) {
			if (respCode != HttpURLConnection.HTTP_OK) {
				success = false;
				errMsg = "httpcode:" + respCode;
				return;
			}
			try {
				JSONObject jo = new JSONObject(responseString);
				int code = -1;
				if (jo.has("err_code")) {
					code = jo.getInt("err_code");
				}
				code = jo.has("code") ? jo.getInt("code") : code;
				String msg = "未知";
				if (jo.has("err_message")) {
					msg = jo.getString("err_message");
				}
				msg = jo.has("msg") ? jo.getString("msg") : msg;
				success = (code == 0);
				errMsg = msg;
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
				errMsg = "json err:" + responseString.substring(0, Math.min(256, responseString.length()));
			}
		}

		private void doUploadFile() {
			errMsg = "未完成";
			HttpURLConnection httpUrlConnection = null;
			String u = uploadInfo.getUrl();
			Map<String, String> headers = uploadInfo.getHeaders();
			String path = uploadInfo.getPath();
			File uploadFile = new File(path);
			if(!uploadFile.exists()||!uploadFile.isFile()) {
				success = false;
				errMsg = "文件不存在";
				Log.w(TAG, errMsg);
				return;
			}
			try {
				URL url = new URL(u);
				httpUrlConnection = (HttpURLConnection) url.openConnection();
				httpUrlConnection.setDoInput(true);
				httpUrlConnection.setDoOutput(true);
				httpUrlConnection.setUseCaches(false);
				httpUrlConnection.setRequestMethod("POST");
				httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+BOUNDARY);
				if (headers != null) {
					for (String headerKey : headers.keySet()) {
						httpUrlConnection.setRequestProperty(headerKey, headers.get(headerKey));
					}
				}

				// The part header is the boundary line, then Content-Disposition naming field
				// "file" and the file's own name, then Content-Type and a blank line. afterBuf
				// closes the body with the terminating boundary.
				byte[] beforeBuf = ("--" + BOUNDARY + "\r\n" +
						"Content-Disposition: form-data; name=\"" + FILE_KEY + "\"" +
						"; filename=\""+ uploadFile.getName() + "\"" + "\r\n" +
						"Content-Type: text/plain"+"\r\n"+"\r\n"
				).getBytes("UTF-8");
				byte[] afterBuf = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
				int bufLength = beforeBuf.length + afterBuf.length;

				// Replaces the prepare value with the file length plus both wrapper lengths, so it
				// matches the byte count completeSize reaches. Example: a 1000-byte file with 120
				// wrapper bytes gives 1120.
				if (uploadFile.length() >= 0) {
					totalSize = (int)uploadFile.length();
					totalSize += bufLength;
				}

				Log.d(TAG, "Content Length: " + totalSize);
				// When using the chunked streaming mode, set an arbitrary chunk size.
				httpUrlConnection.setChunkedStreamingMode(MAX_BUFFER_SIZE);
				httpUrlConnection.setRequestProperty("Transfer-Encoding", "chunked");

				OutputStream os = null;
				InputStream fis = null;
				InputStream resumingInputStream = null;
				int responseCode = 0;
				String responseString = null;
				try {
					os = httpUrlConnection.getOutputStream();
					fis = new FileInputStream(uploadFile);
					os.write(beforeBuf);
					completeSize += beforeBuf.length;
					// Reads at most 16384 bytes per pass. Each chunk adds to completeSize and
					// posts progress; the loop ends when read returns 0 or -1.
					int bytesAvailable = Math.min(fis.available(), MAX_BUFFER_SIZE);
					byte[] buffer = new byte[bytesAvailable];
					int bytesRead = fis.read(buffer, 0, bytesAvailable);
					while (bytesRead > 0) {
						completeSize += bytesRead;
						os.write(buffer, 0, bytesRead);
						_postUploading();
						bytesAvailable = Math.min(fis.available(), MAX_BUFFER_SIZE);
						bytesRead = fis.read(buffer, 0, bytesAvailable);
					}
					os.write(afterBuf);
					completeSize += afterBuf.length;
					os.flush();
					safeClose(fis);
					safeClose(os);
					responseCode = httpUrlConnection.getResponseCode();
					Log.d(TAG, "response code: " + responseCode);
		            Log.d(TAG, "response headers: " + httpUrlConnection.getHeaderFields());

					try {
						resumingInputStream = httpUrlConnection.getInputStream();
						// Starts the buffer at Content-Length or 1024, whichever is larger; an
						// unknown length of -1 gives 1024. Progress posts here repeat an unchanged
						// completeSize.
						ByteArrayOutputStream baos = new ByteArrayOutputStream(
								Math.max(1024, httpUrlConnection.getContentLength()));

						byte[] bytesChunk = new byte[1024];
						while ((bytesRead = resumingInputStream.read(bytesChunk)) > 0) {
							baos.write(bytesChunk, 0, bytesRead);
							_postUploading();
						}
						responseString = baos.toString("UTF-8");
						Log.d(TAG, "responseString: " + responseString);
					} finally {
						safeClose(resumingInputStream);
					}
					parseResponse(uploadInfo, responseCode, responseString);
				} finally {
					// Clean up everything (no-op if successful).
					safeClose(resumingInputStream);
					safeClose(fis);
					safeClose(os);
				}
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
				errMsg = "异常";
				Log.e(TAG, "Exception:"+errMsg);
			} finally {
				if (httpUrlConnection != null) {
					httpUrlConnection.disconnect();
				}
			}
		}

		private void doOnce() {
			doUploadFile();
		}

		/**
		 * Makes a single attempt. On success the file is deleted, when getDelWhenSuccess asks for
		 * it, before what 2 is posted; otherwise what 3 is posted.
		 */
		public void run() {
			doOnce();
			if(success) {
				Log.d(TAG, "上传成功");
				if(uploadInfo.getDelWhenSuccess()) {
					FileUtil.delFileOrFolder(uploadInfo.getPath());
				}
				_postCompleteOk();
			} else {
				Log.w(TAG, "上传错误:" + errMsg);
				_postCompleteErr();
			}
		}
	}

	private void _postStart() {
		Message msg = Message.obtain();
		msg.what = 0;
		Bundle params = new Bundle();
		params.putString("filePath", uploadInfo.getPath());
		params.putLong("totalSize", totalSize);
		msg.setData(params);
		mHandler.sendMessage(msg);
	}

	/**
	 * doneSize counts bytes written so far, including the multipart wrappers, against totalSize.
	 */
	private void _postUploading() {
		if(!needProgress) {
			return;
		}
		Message msg = Message.obtain();
		msg.what = 1;
		Bundle params = new Bundle();
		params.putString("filePath", uploadInfo.getPath());
		params.putLong("totalSize", totalSize);
		params.putLong("doneSize", completeSize);
		msg.setData(params);
		mHandler.sendMessage(msg);
	}

	private void _postCompleteOk() {
		Message msg = Message.obtain();
		msg.what = 2;
		Bundle params = new Bundle();
		params.putString("filePath", uploadInfo.getPath());
		params.putLong("totalSize", totalSize);
		msg.setData(params);
		mHandler.sendMessage(msg);
	}

	/**
	 * Only this message carries errMsg, so a listener can tell the failure cause apart.
	 */
	private void _postCompleteErr() {
		Message msg = Message.obtain();
		msg.what = 3;
		Bundle params = new Bundle();
		params.putString("filePath", uploadInfo.getPath());
		params.putLong("totalSize", totalSize);
		params.putString("errMsg", errMsg);
		msg.setData(params);
		mHandler.sendMessage(msg);
	}
}
