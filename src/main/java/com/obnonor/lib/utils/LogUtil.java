package com.obnonor.lib.utils;

import android.util.Log;

/**
 * Writes to android.util.Log under one tag for the whole app. Messages below the level given to
 * setup() are dropped.
 */
public class LogUtil {

	public enum DebugLevel {
		VERBOSE, DEBUG, INFO, WARN, ERROR, NONE
	}

	private static String sTag = "LogUtil";
	private static DebugLevel sLevel = DebugLevel.VERBOSE;

	public static void setup(DebugLevel level, String tag) {
		sLevel = level;
		sTag = tag;
	}

	private static boolean enabled(DebugLevel level) {
		return level.ordinal() >= sLevel.ordinal();
	}

	public static void v(String msg) {
		if (enabled(DebugLevel.VERBOSE)) Log.v(sTag, msg);
	}

	public static void d(String msg) {
		d(sTag, msg);
	}

	public static void d(String tag, String msg) {
		if (enabled(DebugLevel.DEBUG)) Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (enabled(DebugLevel.INFO)) Log.i(tag, msg);
	}

	public static void w(String msg) {
		if (enabled(DebugLevel.WARN)) Log.w(sTag, msg);
	}

	public static void e(String msg) {
		if (enabled(DebugLevel.ERROR)) Log.e(sTag, msg);
	}
}
