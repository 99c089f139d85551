/*
 * Queues file uploads by local path and runs at most two at once. postTask ignores a path that is
 * already waiting or running, adds the rest to the end of the waiting list and calls
 * pickAndStartTask. Each started task prepares its UploadHttpTool on a background thread and then
 * starts it on the main thread. Status comes back as messages to mHandler, which turns them into
 * listener calls. An OK or an error message ends the task, frees its path and pulls the next
 * waiting task.
 */
package com.bg.ipcrenderer2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadMgr {
    private static Logger log4android = Logger.getLogger(UploadMgr.class);//使用 log4j 进行log处理

    private static final String TAG = "UploadMgr";

    // 总任务池。用于去重
    private HashSet<String> mTasks = new HashSet<String>();

    // 等待队列
    private List<UploadInfo> mWaitingList = new ArrayList<UploadInfo>();
    // 正在处理的任务map<path,tasks>
    private HashMap<String, UploadInfo> mIngMap = new HashMap<String, UploadInfo>();

    private Context context;
    private OnUploadListener onUploadListener;
    /**
     * Counts every accepted postTask call and is never decreased, so it includes finished tasks
     * and a path posted again after it ended.
     */
    private int tasktotalCount;

    /**
     * Message type 0 is start, 1 progress, 2 OK and 3 error. filePath and totalSize are read from
     * the data bundle, and missing keys read as null and 0.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int type = msg.what;
            Bundle b = msg.getData();
            String filePath;
            long totalSize;

            filePath = b.getString("filePath");
            totalSize = b.getLong("totalSize");

            switch (type) {
                // <1> start
                case 0:
                    if (null != onUploadListener) {
                        onUploadListener.uploadStart(filePath, totalSize);
                    }
                    break;

                // <2> progress
                case 1:
                    long doneSize = b.getLong("doneSize");
                    if (null != onUploadListener) {
                        onUploadListener.uploadProgress(filePath, totalSize, doneSize);
                    }
                    break;

                // <3> OK
                case 2:
                    // endTask runs before the listener, so the next waiting task may already have
                    // started when uploadOk is called.
                    endTask(filePath, true, "");
                    if (null != onUploadListener) {
                        onUploadListener.uploadOk(filePath, totalSize);
                    }
                    break;

                // <4> err
                case 3:
                    String errMsg = b.getString("errMsg");
                    // errMsg is only written to the log; the listener receives just the path and
                    // the size.
                    endTask(filePath, false, errMsg);
                    if (null != onUploadListener) {
                        onUploadListener.uploadErr(filePath, totalSize);
                    }
                    break;

                default:
                    break;
            }
        }
    };


    public UploadMgr(Context context) {
        this.context = context;
        this.tasktotalCount = 0;
    }

    public void setOnUploadListener(OnUploadListener onUploadListener) {
        this.onUploadListener = onUploadListener;
    }

    //============================== 添加任务
    public void postTask(String filePath, String url, JSONObject header, boolean bDel) {
        // The path alone is the key for duplicates, so posting the same path with another URL
        // while it waits or runs is ignored with a warning.
        if (mTasks.contains(filePath)) {
            Log.w(TAG, filePath+":is in task...");
            return;
        }

        UploadInfo info = new UploadInfo(filePath, url);
        info.setDelWhenSuccess(bDel);

        // A JSONException stops reading the remaining keys, but the task is still queued with the
        // headers read so far.
        try {
            Iterator<?> keys = header.keys();
            while ( keys.hasNext() ) {
                String key = keys.next().toString();
                String value = header.getString(key);
                info.addHeader(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(TAG, filePath+"parse header json failed");
        }

        // 添加到任务池
        tasktotalCount += 1;
        mTasks.add(info.getPath());
        // 添加到 等待队列
        mWaitingList.add(info);
        // 启动任务
        pickAndStartTask();
    }

    public int getTaskInfo_total() {
        return tasktotalCount;
    }

    public int getTaskInfo_wait() {
        return mWaitingList.size();
    }

    public int getTaskInfo_ing() {
        return mIngMap.size();
    }

    //============================== 任务调度
    private void pickAndStartTask() {
        // Allows two concurrent uploads. For example, posting A, B and C starts A and B, and C
        // waits until one of them ends.
        if (mIngMap.size() >= 2)
            return;

        int cnt = mWaitingList.size();
        if (cnt <= 0)
            return;

        // 移除并取得第一个
        UploadInfo task = mWaitingList.get(0);
        // Taking index 0 keeps the waiting list first-in, first-out.
        mWaitingList.remove(0);
        // 启动任务
        startTask(task);
    }

    private void endTask(String path, boolean sucess, String errMsg) {
        if (sucess) {
            log4android.info("successful upload " + path);
        }
        else {
            log4android.error("failed upload " + path + " err: " + errMsg);
        }

        // 从任务池中删除
        mTasks.remove(path);
        // Removing the path from both collections lets the same file be posted again later and
        // frees a running slot before the next pick.
        mIngMap.remove(path);

        // 选择下一个任务
        pickAndStartTask();
    }

    private void startTask(UploadInfo info) {
        //添加到正在处理任务列表
        mIngMap.put(info.getPath(), info);

        // mHandler is handed to the tool so that its start, progress and result messages reach
        // handleMessage.
        UploadHttpTool tool = new UploadHttpTool(context, mHandler, info);
        UploadAsyncTask task = new UploadAsyncTask();
        task.execute(tool);
    }

    //======================  上传文件
    private class UploadAsyncTask extends AsyncTask<UploadHttpTool, Void, Void> {
        UploadHttpTool uploadHttpTool;

        @Override
        protected Void doInBackground(UploadHttpTool... params) {
            // doInBackground runs on a worker thread, so prepare() runs off the main thread.
            // onPostExecute then runs on the main thread, where start() is called with the same
            // tool.
            uploadHttpTool = params[0];
            //准备内容
            uploadHttpTool.prepare();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // 开始上传
            uploadHttpTool.start();
        }
    }

    /**
     * postLogTask - 根据提供的参数启多个log上传任务
     * @param playFiles 如果是null，则不会产生任务
     * @param deviceFiles 如果是null，则不会产生任务
     */
    public void postLogTask(String[] deviceFiles, String[] playFiles, String url, JSONObject header){

        // With base url U, device logs go to U/api/v2/log/device and play logs go to
        // U/api/v2/log/play. Every log task asks for the file to be deleted after success.
        String deviceurl = url +"/api/v2/log/device";
        String playurl = url + "/api/v2/log/play";

        // 添加新任务
        if(deviceFiles != null) {
            for (String p : deviceFiles) {
                postTask(p, deviceurl, header, true);
                // This line is logged even when postTask skipped the path as a duplicate.
                log4android.info("upload device: " + p);
            }
        }

        if(playFiles != null) {
            for (String p : playFiles) {
                postTask(p, playurl, header, true);
                log4android.info("upload play: " + p);
            }
        }
    }


    //============================== 上传状态监听接口
    public interface OnUploadListener {
        /**
         * Called from handleMessage. uploadErr carries no error text.
         */
        void uploadStart(String filePath, long totalSize);
        void uploadProgress(String filePath, long totalSize, long doneSize);
        void uploadOk(String filePath, long totalSize);
        void uploadErr(String filePath, long totalSize);
    }
}
