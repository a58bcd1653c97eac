/*
 * Wraps android.util.Log so that messages are written only when BuildConfig.DEBUG is true, checked
 * on every call. Each overload passes its arguments straight through to the matching Log method.
 * The single exception is e(tag, message, throwable), which logs in every build.
 */
package com.eldevel.reactnative.nlstts;

import android.util.Log;

public class LogHelper {
    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String message, Throwable throwable) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, message, throwable);
        }
    }

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String message, Throwable throwable) {
        if (BuildConfig.DEBUG) {
            Log.i(tag, message, throwable);
        }
    }

    public static void w(String tag, String message) {
        if (BuildConfig.DEBUG) {
            Log.w(tag, message);
        }
    }

    public static void w(String tag, Throwable ex) {
        if (BuildConfig.DEBUG) {
            Log.w(tag, ex);
        }
    }

    public static void w(String tag, String message, Throwable throwable) {
        if (BuildConfig.DEBUG) {
            Log.w(tag, message, throwable);
        }
    }

    /**
     * Unlike every other method here, this overload logs in release builds as well.
     */
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void e(String tag, String message) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, message);
        }
    }

    /**
     * The throwable's message becomes the log text, so throwable must not be null.
     */
    public static void e(String tag, Throwable throwable) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, throwable.getMessage(), throwable);
        }
    }
}
