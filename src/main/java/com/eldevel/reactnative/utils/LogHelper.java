/*
 * Static helpers mirroring android.util.Log's level-named overloads; only the error overload
 * taking a message and throwable writes output, while every other overload has an empty body.
 */
package com.eldevel.reactnative.utils;

import android.util.Log;

public class LogHelper {

	public static void i(String tag, String msg) {
	}
	public static void i(String tag, String msg, Throwable throwable) {
	}

	public static void d(String tag, String msg) {
	}

	public static void d(String tag, String msg, Throwable throwable) {
	}

	public static void w(String tag, String msg) {
	}

	public static void w(String tag, String msg, Throwable throwable) {
	}

	public static void w(String tag, Throwable throwable) {
	}

	public static void e(String tag, String msg) {
	}

	/**
	 * Passes straight to Log.e, which logs at error priority and appends the throwable's stack
	 * trace.
	 */
	public static void e(String tag, String msg, Throwable throwable) {
		Log.e(tag, msg, throwable);
	}

	public static void e(String tag, Throwable throwable) {
	}

}
