/*
 * Queues file downloads keyed by fuid, runs at most three at once, and remembers which ones
 * failed. postTask checks that the target stays under downloadDir, builds a DownloadInfo that
 * writes to a ".matter" temporary path, and calls pickAndStartTask. pickAndStartTask moves the
 * oldest waiting entry into the in-progress map and runs a DownloadHttpTool through an AsyncTask:
 * prepare in the background, then start on the main thread. The tool reports back through mHandler
 * with codes 0 to 3. Completion and failure go through endTask, which frees the slot and pulls the
 * next waiting task, so the queue drains one finished download at a time.
 */
package com.bg.ipcrenderer2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadMgr {
    /**
     * Suffix added to a file while it is still downloading; getAllAndUndone strips it to find
     * unfinished downloads.
     */
    private static final String s_matterTmp=".matter";
    private static final String TAG = "DownloadMgr";
    private final Logger log4android = Logger.getLogger(DownloadMgr.class);
    public interface OnDownloadListener {
         void downloadOk(String fuid, String subDir, String fileName, String url, long fileSize);
         void downloadStart(String fuid,String subDir, String fileName, String url, long fileSize);
         void downloadProgress(String fuid,String subDir, String fileName, String url, long fileSize,long rcvBytes );
         void downloadErr(String fuid,String subDir, String fileName, String url, long fileSize,int errCode, String errMsg);
    }
    private OnDownloadListener onDownloadListener;

    private boolean verifyHashEnabled =true;
    private String hashType ="";

    private String downloadDir;
    private Context context;

    /**
     * Insertion order matters: getHeadItem takes the first entry, so waiting tasks start oldest
     * first.
     */
    private LinkedHashMap<String, DownloadInfo> mWaitingMap = new LinkedHashMap<String, DownloadInfo>();
    private HashMap<String, DownloadInfo> mIngMap = new HashMap<>();
    /**
     * Only filled by endTask for failures of tasks that were not deleted; postTask for the same
     * fuid removes the entry again.
     */
    private HashMap<String, DownloadInfo> mFailedMap = new HashMap<>();

    /**
     * Grows by one per accepted postTask and is never decreased. taskleftCount is set only by
     * getAllAndUndone, and fixedCount grows each time a task restarts from scratch.
     */
    private int tasktotalCount;
    private int taskleftCount;
    private int fixedCount;

    public DownloadMgr(Context context, String downloadDir, boolean verifyHashEnabled, String hashType ) {
        this.context = context;
        this.downloadDir = downloadDir;
        this.verifyHashEnabled = verifyHashEnabled;
        this.hashType=hashType;
        tasktotalCount=0;
        taskleftCount =0;
        fixedCount=0;

    }

    public void clearStandbyAndFailed() {
        mWaitingMap.clear();
        mFailedMap.clear();
        log4android.info("clearStandbyAndFailed once...");
    }
    public void switchVerifyHashEnabled(boolean b) {
        verifyHashEnabled = b;
    }

    public void setOnDownloadListener(OnDownloadListener onDownloadListener) {
        this.onDownloadListener = onDownloadListener;
    }

    /**
     * Resolves the same path postTask would use, for example subDir "a" and fileName "b.txt" give
     * downloadDir/a/b.txt. Returns null if the path leaves downloadDir, does not exist, or is a
     * directory.
     */
    public Bundle statFile(String subDir,String fileName) {
        String absPath;
        if(subDir!=null && !subDir.isEmpty()){
            String tmpSubDir = downloadDir + File.separator + subDir;
            absPath = tmpSubDir + File.separator + fileName;
        }else{
            absPath = downloadDir + File.separator + fileName;
        }

        if(!isInsideDownloadDir(absPath)){
            return null;
        }

        File f = new File(absPath);
        if(f.exists() && f.isFile()){

            Bundle stat = new Bundle();

            stat.putString("fileName",fileName);
            stat.putBoolean("isFile",true);
            stat.putLong("size",f.length());
            return stat;
        }else{
            return null;
        }
    }

    // 输入下载信息
    public void postTask(String fuid,String subDir,String fileName, String url, String status, String hash, String m_title,long m_size) {
        // A fuid already running or waiting is ignored, so a repeated post cannot start a second
        // download of the same file.
        if(mIngMap.containsKey(fuid)){
            return;
        }
        if(mWaitingMap.containsKey(fuid)){
            return;
        }
        mFailedMap.remove(fuid);
        String tmpSubDir = "";
        String realPath ;
        if(subDir!=null && !subDir.isEmpty()){
            tmpSubDir = downloadDir + File.separator + subDir;
            realPath = tmpSubDir + File.separator + fileName;
        }else{
            realPath = downloadDir + File.separator + fileName;
        }

        // Rejected tasks are not counted and not queued; only a log line records them.
        if(!isInsideDownloadDir(realPath)){
            log4android.warn("postTask rejected path outside download dir: " + fuid);
            return;
        }

        // Directories are created only when a subDir was given, and mkdirs also creates missing
        // parents.
        if(!tmpSubDir.isEmpty()){
            File dirFile = new File(tmpSubDir);
            dirFile.mkdirs();//create  nosigle dir,ok;
        }

        // The download is written to realPath + ".matter". realPath is kept so the final file can
        // be removed before a restart.
        String path = realPath+s_matterTmp;

        DownloadInfo downloadInfo = new DownloadInfo(fileName,path,url);
        downloadInfo.setStatus(status);
        downloadInfo.setHash(hash);
        downloadInfo.setMTitle(m_title);
        downloadInfo.setMSize(m_size);
        downloadInfo.setFuid(fuid);
        downloadInfo.setSubDir(subDir);
        downloadInfo.setAbsSubDir(tmpSubDir);
        downloadInfo.setRealPath(realPath);
        // The task is counted and queued before pickAndStartTask, which starts it right away only
        // if fewer than three are running.
        tasktotalCount++;
        mWaitingMap.put(fuid, downloadInfo);
        pickAndStartTask();
    }

    public String getTaskInfo_dir() {
        return downloadDir;
    }

    public int getTaskInfo_total() {
        return tasktotalCount;
    }

    public int getTaskInfo_wait() {
        return mWaitingMap.size();
    }

    public int getTaskInfo_ing() {
        return mIngMap.size();
    }

    public int getTaskInfo_left() {
        return taskleftCount;
    }

    public int getTaskInfo_fixed(){ return fixedCount;}

    public  boolean getTaskInfo_verifyHashEnabled(){
        return verifyHashEnabled;
    }

    public ArrayList<Bundle> getTaskInfo_waitList() {
        ArrayList<Bundle> rst = new ArrayList<>();
        for(Map.Entry <String, DownloadInfo> entry: mWaitingMap.entrySet()){
            DownloadInfo v = entry.getValue();
            Bundle b = new Bundle();
            b.putString("url",v.getUrl());
            b.putString("m_title",v.getMTitle());
            b.putLong("m_size",v.getMSize());
            rst.add(b);
        }
        return rst;

    }

    public ArrayList<Bundle> getTaskInfo_ingList() {
        ArrayList<Bundle> ret = new ArrayList<>();
        for(Map.Entry <String, DownloadInfo> entry: mIngMap.entrySet()){
            DownloadInfo v = entry.getValue();
            Bundle b = new Bundle();
            b.putString("url",v.getUrl());
            b.putString("m_title",v.getMTitle());
            b.putLong("m_size",v.getMSize());
            b.putLong("receivedBytes",v.getReceivedBytes());
            ret.add(b);
        }
        return ret;
    }
    public ArrayList<Bundle> getTaskInfo_failedList() {
        ArrayList<Bundle> ret = new ArrayList<>();

        for(Map.Entry <String, DownloadInfo> entry: mFailedMap.entrySet()){
            DownloadInfo v = entry.getValue();
            Bundle b = new Bundle();
            b.putString("url",v.getUrl());
            b.putString("m_title",v.getMTitle());
            b.putLong("m_size",v.getMSize());
            b.putString("errMsg",v.getErrMsg());
            ret.add(b);
        }
        return ret;
    }


    /**
     * Looks only at the top level of downloadDir, not inside subdirectories. Each ".matter" entry
     * adds its name without the suffix to the undone list, e.g. "a.mp4.matter" gives "a.mp4".
     * Every other entry becomes a JSON object whose fuid and fileName are both the entry name.
     */
    public TupleN getAllAndUndone(){
        JSONArray entries = new JSONArray();
        ArrayList<String> undones = new ArrayList<>();

        // Reset first, so a missing or unreadable directory reports zero left.
        taskleftCount  = 0;
        File dir = new File(downloadDir);
        if(!dir.exists()){
            return new TupleN(entries,undones);
        }
        File[] files = dir.listFiles();
        if(files==null){
            return new TupleN(entries,undones);
        }

        for(File f: files){
            String name = f.getName();
            if(name.endsWith(s_matterTmp)){
                undones.add(name.substring(0,name.lastIndexOf(s_matterTmp)));
            }else {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("fuid", name);
                    jsonObject.put("fileName", name);
                    if (f.isFile()) {
                        jsonObject.put("isFile", true);
                        jsonObject.put("size", f.length());
                    } else {
                        jsonObject.put("isFile", false);
                        jsonObject.put("size", 0);
                    }
                    entries.put(jsonObject);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        taskleftCount = undones.size();
        return new TupleN(entries, undones);
    }
    // 保持三个线程在工作
    private void pickAndStartTask() {
        // At most three downloads run at once. Each call starts no more than one task, and every
        // endTask calls it again to refill the freed slot.
        if (mIngMap.size() >= 3) {
            return;
        }
        Map.Entry<String, DownloadInfo> firstEntry = getHeadItem(mWaitingMap);
        if (firstEntry == null) {
            return;
        }
        DownloadInfo downloadInfo = firstEntry.getValue();
        if (downloadInfo == null) {
            return;
        }
        // Removed from the waiting map before startTask puts it in mIngMap, so the fuid is never
        // in both maps.
        mWaitingMap.remove(downloadInfo.getFuid());

        String status = downloadInfo.getStatus();

        //delete the final file before downloading
        FileUtil.delFileOrFolder(downloadInfo.getRealPath());

        // 状态为 error 或大小未知时，删除 .matter 临时文件重新下载
        if (status.equals("error") || downloadInfo.getMSize()==-1) {
            fixedCount++;
            FileUtil.delFileOrFolder(downloadInfo.getPath());
        }
        startTask(downloadInfo);
    }

    private <K, V> Map.Entry<K, V> getHeadItem(LinkedHashMap<K, V> linkedHashMap) {
        Iterator<Map.Entry<K, V>> it = linkedHashMap.entrySet().iterator();
        if (it.hasNext()) {
            return it.next();
        }
        return null;
    }

    // 清除下载任务
    public void clearMatter(String fuid) {
        DownloadInfo downloadInfo;

        mWaitingMap.remove(fuid);
        downloadInfo = mIngMap.get(fuid);
        if (downloadInfo==null){
            this.delMatter(fuid);
            Log.d(TAG,fuid + " is delete directly");
            return;
        }

        downloadInfo.setDel();
            log4android.info(fuid+" is interrupting in ing map...");
    }


    /**
     * Treats fuid as a name directly under downloadDir, with no subDir, and deletes both the final
     * file and its ".matter" file.
     */
    public void delMatter(String fuid){

        String path=downloadDir+File.separator+fuid;
        if(!isInsideDownloadDir(path)){
            log4android.warn("delMatter rejected path outside download dir: " + fuid);
            return;
        }
        FileUtil.delFileOrFolder(path);
        path=downloadDir+File.separator+fuid+ s_matterTmp;
        if(!isInsideDownloadDir(path)){
            return;
        }
        FileUtil.delFileOrFolder(path);
    }

    /**
     * Compares canonical paths, which resolves ".." and symlinks. The trailing separator on the
     * prefix means a sibling such as "downloads2" does not match "downloads", and downloadDir
     * itself also fails. Any IOException counts as outside.
     */
    private boolean isInsideDownloadDir(String path) {
        try {
            String base = new File(downloadDir + File.separator).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            String target = new File(path).getCanonicalPath();
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
    // 添加错误任务到失败列表
    private void endTask(String fuid, boolean isSuccessful, String errMsg) {
        mWaitingMap.remove(fuid);
        mFailedMap.remove(fuid);

        if (!isSuccessful) {
            DownloadInfo downloadInfo = mIngMap.get(fuid);
            // 如果被删除了，不要加入到失败列表中
            if (downloadInfo!=null && !downloadInfo.getDel()) {
                downloadInfo.setErrMsg(errMsg);
                mFailedMap.put(fuid, downloadInfo);
            }
        }
        mIngMap.remove(fuid);

        pickAndStartTask();
    }

    // 开启任务
    private void startTask(DownloadInfo downloadInfo) {
        // Entered into mIngMap before the async work begins, so the three-task limit counts it at
        // once.
        mIngMap.put(downloadInfo.getFuid(), downloadInfo);
        DownloadHttpTool downloadHttpTool = new DownloadHttpTool(context, mHandler, downloadInfo, verifyHashEnabled, hashType);
        new DownloadAsyncTask().execute(downloadHttpTool);
    }

    /**
     * prepare runs on a worker thread, and start runs in onPostExecute on the main thread once
     * prepare returns.
     */
    private class DownloadAsyncTask extends AsyncTask<DownloadHttpTool, Void, Void> {
        DownloadHttpTool downloadHttpTool;

        @Override
        protected Void doInBackground(DownloadHttpTool... downloadHttpTools) {
            downloadHttpTool = downloadHttpTools[0];
            downloadHttpTool.prepare();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            downloadHttpTool.start();
        }
    }

    /**
     * Created with no Looper argument, so messages run on the thread that built this DownloadMgr.
     * Codes: 0 start, 1 progress with "doneSize", 2 done, 3 error with "errCode" and "errMsg".
     * Other codes are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int msgFlag = msg.what;
            Bundle bundle = msg.getData();

            String fuid =null;
            String subDir = null;
            String fileName = null;
            String url = null;
            long fileSize = 0;

            fuid = bundle.getString("fuid");
            subDir = bundle.getString("subDir");
            fileName = bundle.getString("fileName");
            url = bundle.getString("url");
            fileSize=bundle.getLong("totalSize");

            if (msgFlag == 0) { // 开始

                if(onDownloadListener!=null){
                    onDownloadListener.downloadStart(fuid, subDir, fileName, url, fileSize);
                }

            } else if (msgFlag == 1) { // 进度
                long rcvBytes = bundle.getLong("doneSize");
                if(onDownloadListener!=null){
                    onDownloadListener.downloadProgress(fuid, subDir, fileName, url,  fileSize,rcvBytes);
                }
            } else if (msgFlag == 2) { // 完成
                // endTask runs before the listener, so the slot is freed and the next waiting task
                // may already be started when downloadOk is called.
                endTask(fuid, true, "");
                if(onDownloadListener!=null){
                    onDownloadListener.downloadOk(fuid, subDir, fileName, url, fileSize);
                }

            } else if (msgFlag == 3) { // 失败
                int errCode = bundle.getInt("errCode");
                String errMsg = bundle.getString("errMsg");
                endTask(fuid, false, errMsg);

                if(onDownloadListener!=null){
                    onDownloadListener.downloadErr(fuid, subDir, fileName, url, fileSize, errCode, errMsg);
                }
            }
        }
    };
}
