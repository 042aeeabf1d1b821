/*
 * Formats and writes plugin log lines under Config.TAG. Each method does nothing unless
 * Config.LOG_ENABLED is set, and checks it on every call, so logging can be switched on at
 * runtime.
 */
package com.zalvivan.photoplugin.util;

import android.util.Log;

/**
 * <p> Logger functions </p>
 */
public final class Logger {
	
	/**
	 * <p> log method entry </p>
	 */
	public static void logMethodEntry(String className, String methodName)
	{
		// Logs the bare call with empty parentheses, for example
		// UnityAndroidPluginActivity.onCreate().
		logMethodCallWithStrings(className, methodName, null);
	}
	
	/*
	 * Convenient method to log method call with values of the given parameters
	 */
	public static void logMethodCall(String className, String methodName, Object[] parameters) {
		// Builds Class.method(a, b) at verbose level. A null array gives empty parentheses and
		// null elements print as NULL!!, so requestCode 200, resultCode -1 and null data log as
		// PhotoConnector.OnActivityResult(200, -1, NULL!!).
		if (Config.LOG_ENABLED) {
			StringBuilder sb = new StringBuilder(className);
			sb.append(".").append(methodName).append("(");
			if (parameters != null) {
				boolean first = true;
				for (int i = 0; i < parameters.length; i++) {
					if (!first) {
						sb.append(", ");
					}
					if (parameters[i] != null) {
						if (parameters[i].getClass().isPrimitive()) {
							sb.append(parameters[i]);
						}
						else {
							sb.append(parameters[i].toString());
						}
					}
					else {
						sb.append("NULL!!");
					}
					first = false;
				}
			}
			sb.append(")");
			Log.v(Config.TAG, sb.toString());
		}
	}

	/*
	 * Convenient method to log method call with values of the given parameters
	 */
	public static void logMethodCallWithStrings(String className, String methodName, String[] parameters) {
		// Uses the same format, but null elements print as null through StringBuilder.append.
		if (Config.LOG_ENABLED) {
			StringBuilder sb = new StringBuilder(className);
			sb.append(".").append(methodName).append("(");
			if (parameters != null) {
				boolean first = true;
				for (int i = 0; i < parameters.length; i++) {
					if (!first) {
						sb.append(", ");
					}
					sb.append(parameters[i]);
					first = false;
				}
			}
			sb.append(")");
			Log.v(Config.TAG, sb.toString());
		}
	}


	public static void logDebug(String msg) {
		// Writes at debug level, unlike the verbose method-call lines.
		if (Config.LOG_ENABLED) {
			Log.d(Config.TAG, msg);
		}
	}

	private static void logDebugError(String msg, Throwable tr) {
		if (Config.LOG_ENABLED) {
			Log.d(Config.TAG, msg, tr);
		}
	}	

	private static void logVerbose(String msg) {
		if (Config.LOG_ENABLED) {
			Log.v(Config.TAG, msg);
		}
	}

	private static void logVerboseError(String msg, Throwable tr) {
		if (Config.LOG_ENABLED) {
			Log.v(Config.TAG, msg, tr);
		}
	}	

	private static void logInfo(String msg) {
		if (Config.LOG_ENABLED) {
			Log.i(Config.TAG, msg);
		}
	}

	private static void logInfoError(String msg, Throwable tr) {
		if (Config.LOG_ENABLED) {
			Log.i(Config.TAG, msg, tr);
		}
	}	

	private static void logPerformance(String msg) {
		if (Config.LOG_ENABLED) {
			StringBuilder sb = new StringBuilder("[PERFORMANCE] ").append(msg);		
			Log.d(Config.TAG, sb.toString());
		}
	}	
	
}
