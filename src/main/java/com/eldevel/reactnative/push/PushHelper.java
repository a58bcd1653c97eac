/*
 * Sets up the JPush SDK and the app's notification channels. init, called by PushModule.launch,
 * turns off SDK debug logging, initializes JPush, logs the current registration ID and then
 * creates the channels. onStart and onStop are empty hooks that both activities call from their
 * lifecycle methods.
 */
package com.eldevel.reactnative.push;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import cn.jpush.android.api.JPushInterface;

import com.eldevel.reactnative.LogHelper;

public class PushHelper {

    private static final String TAG = PushHelper.class.getName();

    static void init(Context context) {

        // 关闭调试日志
        JPushInterface.setDebugMode(false);
        // 加载极光SDK

        JPushInterface.init(context);

        // May still be empty right after init; BaseActivity keeps polling until an ID is
        // available.
        String RegistrationID = JPushInterface.getRegistrationID(context);
        LogHelper.i(TAG, "RegistrationID: " + RegistrationID);
        initChannel(context);

    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    /**
     * On API 26 and later, creates three groups and three high-importance channels with ids
     * eldevel, eldevel_v3 and eldevel_subscribe, each channel in the group of the same id, with
     * lights, vibration and badges enabled. Earlier versions have no channels, so nothing is done.
     * Recreating an existing channel on every launch does not reset importance or other settings
     * the user has changed.
     */
    private static void initChannel(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return;
            }

            NotificationChannelGroup groupV2 = new NotificationChannelGroup("eldevel", "服务提醒");
            manager.createNotificationChannelGroup(groupV2);
            NotificationChannel channelV2 = new NotificationChannel("eldevel", "服务提醒",
                    NotificationManager.IMPORTANCE_HIGH);
            channelV2.setGroup(groupV2.getId());
            channelV2.enableLights(true);
            channelV2.enableVibration(true);

            channelV2.setShowBadge(true);
            // Bubbles and Do Not Disturb bypass are applied only on API 29 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                channelV2.setAllowBubbles(true);
                channelV2.setBypassDnd(true);
            }

            manager.createNotificationChannel(channelV2);
            NotificationChannelGroup groupV3 = new NotificationChannelGroup("eldevel_v3", "服务提醒");
            manager.createNotificationChannelGroup(groupV3);
            NotificationChannel channelV3 = new NotificationChannel("eldevel_v3", "服务提醒",
                    NotificationManager.IMPORTANCE_HIGH);
            channelV3.setGroup(groupV3.getId());
            channelV3.enableLights(true);
            channelV3.enableVibration(true);
            channelV3.setShowBadge(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                channelV3.setAllowBubbles(true);
                channelV3.setBypassDnd(true);
            }
            manager.createNotificationChannel(channelV3);
            // The subscription channel differs from the other two only in its id and name.
            NotificationChannelGroup subscribeChannelGroup = new NotificationChannelGroup("eldevel_subscribe", "订阅提醒");
            manager.createNotificationChannelGroup(subscribeChannelGroup);
            NotificationChannel channelSubscribe = new NotificationChannel("eldevel_subscribe", "订阅提醒",
                    NotificationManager.IMPORTANCE_HIGH);
            channelSubscribe.setGroup(subscribeChannelGroup.getId());
            channelSubscribe.enableLights(true);
            channelSubscribe.enableVibration(true);
            channelSubscribe.setShowBadge(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                channelSubscribe.setAllowBubbles(true);
                channelSubscribe.setBypassDnd(true);
            }

            manager.createNotificationChannel(channelSubscribe);
        }
    }

}
