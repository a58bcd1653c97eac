/*
 * A React Native module that lets JavaScript open the system wireless and network settings from
 * the current activity. openNetworkSettings reports through its callback: false with no current
 * activity, true after launching, or the exception message if launching fails.
 */
package com.eldevel.patient.opensettings;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class OpenSettingsModule extends ReactContextBaseJavaModule {


    /**
     * JavaScript reaches this module as NativeModules.OpenSettings.
     */
    @Override
    public String getName() {
        return "OpenSettings";
    }

    public OpenSettingsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void openNetworkSettings(Callback callback) {
        Activity mCurrentActivity = getCurrentActivity();
        if (mCurrentActivity == null) {
            callback.invoke(false);
            return;
        }
        try {
            // This action opens the wireless and network settings screen.
            Intent in = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            mCurrentActivity.startActivity(in);
            // The callback can receive a boolean or a string, so JavaScript must check the type.
            callback.invoke(true);
        } catch (Exception e) {
            callback.invoke(e.getMessage());
        }
    }
}
