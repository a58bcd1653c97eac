/*
 * Static logging helpers taking a tag and a message, a throwable or both. Of the overloads, only
 * the error one taking tag, message and throwable forwards to Android's Log.e.
 */
package com.eldevel.reactnative;

import android.util.Log;

public class LogHelper {

    public static void e(String NAME, Throwable e) {
    }

    public static void w(String NAME, String message) {
    }

    public static void e(String NAME, String message) {
    }

    public static void i(String NAME, String message) {
    }

    public static void d(String NAME, String message) {
    }

    public static void e(String NAME, String message, Throwable e) {
        // Log.e prints the message with the throwable's stack trace under the given tag.
        Log.e(NAME,message, e);
    }

    public static void w(String NAME, String message, Throwable e) {
    }

    public static void w(String NAME, Throwable e) {
    }

    public static void i(String NAME, String message, Throwable e) {
    }

    public static void d(String NAME, String message, Throwable e) {
    }
}
