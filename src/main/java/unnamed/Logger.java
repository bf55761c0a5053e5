/*
 * Filters log calls against one process-wide level and writes those that pass through Log.println,
 * appending the stack trace when a Throwable is given. Every public method fixes its message level
 * and funnels into log, so the comparison lives in one place.
 */
package unnamed;

import android.util.Log;

import cn.com.telnotor.logger.FWLogLevel;

/**
 * 日志输出: 只输出级别不低于当前级别的日志, DISABLE时不输出
 * Writes through android.util.Log when a message's level is at or above the current one.
 */
public class Logger {
	/**
	 * Starts at INFO. volatile, so a setLevel call on one thread applies to logging on all
	 * threads.
	 */
	private static volatile FWLogLevel level = FWLogLevel.INFO;

	public static void setLevel(FWLogLevel level) {
		Logger.level = level;
	}

	public static FWLogLevel getLevel() {
		return level;
	}

	public static void verbose(String tag, String msg) {
		log(FWLogLevel.VERBOSE, tag, msg, null);
	}

	public static void verbose(String tag, String msg, Throwable tr) {
		log(FWLogLevel.VERBOSE, tag, msg, tr);
	}

	public static void debug(String tag, String msg) {
		log(FWLogLevel.DEBUG, tag, msg, null);
	}

	public static void debug(String tag, String msg, Throwable tr) {
		log(FWLogLevel.DEBUG, tag, msg, tr);
	}

	public static void info(String tag, String msg) {
		log(FWLogLevel.INFO, tag, msg, null);
	}

	public static void info(String tag, String msg, Throwable tr) {
		log(FWLogLevel.INFO, tag, msg, tr);
	}

	public static void warn(String tag, String msg) {
		log(FWLogLevel.WARN, tag, msg, null);
	}

	public static void warn(String tag, String msg, Throwable tr) {
		log(FWLogLevel.WARN, tag, msg, tr);
	}

	public static void error(String tag, String msg) {
		log(FWLogLevel.ERROR, tag, msg, null);
	}

	public static void error(String tag, String msg, Throwable tr) {
		log(FWLogLevel.ERROR, tag, msg, tr);
	}

	private static void log(FWLogLevel msgLevel, String tag, String msg, Throwable tr) {
		// A message passes when its number is at least the current level's. With WARN set, info is
		// dropped while warn and error pass.
		if (msgLevel.getLevel() < level.getLevel()) {
			return;
		}
		// FWLogLevel's numbers are android.util.Log's priorities (VERBOSE 2 to ASSERT 7).
		Log.println(msgLevel.getLevel(), tag, tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr));
	}
}
