/*
 * Lets JavaScript open the system wireless and network settings screen from the current activity.
 * The callback reports the outcome once: false when no activity is available, true once the screen
 * is launched, or the exception's message if launching throws.
 */
package com.eldevel.reactnative;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

/**
 * 打开系统设置
 */
@ReactModule(name = OpenSettingsModule.NAME)
public class OpenSettingsModule extends ReactContextBaseJavaModule {


  public static final String NAME = "OpenSettings";

  /**
   * The callback gets a boolean or a string, so JavaScript must check its type.
   */
  @ReactMethod
  public void openNetworkSettings(Callback callback) {
    // Null while the app has no foreground activity; startActivity needs a live activity here.
    Activity activity = getCurrentActivity();
    if (activity == null) {
      callback.invoke(false);
      return;
    }
    try {
      // Opens the wireless and network settings screen.
      Intent intent = new Intent(
        Settings.ACTION_WIRELESS_SETTINGS);
      activity.startActivity(intent);
      // True means the intent was handed to the system, not that the user changed anything.
      callback.invoke(true);
    }catch (Exception e){
      // The message may be null for some exceptions, in which case JavaScript receives null.
      callback.invoke(e.getMessage());
    }
  }

  public OpenSettingsModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }
}
