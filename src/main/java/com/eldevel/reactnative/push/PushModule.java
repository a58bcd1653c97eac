/*
 * Exposes JPush to JavaScript as the native module Push and carries events back. The constructor
 * records itself in a static field so BaseActivity can reach it. launch initializes JPush through
 * PushHelper and sets the init flag that BaseActivity waits for, and sendEvent emits device events
 * named sendEvent. The remaining methods forward their arguments to JPushInterface with the
 * application context, resolving or rejecting a Promise where a result is needed.
 */
package com.eldevel.reactnative.push;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.eldevel.reactnative.LogHelper;

@ReactModule(name = PushModule.NAME)
public class PushModule extends ReactContextBaseJavaModule {
    private static final String TAG = PushModule.class.getName();
    public static final String NAME = "Push";
    private ReactApplicationContext reactContext;
    /**
     * Holds the most recently constructed instance; a new instance replaces it, and its init
     * starts false again until launch is called.
     */
    private static PushModule module;
    private Context appContext;
    private boolean init = false;

    public static PushModule getModule() {
        return module;
    }

    /**
     * False until launch has run on the current instance, which keeps BaseActivity's registration
     * poll waiting.
     */
    public static boolean isInit() {
        return module != null && module.init;
    }

    public PushModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.appContext = reactContext.getApplicationContext();
        module = this;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void launch() {
        PushHelper.init(this.appContext);
        this.init = true;
    }

    /**
     * sequence is passed through to JPush to tag the asynchronous request; these alias calls
     * return no result to JavaScript.
     */
    @ReactMethod
    public void setAlias(int sequence, String alias) {
        JPushInterface.setAlias(this.appContext, sequence, alias);
    }

    @ReactMethod
    public void delAlias(int sequence) {
        JPushInterface.deleteAlias(this.appContext, sequence);
    }

    @ReactMethod
    public void getAlias(int sequence) {
        JPushInterface.getAlias(this.appContext, sequence);
    }

    @ReactMethod
    public void getDeviceToken(Promise promise) {
        try {
            String RegistrationID = JPushInterface.getRegistrationID(appContext);
            // Empty until JPush has finished registering; the promise is then rejected with the
            // class name as the error code.
            if (TextUtils.isEmpty(RegistrationID)) {
                promise.reject(TAG, new Error("get registration id is error."));
            } else {
                promise.resolve(RegistrationID);
            }
        } catch (Exception e) {
            promise.reject(TAG, e);
        }
    }

    @ReactMethod
    public void setSilenceTime(int startHour, int startMinute, int endHour, int endMinute) {
        JPushInterface.setSilenceTime(this.appContext, startHour, startMinute, endHour, endMinute);
    }

    @ReactMethod
    public void stopPush() {
        JPushInterface.stopPush(this.appContext);
    }

    @ReactMethod
    public void resumePush() {
        JPushInterface.resumePush(this.appContext);
    }

    @ReactMethod
    public void pushStopped(Promise promise) {
        try {
            promise.resolve(JPushInterface.isPushStopped(this.appContext));
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void setChannel(String channelId) {
        JPushInterface.setChannel(this.appContext, channelId);
    }

    @ReactMethod
    public void setBadgeNumber(int badgeNumber) {
        LogHelper.i(TAG, "setBadgeNumber: " + badgeNumber);
        JPushInterface.setBadgeNumber(this.appContext, badgeNumber);
    }

    @ReactMethod
    public void isNotificationEnabled(Promise promise) {
        try {
            promise.resolve(JPushInterface.isNotificationEnabled(this.appContext));
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    @ReactMethod
    public void goToAppNotificationSettings() {
        JPushInterface.goToAppNotificationSettings(this.appContext);
    }

    /**
     * Payloads come from BaseActivity.onPush: action token with a string body, or action
     * notification with a map body.
     */
    public void sendEvent(WritableMap params) {
        this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("sendEvent", params);
    }
}
