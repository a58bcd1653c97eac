/*
 * Supplies the device id for the engine's init parameters, read from Build.SERIAL.
 */
package com.eldevel.reactnative.nlstts;

import android.os.Build;

public class Utils {
    public static String getDeviceId() {
        return Build.SERIAL;
    }
}
