/*
 * debug, info, warn and the one-argument error pass their level and message to Crashlytics.log
 * under the LOG_NAME tag. The overload with a Throwable writes straight to Android's Log.e with
 * that tag instead.
 */
package it.galnetia.android.appning.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class LogManager {

	public static void debug(String msg) {
		writeLog(Log.DEBUG, msg);
	}

	public static void info(String msg) {
		writeLog(Log.INFO, msg);
	}
	
	public static void warn(String msg) {
		writeLog(Log.WARN, msg);
	}
	
	public static void error(String msg) {
		writeLog(Log.ERROR, msg);
	}
	
	public static void error(String msg, Throwable tr) {
		Log.e(Constants.LOG_NAME, msg, tr);
	}
	
	private static void writeLog(int priority, String msg) {
		
		Crashlytics.log(priority, Constants.LOG_NAME, msg);
	}

}
