/*
 * Sets up log4j on Android and manages the dated log files that the daily rolling appenders leave
 * behind. configure uses the LogConfigurator helper with size-based rolling. configure_v2 and
 * configure_v3 attach a LogCat appender and a DailyRollingFileAppender straight to the root
 * logger. configure_v3 also adds separate "device" and "play" loggers that write to their own
 * files in a second folder. The remaining methods rebuild the rolled names, "<base>.yyyy-MM-dd",
 * to delete old files (clearDaysLog) or to collect existing ones for callers (_getLastDayPaths,
 * _getAllLogPaths).
 */
package com.bg.ipcrenderer2;

import android.util.Log;

import de.mindpipe.android.logging.log4j.LogCatAppender;
import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class ConfigureLog4J
{
	public static void configure(String logLevel, String filePath, String filePattern){
		final LogConfigurator logConfigurator = new LogConfigurator();

		// The full log file path is filePath joined with filePattern. setFilePattern below sets
		// the line layout of that file, not its name.
		logConfigurator.setFileName(filePath + File.separator + filePattern);
		// Level.toLevel falls back to INFO for any string it does not recognize, so a misspelled
		// level still logs at INFO.
		logConfigurator.setRootLevel(Level.toLevel(logLevel, Level.INFO)); // ALL, DEBUG, INFO, ERROR, FATAL, OFF, WARN, TRACE
		logConfigurator.setLevel("org.apache", Level.toLevel(logLevel, Level.INFO));
		logConfigurator.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
		logConfigurator.setLogCatPattern("%m%n");
		// Size-based rolling at 2 MiB per file (2,097,152 bytes), keeping 10 backups.
		// setResetConfiguration(true) clears earlier log4j setup, so calling configure again does
		// not stack appenders.
		logConfigurator.setMaxFileSize(1024 * 1024 * 2);
		logConfigurator.setMaxBackupSize(10);
		logConfigurator.setImmediateFlush(true);
		logConfigurator.setUseLogCatAppender(true);
		logConfigurator.setUseFileAppender(true);
		logConfigurator.setResetConfiguration(true);
		logConfigurator.setInternalDebugging(false);
		logConfigurator.configure();
	}

	private static final String _TAG = "ConfigureLog4J";
	private static final int _KEEP_DAYS = 30;
	/**
	 * DailyRollingFileAppender passes this SimpleDateFormat pattern to name the file it rolls
	 * over, so rktv.log becomes rktv.log.<yyyy-MM-dd>. _LOG_DATE_FORMAT must keep the same date
	 * part so that the lookup helpers rebuild identical names.
	 */
	private static final String _LOG_DATEFILE_PATTERN = "'.'yyyy-MM-dd"; // org.apache.log4j.DailyRollingFileAppender
	private static final String _LOG_DATE_FORMAT = "yyyy-MM-dd";

	private static final String _LOG_NAME = "rktv";
	private static final String _LOG_SUFFIX = "log";
	private static final String _LOG_DATEFILE_NAME = _LOG_NAME + "." + _LOG_SUFFIX;

	/**
	 * Each call adds a new LogCat appender and a new file appender to the root logger without
	 * removing the existing ones. Unlike configure, nothing resets the earlier setup.
	 */
	public static void configure_v2(String logLevel, String filePath)
	{
		Logger root = Logger.getRootLogger();
		Level deflevel = Level.toLevel(logLevel, Level.INFO); // ALL, DEBUG, INFO, ERROR, FATAL, OFF, WARN, TRACE
		String logfilepath = filePath + File.separator + _LOG_DATEFILE_NAME;
		root.setLevel(deflevel);
		Logger.getLogger("org.apache").setLevel(deflevel);

		//	设置日志输出形式
		PatternLayout layout = new PatternLayout("%m%n");
		// LogCat shows only the message. The file layout adds the date, the padded level, the last
		// two parts of the logger name and the source line number.
		root.addAppender(new LogCatAppender(layout));

		//	记录到文件
		try {
			layout = new PatternLayout("%d %-5p [%c{2}]-[%L] %m%n");
			DailyRollingFileAppender drf = new DailyRollingFileAppender(layout, logfilepath, _LOG_DATEFILE_PATTERN);
			drf.setImmediateFlush(true);
			root.addAppender(drf);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String _LOG_DATEFILE_FULL_NAME(String file_name, String date_string) {
		return file_name + "." + date_string;
	}

	private static String _LOG_DATEFILE_FULL_PATH(String path, String file_name, String date_string) {
		return path + File.separator + _LOG_DATEFILE_FULL_NAME(file_name, date_string);
	}

	public static void clearDaysLog(String filePath)
	{
		Date curDate = new Date();
		long curMilliseconds = curDate.getTime();
		SimpleDateFormat df_show = new SimpleDateFormat(_LOG_DATE_FORMAT + " HH:mm:ss");
		Log.d(_TAG, "today:" + df_show.format(curDate));

		// 30 days is 2,592,000,000 ms. The 3600L literal keeps the product in long arithmetic,
		// because as an int it would pass Integer.MAX_VALUE (2,147,483,647).
		long keepMilliseconds = 3600L * 24 * _KEEP_DAYS * 1000;

		File[] folders = FileUtil.getAllFiles2(filePath);
		if(folders == null) {
			return;
		}
		for (final File fileEntry : folders) {
			String cur_file_name = fileEntry.getName();

			// Age comes from the file's last-modified time, not from the date in its name. A file
			// is kept while lastModified + 30 days >= now.
			long file_date = fileEntry.lastModified();
			long keepUntil = keepMilliseconds + file_date;
			if(keepUntil >= curMilliseconds){
				Log.d(_TAG, "fileName:" + fileEntry.getName() + " in days, ignore!");
				continue;
			}

			// Only rolled files that start with "rktv.log." are deleted. The live rktv.log has no
			// dot suffix, and device and play files have other prefixes, so none of them is
			// touched here.
			if(!cur_file_name.startsWith(_LOG_DATEFILE_NAME + ".")) {
				Log.d(_TAG, "fileName:" + cur_file_name + " not a log, ignore!");
				continue;
			}

			Log.d(_TAG, "del log fileName:" + cur_file_name);
			String logPath = filePath + File.separator + cur_file_name;
			FileUtil.delFileOrFolder(logPath);
		}
	}

	public static String[] getLastDayLogPaths(String filePath, boolean includeOrigin, int minDays, long[] tasks){
		return _getLastDayPaths(filePath, _LOG_DATEFILE_NAME, includeOrigin, minDays, tasks);
	}

	public static String[] getLastDayDevicePaths(String filePath, boolean includeOrigin, int minDays, long[] tasks){
		return _getLastDayPaths(filePath, _DEVICE_DATEFILE_NAME, includeOrigin, minDays, tasks);
	}

	public static String[] getLastDayPlayPaths(String filePath, boolean includeOrigin, int minDays, long[] tasks){
		return _getLastDayPaths(filePath, _PLAY_DATEFILE_NAME, includeOrigin, minDays, tasks);
	}

	public static String[] getAllDeviceLoggerPaths(String filePath){
		return _getAllLogPaths(filePath, _DEVICE_DATEFILE_NAME);
	}

	public static String[] getAllPlayLoggerPaths(String filePath){
		return _getAllLogPaths(filePath, _PLAY_DATEFILE_NAME);
	}

	/**
	 * Gathers existing files only: the live file when includeOrigin is set, then one dated file
	 * per previous day, then the day of each timestamp in tasks. For example, minDays = 2 checks
	 * yesterday's and the day before's names. The HashSet drops repeats, and the order of the
	 * returned array is not defined.
	 */
	public static String[] _getLastDayPaths(String filePath, String nodeStr, boolean includeOrigin, int minDays, long[] tasks)
	{
		HashSet<String> lastPaths = new HashSet<>();
		Date curDate = new Date();

		do{ // origin file
			if (!includeOrigin) {
				break;
			}

			_tryAddTo(lastPaths, filePath + File.separator + nodeStr);
		}while(false);

		for (int i = 0; i < minDays; i++) {
			// i = 0 subtracts one whole day, so today's date is never produced by this loop. Dates
			// are formatted in the device's default time zone.
			Date preDate = new Date(curDate.getTime() - (i + 1) * 3600L * 1000 * 24);
			_tryAddTo(lastPaths, _LOG_DATEFILE_FULL_PATH(filePath, nodeStr, new SimpleDateFormat(_LOG_DATE_FORMAT).format(preDate)));
		}

		if (tasks != null) {
			for (int i = 0; i < tasks.length; i++) {
				long task_milliseconds = tasks[i];
				Date preDate = new Date(task_milliseconds);
				// Several task timestamps on the same day map to one path, which the set keeps
				// once.
				_tryAddTo(lastPaths, _LOG_DATEFILE_FULL_PATH(filePath, nodeStr, new SimpleDateFormat(_LOG_DATE_FORMAT).format(preDate)));
			}
		}

		String[] result = new String[lastPaths.size()];
		lastPaths.toArray(result);

		return result;
	}

	public static String[] _getAllLogPaths(String filePath, String nodeStr){
		File[] folders = FileUtil.getAllFiles2(filePath);
		if(folders == null) {
			// A folder that cannot be listed yields null, not an empty array, so callers must
			// check for both.
			return null;
		}

		// The regex must match the whole name, for example "play.log.<yyyy-MM-dd>". The live base
		// file has no date suffix and is never matched.
		String pattern = nodeStr + "\\.\\d{4}-\\d{2}-\\d{2}";
		HashSet<String> lastPaths = new HashSet<>();
		lastPaths.add(nodeStr);

		HashSet<String> allPaths = new HashSet<>();
		for (final File fileEntry : folders) {
			if (!fileEntry.isFile()) {
				continue;
			}
			String cur_file_name = fileEntry.getName();

			if(!cur_file_name.matches(pattern)){
				continue;
			}
			if(lastPaths.contains(cur_file_name)){
				continue;
			}

			String entryPath = filePath + File.separator + cur_file_name;
			// Dated files of zero length are deleted from disk and left out of the result.
			if(fileEntry.length() == 0){ // delete empty file
				FileUtil.delFileOrFolder(entryPath);
				continue;
			}

			_tryAddTo(allPaths, entryPath);
		}
		String[] result = new String[allPaths.size()];
		allPaths.toArray(result);
		return result;
	}

	private static void _tryAddTo(HashSet<String> target, String filepath) {
		// check exist
		File fileObj = new File(filepath);
		// Paths that do not exist when this runs are skipped, so the result holds only files
		// present at lookup time.
		if (!fileObj.exists()) {
			return;
		}

		// check hasset
		if (target.contains(filepath)) {
			return;
		}

		target.add(filepath);
	}

	private static final String _DEVICE_NAME = "device";
	private static final String _DEVICE_DATEFILE_NAME = _DEVICE_NAME + "." + _LOG_SUFFIX;
	private static final String _PLAY_NAME = "play";
	private static final String _PLAY_DATEFILE_NAME = _PLAY_NAME + "." + _LOG_SUFFIX;

	/**
	 * The root logger writes rktv.log under filePath, and the device and play loggers write
	 * device.log and play.log under filePath2. Each file appender is created in its own try block,
	 * so an IOException for one file leaves the others working.
	 */
	public static void configure_v3(String logLevel, String filePath, String filePath2)
	{
		Logger root = Logger.getRootLogger();
		Level deflevel = Level.toLevel(logLevel, Level.INFO); // ALL, DEBUG, INFO, ERROR, FATAL, OFF, WARN, TRACE
		root.setLevel(deflevel);
		Logger.getLogger("org.apache").setLevel(deflevel);

		// 追加内容是%m%n
		PatternLayout layout = new PatternLayout("%m%n");
		root.addAppender(new LogCatAppender(layout));

		//	设置文件输出器
		try {
			layout = new PatternLayout("%d %-5p [%c{2}]-[%L] %m%n");
			String logfilepath = filePath + File.separator + _LOG_DATEFILE_NAME;
			DailyRollingFileAppender drf = new DailyRollingFileAppender(layout, logfilepath, _LOG_DATEFILE_PATTERN);
			drf.setImmediateFlush(true);
			root.addAppender(drf);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// init device logger
		Logger deviceLog = Logger.getLogger(_DEVICE_NAME);
		// Fixed at INFO whatever logLevel is passed. Additivity false stops these lines from
		// reaching the root logger's LogCat and rktv.log appenders.
		deviceLog.setLevel(Level.INFO); // ALL, DEBUG, INFO, ERROR, FATAL, OFF, WARN, TRACE
		deviceLog.setAdditivity(false);
		try {
			layout = new PatternLayout("%m%n");
			String logfilepath = filePath2 + File.separator + _DEVICE_DATEFILE_NAME;
			DailyRollingFileAppender drf = new DailyRollingFileAppender(layout, logfilepath, _LOG_DATEFILE_PATTERN);
			drf.setImmediateFlush(true);
			deviceLog.addAppender(drf);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// init play logger
		Logger playLog = Logger.getLogger(_PLAY_NAME);
		playLog.setLevel(Level.INFO); // ALL, DEBUG, INFO, ERROR, FATAL, OFF, WARN, TRACE
		playLog.setAdditivity(false);
		try {
			layout = new PatternLayout("%m%n");
			String logfilepath = filePath2 + File.separator + _PLAY_DATEFILE_NAME;
			DailyRollingFileAppender drf = new DailyRollingFileAppender(layout, logfilepath, _LOG_DATEFILE_PATTERN);
			drf.setImmediateFlush(true);
			playLog.addAppender(drf);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
