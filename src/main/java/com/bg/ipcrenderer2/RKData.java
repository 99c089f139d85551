package com.bg.ipcrenderer2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class RKData {
    private static String _channelDir = "";
    private static String _dataDir = "";
    private static boolean _ready = false;

    private static String offline_channel_filename_prefix = "channel";
    private static String offline_channellist_filename_prefix = "channel-list";

    private static Logger log4android = Logger.getLogger(RKData.class);

    public static void prepare(String dataDir, String channelDir) {
        _dataDir = dataDir;
        _channelDir = channelDir;
        // Ready only when both directories are non-empty and exist as directories. Until then
        // saves return false and most loads return "".
        _ready = !_dataDir.isEmpty() && FileUtil.existDirPath(_dataDir) && !_channelDir.isEmpty() && FileUtil.existDirPath(_channelDir);
        log4android.info("prepare " + (_ready ? "yes" : "no"));
        // Runs even when not ready. A missing channel directory lists as empty, so nothing is
        // removed.
        _clearOne();
    }

    public static boolean save_device_channel_list(String devId, String channelList) {
        if (!_ready) {
            return false;
        }
        if (channelList.isEmpty()) {
            return false;
        }
        String filePath = _formatDeviceChannelListFilePath(devId);
        boolean success = FileUtil.writeContentToFile(filePath, channelList);
        log4android.info("save_device_channel_list " + devId + (success ? "ok" : "err"));
        return success;
    }

    /**
     * Does not check readiness. An unprepared store looks for the file under an empty data
     * directory.
     */
    public static String load_device_channel_list(String devId) {
        String filePath = _formatDeviceChannelListFilePath(devId);
        if (!FileUtil.existPath(filePath)) {
            return "";
        }
        return FileUtil.ReadContentFromFile(filePath);
    }

    /**
     * Copies the keyed backup into the per-device default file, which load_channel_data_by_default
     * reads without an opcode.
     */
    public static boolean try_update_device_channel_default(String devId, long opcode, String frontBufferList, String updateTime) {
        if (!_ready) {
            return false;
        }
        String backFilePath = _formatChannelBackupFilePath(opcode, frontBufferList, updateTime);
        if (!FileUtil.existPath(backFilePath)) {
            log4android.info("ignore " + devId + " update " + backFilePath + " not exist");
            return false;
        }
        String content = FileUtil.ReadContentFromFile(backFilePath);
        if (content.isEmpty()) {
            return false;
        }
        String filePath = _formatDeviceChannelDataFilePath(devId);
        boolean success = FileUtil.writeContentToFile(filePath, content);
        log4android.info("try_update_device_channel_default  " + devId + (success ? "ok" : "err"));
        return success;
    }

    public static String exist_channel_data(long opcode, String frontBufferList, String updateTime) {
        if (!_ready) {
            return "";
        }
        String backFilePath = _formatChannelBackupFilePath(opcode, frontBufferList, updateTime);
        String statFilePath = _formatChannelStatFilePath(opcode, frontBufferList, updateTime);
        boolean success = FileUtil.existPath(backFilePath)
                && FileUtil.existPath(statFilePath);
        // Returns "yes" or "no" as text, and "" when not prepared.
        return success ? "yes" : "no";
    }

    public static boolean save_channel_data(long opcode, String frontBufferList, String updateTime, JSONObject channelData) {
        if (!_ready) {
            return false;
        }
        boolean success = false;

        if (channelData == null) {
            return false;
        }
        // The "__stat" object goes to its own file. Its key is set to "" rather than removed, so
        // the backup keeps the key without the stats. This changes the caller's object.
        JSONObject statData = channelData.optJSONObject("__stat");
        if (statData == null) {
            return false;
        }
        try {
            channelData.put("__stat", "");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        String channelDataText = channelData.toString();
        String statText = statData.toString();

        if (channelDataText.isEmpty() || statText.isEmpty()) {
            return false;
        }

        String backFilePath = _formatChannelBackupFilePath(opcode, frontBufferList, updateTime);
        boolean success1 = FileUtil.writeContentToFile(backFilePath, channelDataText);
        String statFilePath = _formatChannelStatFilePath(opcode, frontBufferList, updateTime);
        boolean success2 = FileUtil.writeContentToFile(statFilePath, statText);
        // Runs after both writes whether or not they succeeded.
        _clearBackupOutofDate(opcode, frontBufferList);

        // True only when both files were written. One failed write can leave the other file in
        // place.
        success = success1 && success2;
        log4android.info("save_channel_data  " + opcode + "-" + frontBufferList + "-" + updateTime + ": " + (success ? "ok" : "err"));
        return success;
    }

    public static String load_channel_data(String devId, long opcode, String frontBufferList, String updateTime) {
        if (!_ready) {
            return "";
        }

        // Opcode 0 or an empty list gives no backup key, so the device's default file is read
        // instead.
        if (opcode == 0 || frontBufferList.isEmpty()) {
            return load_channel_data_by_default(devId);
        }
        String filePath = _formatChannelBackupFilePath(opcode, frontBufferList, updateTime);
        if (!FileUtil.existPath(filePath)) {
            return "";
        }
        return FileUtil.ReadContentFromFile(filePath);
    }

    public static String load_channel_data_by_default(String devId) {
        String filePath = _formatDeviceChannelDataFilePath(devId);
        if (!FileUtil.existPath(filePath)) {
            return "";
        }
        return FileUtil.ReadContentFromFile(filePath);
    }

    public static String load_channel_stat_data(long opcode, String frontBufferList, String updateTime) {
        if (!_ready) {
            return "";
        }
        if (opcode == 0 || frontBufferList.isEmpty()) {
            return "";
        }
        String statFilePath = _formatChannelStatFilePath(opcode, frontBufferList, updateTime);
        if (!FileUtil.existPath(statFilePath)) {
            return "";
        }
        return FileUtil.ReadContentFromFile(statFilePath);
    }

    public static boolean update_channel_stat_data(long opcode, String frontBufferList, String updateTime, String statData) {
        if (!_ready) {
            return false;
        }
        if (statData.isEmpty()) {
            return false;
        }
        String statFilePath = _formatChannelStatFilePath(opcode, frontBufferList, updateTime);
        boolean success = FileUtil.writeContentToFile(statFilePath, statData);
        log4android.info("update_channel_stat_data  " + opcode + "-" + frontBufferList + "-" + updateTime + ": " + (success ? "ok" : "err"));
        return success;
    }

    private static void _clearOne() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        // Today as an eight-digit yyyyMMdd number. Later days compare larger only if stored
        // updateTime values use the same form.
        long updateTime = Long.parseLong(df.format(new Date()));

        ArrayList<String> fileList = FileUtil.getAllFiles(_channelDir);
        for (int i = 0; i < fileList.size(); i++) {
            String f = fileList.get(i);
            if (!f.startsWith(offline_channel_filename_prefix + ".")) {
                continue;
            }
            String f0 = _channelDir + File.separator + f;

            // Backup and stat names end in ".<updateTime>". They are deleted when that suffix is a
            // nonzero number below today. Names whose suffix does not parse, such as
            // "channel.<devId>.data", throw here and are logged, not deleted.
            int idx = f0.lastIndexOf(".");
            if (idx >= 0) {
                String updateTime0 = f0.substring(idx + 1);
                try {
                    long ut = Long.parseLong(updateTime0);
                    if (ut != 0 && ut < updateTime) {
                        FileUtil.delFileOrFolder(f0);
                        log4android.info("_clearOnce[" + f + "] ok");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log4android.error("_clearOnce[" + f + "] failed");
                }
            }
        }
    }

    private static void _clearBackupOutofDate(long opcode, String frontBufferList) {
        if (!_ready) {
            return;
        }
        ArrayList<String> fileList = FileUtil.getAllFiles(_channelDir);
        for (int i = 0; i < fileList.size(); i++) {
            String f = fileList.get(i);
            // The trailing dot keeps opcode 1 from matching files of opcode 12.
            if (!f.startsWith(offline_channel_filename_prefix + "." + opcode + ".")) {
                continue;
            }
            // Data and stat files of this opcode are kept only for the current frontBufferList, at
            // every updateTime. All other lists are deleted.
            if (f.startsWith(offline_channel_filename_prefix + "." + opcode + "." + frontBufferList + ".")) {
                continue;
            }
            String f0 = _channelDir + File.separator + f;

            try {
                FileUtil.delFileOrFolder(f0);
                log4android.info("_clearBackupOutofDate[" + f + "] ok");
            } catch (Exception e) {
                e.printStackTrace();
                log4android.error("_clearBackupOutofDate[" + f + "] failed");
            }
        }
    }

    private static String _formatDeviceChannelListFilePath(String devId) {
        // Device "d1" gives "<dataDir>/channel-list.d1.data".
        return _dataDir + File.separator + offline_channellist_filename_prefix + "." + devId + ".data";
    }

    private static String _formatDeviceChannelDataFilePath(String devId) {
        return _dataDir + File.separator + offline_channel_filename_prefix + "." + devId + ".data";
    }

    private static String _formatChannelBackupFilePath(long opcode, String frontBufferList, String updateTime) {
        // Opcode 7, list "a", time "t" gives "<channelDir>/channel.7.a.data.t". The stat file
        // differs only by ".stat.".
        return _channelDir + File.separator + offline_channel_filename_prefix + "." + opcode + "." + frontBufferList + ".data." + updateTime;
    }

    private static String _formatChannelStatFilePath(long opcode, String frontBufferList, String updateTime) {
        return _channelDir + File.separator + offline_channel_filename_prefix + "." + opcode + "." + frontBufferList + ".stat." + updateTime;
    }
}
