/*
 * Logging facade over android.util.Log that can be turned off without code changes. Each static
 * shortcut goes through one lazily created instance. Every log call re-reads the boolean resource
 * "xlog_debug" and writes only when it is true.
 */
package cbo.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import cbo.application.XApplication;

public final class XLogger {
	private static final String XLOG_DEBUG = "xlog_debug";
	private static XLogger instance;
	public static final String TAG = XLogger.class.getName();

	/**
	 * Double-checked lock: the outer test skips synchronisation once the instance exists. The
	 * inner test stops two racing threads from each creating one.
	 */
	public static XLogger getInstance() {
		if (instance == null) {
			synchronized (XLogger.class) {
				if (instance == null) {
					instance = new XLogger();
				}
			}
		}
		return instance;
	}

	private XLogger() {

	}

	public static int v(String tag, String msg) {
		return getInstance().log(Log.VERBOSE, tag, msg);
	}

	public static int v(String tag, String msg, Throwable tr) {
		return getInstance().log(Log.VERBOSE, tag, msg, tr);
	}

	public static int d(String tag, String msg) {
		return getInstance().log(Log.DEBUG, tag, msg);
	}

	public static int d(String tag, String msg, Throwable tr) {
		return getInstance().log(Log.DEBUG, tag, msg, tr);
	}

	public static int e(String tag, String msg) {
		return getInstance().log(Log.ERROR, tag, msg);
	}

	public static int e(String tag, String msg, Throwable tr) {
		return getInstance().log(Log.ERROR, tag, msg, tr);
	}

	public static int i(String tag, String msg) {
		return getInstance().log(Log.INFO, tag, msg);
	}

	public static int i(String tag, String msg, Throwable tr) {
		return getInstance().log(Log.INFO, tag, msg, tr);
	}

	public int log(int priority, String tag, String msg) {
		return log(priority, tag, msg, null);
	}

	/**
	 * Returns Log's result, or -1 when logging is disabled or the flag cannot be read.
	 */
	public int log(int priority, String tag, String msg, Throwable tr) {
		boolean logEnabled = false;
		try {
			Context context = XApplication.getInstance().getApplicationContext();
			Resources resources = context.getResources();
			// getIdentifier returns 0 when no such resource exists. In that case the lookup
			// retries under XLogger's own package name.
			int rid = resources.getIdentifier(XLOG_DEBUG, "bool", context.getPackageName());
			// These lines are written with Log.i directly on every call, even when logging is off.
			Log.i(TAG, "Get " + XLOG_DEBUG + " from package: " + context.getPackageName());
			if(rid==0){
				Log.i(TAG, "Get " + XLOG_DEBUG + " from default");
				rid = resources.getIdentifier(XLOG_DEBUG, "bool", XLogger.class.getPackage().getName());
			}
			// If both lookups return 0, getBoolean throws, and the catch below leaves logging
			// disabled.
			logEnabled = resources.getBoolean(rid);
		} catch (Exception e) {
			Log.e(TAG, "Unable to get the log config value(" + XLOG_DEBUG + ") from strings resources file", e);
		}
		if (logEnabled) {
			// VERBOSE, DEBUG, WARN and ERROR go to the matching Log method with the throwable.
			// INFO and other priorities fall through to println.
			switch (priority) {
			case Log.VERBOSE:
			{
				return Log.v(tag, msg, tr);
			}
			
			case Log.DEBUG:
			{
				return Log.d(tag, msg, tr);
			}
			case Log.WARN:
			{
				return Log.w(tag, msg, tr);
			}
			case Log.ERROR:
			{
				return Log.e(tag, msg, tr);
			}
			
			}
			// println takes no throwable, so only its message is appended. For example, "x" with a
			// throwable whose message is "boom" logs "x\nwith Exception:\nboom".
			return Log.println(priority, tag, tr != null ? (msg + "\nwith Exception:\n" + tr.getMessage()) : msg);
		}
		return -1;
	}
}
