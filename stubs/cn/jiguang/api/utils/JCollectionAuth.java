/*
 * Stand-in for the JPush SDK's JCollectionAuth (cn.jiguang.api.utils): the user's consent to push
 * data collection, kept in the app's "jpush" SharedPreferences. Consent given after
 * JPushInterface.init lets the waiting registration go ahead, as in JPush.
 */
package cn.jiguang.api.utils;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

public class JCollectionAuth {

    public static void setAuth(Context context, boolean auth) {
        context.getApplicationContext().getSharedPreferences("jpush", Context.MODE_PRIVATE)
                .edit().putBoolean("auth", auth).commit();
        if (auth) JPushInterface.register(context);
    }

    public static boolean getAuth(Context context) {
        return context.getApplicationContext().getSharedPreferences("jpush", Context.MODE_PRIVATE)
                .getBoolean("auth", false);
    }
}
