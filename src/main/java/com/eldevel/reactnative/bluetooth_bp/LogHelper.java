/*
 * Logging facade shaped like android.util.Log. Every overload discards its arguments except e with
 * a message and a throwable, which forwards to Log.e.
 */
package com.eldevel.reactnative.bluetooth_bp;

import android.util.Log;

@SuppressWarnings("unused")
public class LogHelper {
    public static void d(String TAG, String message) {
    }

    public static void d(String TAG, String message, Throwable throwable) {
    }

    public static void i(String TAG, String message) {
    }

    public static void i(String TAG, String message, Throwable throwable) {
    }

    public static void w(String TAG, String message) {
    }

    public static void w(String TAG, String message, Throwable throwable) {
    }

    public static void w(String TAG, Throwable throwable) {
    }

    public static void e(String TAG, String message) {
    }

    public static void e(String TAG, Throwable throwable) {
    }

    /**
     * The only call that reaches Log; error messages logged without a throwable are dropped.
     */
    public static void e(String TAG, String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
