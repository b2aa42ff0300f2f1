/*
 * Sends every message to logcat and, once setPath has named a directory, also appends it to one
 * file per calendar day. All public level methods go through log, which turns a null message into
 * the text "null" before either output. setPath and writeFile are both synchronized on the class,
 * so a path change cannot interleave with a write and lines from different threads are not mixed.
 * The file is opened and closed for each line.
 */
package com.ZaldaTo.rec.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志工具类。setPath 之后每一行日志也追加到 dir 下的文件 prefix + yyyy-MM-dd + "." + ext。
 */
public class LogUtils {

	private static final String TAG = "RecPlay";

	/**
	 * Null until setPath gets a directory. writeFile checks it to decide whether to write at all.
	 */
	private static String sDir;
	private static String sPrefix;
	private static String sExt;

	public static void v(String msg) {
		log(Log.VERBOSE, TAG, msg);
	}

	public static void d(String msg) {
		log(Log.DEBUG, TAG, msg);
	}

	public static void d(String tag, String msg) {
		log(Log.DEBUG, tag, msg);
	}

	public static void i(String msg) {
		log(Log.INFO, TAG, msg);
	}

	public static void i(String tag, String msg) {
		log(Log.INFO, tag, msg);
	}

	public static void w(String msg) {
		log(Log.WARN, TAG, msg);
	}

	public static void e(String msg) {
		log(Log.ERROR, TAG, msg);
	}

	public static void e(String tag, String msg) {
		log(Log.ERROR, tag, msg);
	}

	public static String getStackTraceString(Throwable tr) {
		return Log.getStackTraceString(tr);
	}

	/**
	 * 设置日志文件目录（不存在则创建），之后的日志同时写入文件。dir 为 null 时停止写文件。
	 */
	public static synchronized void setPath(String dir, String prefix, String ext) {
		sDir = dir;
		sPrefix = (prefix == null) ? "" : prefix;
		// With both arguments null the files get no prefix and the extension log, for example
		// <yyyy-MM-dd>.log.
		sExt = (ext == null) ? "log" : ext;
		if (dir != null) {
			// The directory is created here and again before each write, so one removed in between
			// is recreated.
			new File(dir).mkdirs();
		}
	}

	private static void log(int priority, String tag, String msg) {
		// Both logcat and the file receive a non-null string.
		msg = String.valueOf(msg);
		Log.println(priority, tag, msg);
		writeFile(priority, tag, msg);
	}

	private static synchronized void writeFile(int priority, String tag, String msg) {
		if (sDir == null) {
			return;
		}
		Date now = new Date();
		// The formatters are made on each call because SimpleDateFormat is not thread-safe.
		// Locale.US keeps the digits ASCII. Both strings come from one Date, so the day in the
		// file name matches the line's timestamp.
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now);
		FileWriter writer = null;
		try {
			File dir = new File(sDir);
			dir.mkdirs();
			// true opens the file in append mode. The day in the name starts a new file when the
			// date changes.
			writer = new FileWriter(new File(dir, sPrefix + day + "." + sExt), true);
			// 例如 "2024-05-01 12:00:00.000 I/RecPlay: msg"
			writer.write(time + " " + "VDIWE".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + msg + "\n");
		} catch (Exception e) {
			// A log file that cannot be written never reaches the caller.
			Log.w(TAG, "write log file failed. " + e.getMessage());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
