/*
 * Writes app log lines under one tag. Log writes at info level and logCrashLyticsLog at debug
 * level, and getStackTrace turns a throwable into text that either can log.
 */
package com.lorranix.android;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Crash and breadcrumb logging through android.util.Log.
 */
public class CrashReporter {

	private static final String TAG = "CrashReporter";

	public static void Log(String message) {
		// String.valueOf turns a null message into "null" rather than failing.
		android.util.Log.i(TAG, String.valueOf(message));
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static void logCrashLyticsLog(String message) {
		android.util.Log.d(TAG, String.valueOf(message));
	}
}
