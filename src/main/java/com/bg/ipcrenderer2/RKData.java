/*
 * Stores offline channel data as text files in two directories set by prepare. The data directory
 * holds per-device channel lists and per-device default channel data, and the channel directory
 * holds backup and stat files keyed by channel id, revision and day. prepare must run first: until
 * both directories are found, the save, update, existence and keyed-load methods return false or
 * "". load_device_channel_list and load_channel_data_by_default skip this check. The _format
 * helpers name the files, FileUtil writes and reads them, and they are pruned by _clearOnce on
 * prepare and by _clearBackupOutofDate after each save_channel_data.
 */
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
        // _ready needs both paths non-empty and existing as directories, and later calls read this
        // flag instead of checking again, so directories removed afterward are not noticed.
        _ready = !_dataDir.isEmpty() && FileUtil.existDirPath(_dataDir) && !_channelDir.isEmpty() && FileUtil.existDirPath(_channelDir);
        log4android.info("prepare " + (_ready ? "yes" : "no"));
        // Pruning runs even when _ready is false. If the channel directory does not exist, its
        // listing is empty and nothing is deleted.
        _clearOnce();
    }

    /**
     * Overwrites the device's channel-list file, and refuses an empty list so that a saved list is
     * never replaced with nothing.
     */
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
     * Reads without checking _ready, using whatever data directory prepare last stored; a missing
     * file gives "".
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
     * reads without a channel id.
     */
    public static boolean try_update_device_channel_default(String devId, long channelId, String revision, String day) {
        if (!_ready) {
            return false;
        }
        // The source is the keyed backup for this channel, revision and day; if that file is
        // missing, the device's default file is left as it was.
        String backFilePath = _formatChannelBackupFilePath(channelId, revision, day);
        if (!FileUtil.existPath(backFilePath)) {
            log4android.info("ignore " + devId + " update " + backFilePath + " not exist");
            return false;
        }
        // The copy goes through ReadContentFromFile, so its line terminators become the platform
        // separator and a trailing newline is lost.
        String content = FileUtil.ReadContentFromFile(backFilePath);
        if (content.isEmpty()) {
            return false;
        }
        String filePath = _formatDeviceChannelDataFilePath(devId);
        boolean success = FileUtil.writeContentToFile(filePath, content);
        log4android.info("try_update_device_channel_default  " + devId + (success ? "ok" : "err"));
        return success;
    }

    /**
     * Answers "yes" only when both the backup file and the stat file exist, "no" otherwise, and ""
     * before prepare succeeds, so callers must handle three string states.
     */
    public static String exist_channel_data(long channelId, String revision, String day) {
        if (!_ready) {
            return "";
        }
        String backFilePath = _formatChannelBackupFilePath(channelId, revision, day);
        String statFilePath = _formatChannelStatFilePath(channelId, revision, day);
        boolean success = FileUtil.existPath(backFilePath)
                && FileUtil.existPath(statFilePath);
        return success ? "yes" : "no";
    }

    public static boolean save_channel_data(long channelId, String revision, String day, JSONObject channelData) {
        if (!_ready) {
            return false;
        }
        boolean success = false;

        if (channelData == null) {
            return false;
        }
        // The stat object is taken out and its slot in channelData is set to "", so the two parts
        // go to separate files; this changes the caller's JSONObject. Data without a "__stat"
        // object is rejected before anything is written.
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

        String backFilePath = _formatChannelBackupFilePath(channelId, revision, day);
        // Both writes are attempted even if the first one fails, and the result is true only when
        // both succeed.
        boolean success1 = FileUtil.writeContentToFile(backFilePath, channelDataText);
        String statFilePath = _formatChannelStatFilePath(channelId, revision, day);
        boolean success2 = FileUtil.writeContentToFile(statFilePath, statText);
        // Pruning runs after the writes, and because the new files carry the current revision they
        // are kept, while this channel's other revisions are removed.
        _clearBackupOutofDate(channelId, revision);

        success = success1 && success2;
        log4android.info("save_channel_data  " + channelId + "-" + revision + "-" + day + ": " + (success ? "ok" : "err"));
        return success;
    }

    /**
     * Returns the backup text for the key, or "" when that file is missing or prepare has not
     * succeeded. Unlike load_channel_stat_data, it falls back to the device default for channel 0
     * or an empty revision.
     */
    public static String load_channel_data(String devId, long channelId, String revision, String day) {
        if (!_ready) {
            return "";
        }

        // Channel 0 or an empty revision gives no backup key, so the device's default file is read
        // instead.
        if (channelId == 0 || revision.isEmpty()) {
            return load_channel_data_by_default(devId);
        }
        String filePath = _formatChannelBackupFilePath(channelId, revision, day);
        if (!FileUtil.existPath(filePath)) {
            return "";
        }
        return FileUtil.ReadContentFromFile(filePath);
    }

    /**
     * Does not check _ready, and reads the file that try_update_device_channel_default writes.
     */
    public static String load_channel_data_by_default(String devId) {
        String filePath = _formatDeviceChannelDataFilePath(devId);
        if (!FileUtil.existPath(filePath)) {
            return "";
        }
        return FileUtil.ReadContentFromFile(filePath);
    }

    public static String load_channel_stat_data(long channelId, String revision, String day) {
        if (!_ready) {
            return "";
        }
        // Without a usable key there is no stat file to read, and no per-device default exists for
        // stats.
        if (channelId == 0 || revision.isEmpty()) {
            return "";
        }
        String statFilePath = _formatChannelStatFilePath(channelId, revision, day);
        if (!FileUtil.existPath(statFilePath)) {
            return "";
        }
        return FileUtil.ReadContentFromFile(statFilePath);
    }

    /**
     * Overwrites only the stat file: it does not require the backup to exist and does not prune.
     * An empty string is refused.
     */
    public static boolean update_channel_stat_data(long channelId, String revision, String day, String statData) {
        if (!_ready) {
            return false;
        }
        if (statData.isEmpty()) {
            return false;
        }
        String statFilePath = _formatChannelStatFilePath(channelId, revision, day);
        boolean success = FileUtil.writeContentToFile(statFilePath, statData);
        log4android.info("update_channel_stat_data  " + channelId + "-" + revision + "-" + day + ": " + (success ? "ok" : "err"));
        return success;
    }

    private static void _clearOnce() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        // Today as an eight-digit yyyyMMdd number. Later days compare larger only if stored
        // day values use the same form.
        long today = Long.parseLong(df.format(new Date()));

        ArrayList<String> fileList = FileUtil.getAllFiles(_channelDir);
        for (int i = 0; i < fileList.size(); i++) {
            String f = fileList.get(i);
            if (!f.startsWith(offline_channel_filename_prefix + ".")) {
                continue;
            }
            String filePath = _channelDir + File.separator + f;

            // Backup and stat names end in ".<day>". They are deleted when that suffix is a
            // nonzero number below today. Names whose suffix does not parse, such as
            // "channel.<devId>.data", throw here and are logged, not deleted.
            int idx = filePath.lastIndexOf(".");
            if (idx >= 0) {
                String dayText = filePath.substring(idx + 1);
                try {
                    long day = Long.parseLong(dayText);
                    // For "channel.7.a.data.5" the suffix 5 is nonzero and below today's value, so
                    // the file is deleted; a suffix of 0 is kept whatever today is.
                    if (day != 0 && day < today) {
                        FileUtil.delFileOrFolder(filePath);
                        log4android.info("_clearOnce[" + f + "] ok");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log4android.error("_clearOnce[" + f + "] failed");
                }
            }
        }
    }

    private static void _clearBackupOutofDate(long channelId, String revision) {
        if (!_ready) {
            return;
        }
        ArrayList<String> fileList = FileUtil.getAllFiles(_channelDir);
        for (int i = 0; i < fileList.size(); i++) {
            String f = fileList.get(i);
            // The trailing dot keeps channel 1 from matching files of channel 12.
            if (!f.startsWith(offline_channel_filename_prefix + "." + channelId + ".")) {
                continue;
            }
            // Data and stat files of this channel are kept only for the current revision, on
            // every day. All other revisions are deleted.
            if (f.startsWith(offline_channel_filename_prefix + "." + channelId + "." + revision + ".")) {
                continue;
            }
            String filePath = _channelDir + File.separator + f;

            try {
                FileUtil.delFileOrFolder(filePath);
                log4android.info("_clearBackupOutofDate[" + f + "] ok");
            } catch (Exception e) {
                e.printStackTrace();
                log4android.error("_clearBackupOutofDate[" + f + "] failed");
            }
        }
    }

    /**
     * Builds "<dataDir>/channel-list.<devId>.data", which sits next to the default data file
     * "<dataDir>/channel.<devId>.data" built by the next helper.
     */
    private static String _formatDeviceChannelListFilePath(String devId) {
        return _dataDir + File.separator + offline_channellist_filename_prefix + "." + devId + ".data";
    }

    private static String _formatDeviceChannelDataFilePath(String devId) {
        return _dataDir + File.separator + offline_channel_filename_prefix + "." + devId + ".data";
    }

    private static String _formatChannelBackupFilePath(long channelId, String revision, String day) {
        // Channel 7, revision "a", day "t" gives "<channelDir>/channel.7.a.data.t". The stat file
        // differs only by ".stat.".
        return _channelDir + File.separator + offline_channel_filename_prefix + "." + channelId + "." + revision + ".data." + day;
    }

    private static String _formatChannelStatFilePath(long channelId, String revision, String day) {
        return _channelDir + File.separator + offline_channel_filename_prefix + "." + channelId + "." + revision + ".stat." + day;
    }
}
