/*
 * Stand-in for the JPush Android SDK's JPushInterface (cn.jpush.android.api), which no registry
 * here serves. It keeps each app's push state in the app's own SharedPreferences ("jpush"): the
 * registration id it gives once collection consent was given (cn.jiguang.api.utils.JCollectionAuth),
 * stop/resume, alias, silence time, channel, badge number and the notification opens reported.
 * It reaches no push server.
 */
package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import cn.jiguang.api.utils.JCollectionAuth;

import java.util.UUID;

public class JPushInterface {

    private static boolean debugMode;

    static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Registers the app once consent was given; until then the registration waits for it. */
    public static void init(Context context) {
        preferences(context).edit().putBoolean("initialized", true).commit();
        register(context);
    }

    /** Gives the app a registration id when it was initialised with consent; the id is kept. */
    public static void register(Context context) {
        SharedPreferences preferences = preferences(context);
        if (!preferences.getBoolean("initialized", false) || !JCollectionAuth.getAuth(context)) return;
        if (!preferences.contains("registration_id")) {
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            preferences.edit().putString("registration_id", id).commit();
        }
    }

    public static String getRegistrationID(Context context) {
        if (!JCollectionAuth.getAuth(context)) return "";
        return preferences(context).getString("registration_id", "");
    }

    public static void setAlias(Context context, int sequence, String alias) {
        preferences(context).edit().putString("alias", alias).commit();
    }

    public static void deleteAlias(Context context, int sequence) {
        preferences(context).edit().remove("alias").commit();
    }

    /** JPush answers alias queries through its message service; the kept alias is returned here. */
    public static String getAlias(Context context, int sequence) {
        return preferences(context).getString("alias", "");
    }

    public static void setSilenceTime(Context context, int startHour, int startMinute, int endHour, int endMinute) {
        preferences(context).edit()
                .putString("silence_time", startHour + ":" + startMinute + "-" + endHour + ":" + endMinute)
                .commit();
    }

    public static void stopPush(Context context) {
        preferences(context).edit().putBoolean("stopped", true).commit();
    }

    public static void resumePush(Context context) {
        preferences(context).edit().putBoolean("stopped", false).commit();
    }

    public static boolean isPushStopped(Context context) {
        return preferences(context).getBoolean("stopped", false);
    }

    public static void setChannel(Context context, String channel) {
        preferences(context).edit().putString("channel", channel).commit();
    }

    public static void setBadgeNumber(Context context, int badgeNumber) {
        preferences(context).edit().putInt("badge_number", badgeNumber).commit();
    }

    /** 1 when the system lets this app post notifications, 0 otherwise. */
    public static int isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled() ? 1 : 0;
    }

    public static void goToAppNotificationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Records the open: the count and the last message id and push channel. */
    public static void reportNotificationOpened(Context context, String msgId, byte whichPushSDK) {
        SharedPreferences preferences = preferences(context);
        preferences.edit()
                .putInt("opened_count", preferences.getInt("opened_count", 0) + 1)
                .putString("opened_msg_id", msgId)
                .putInt("opened_push_sdk", whichPushSDK)
                .commit();
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
