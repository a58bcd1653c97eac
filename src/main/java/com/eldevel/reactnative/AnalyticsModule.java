/*
 * Bridges Umeng analytics and JPush lifecycle hooks to JavaScript under the module name Analytics.
 * preInit is static and needs only a Context: it reads the Umeng app key and channel from manifest
 * meta-data and pre-initialises the SDK, while launch later completes initialisation from
 * JavaScript. The static onResume and onPause forward activity lifecycle to both Umeng and JPush.
 * The remaining methods pass page names, event ids and account ids straight to MobclickAgent.
 */
package com.eldevel.reactnative;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.jpush.android.api.JPushInterface;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

/**
 * Analytics
 */
@ReactModule(name = AnalyticsModule.NAME)
public class AnalyticsModule extends ReactContextBaseJavaModule {
	private static final String TAG = AnalyticsModule.class.getName();

	public static final String NAME = "Analytics";
	/**
	 * Kept so onEvent and launch can pass the application context to the SDK.
	 */
	private ReactApplicationContext context;

	public static void preInit(Context context) {
		try {
			// GET_META_DATA is needed or info.metaData is not filled from the manifest's meta-data
			// entries.
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (null != info) {
				// A missing key yields null for the app key or channel.
				String appKey = info.metaData.getString("UMENG_APPKEY");
				String channel = info.metaData.getString("UMENG_CHANNEL");
				UMConfigure.preInit(context, appKey, channel);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Only a missing package name is caught here; the module still loads without
			// pre-initialisation.
			e.printStackTrace();
		}
	}

	public AnalyticsModule(ReactApplicationContext reactContext) {
		super(reactContext);
		this.context = reactContext;

	}

	@ReactMethod
	public void launch() {
		try {
			// 40000 ms, i.e. 40 seconds, set as the session-continuation interval before init.
			MobclickAgent.setSessionContinueMillis(40000);
			// Registers as a phone device; the third argument, a push secret, is passed as null.
			UMConfigure.init(context, UMConfigure.DEVICE_TYPE_PHONE, null);
		} catch (Exception e) {
			// Failures are handed to LogHelper.e and not reported to JavaScript, which gets no
			// result from this method.
			LogHelper.e(TAG, e);
		}

	}

	@ReactMethod
	public void setChannel(String channel) {
	}

	/**
	 * Both SDKs must see each resume to track sessions; pair every call with onPause for the same
	 * activity.
	 */
	public static void onResume(Activity activity) {
		MobclickAgent.onResume(activity);
		JPushInterface.onResume(activity);
	}

	public static void onPause(Activity activity) {
		MobclickAgent.onPause(activity);
		JPushInterface.onPause(activity);
	}

	/**
	 * 页面统计开始.
	 *
	 * @param category
	 * 页面名称
	 */
	@ReactMethod
	public void onPageStart(String category) {
		// Pair with onPageEnd using the same category string so the page duration is counted.
		MobclickAgent.onPageStart(category);
	}

	/**
	 * 页面统计结束.
	 *
	 * @param category
	 * 页面名称
	 */
	@ReactMethod
	public void onPageEnd(String category) {
		MobclickAgent.onPageEnd(category);
	}

	/**
	 * 自定义事件,数量统计.
	 *
	 * @param eventId
	 * 事件的ID
	 */
	@ReactMethod
	public void onEvent(String eventId){
		// Uses the application context kept at construction, not the current activity.
		MobclickAgent.onEvent(context,eventId);
	}

	/**
	 * 用户账号登录.
	 *
	 * @param puid
	 * 帐号ID
	 */
	@ReactMethod
	public void profileSignInWithPUID(String puid) {
		MobclickAgent.onProfileSignIn(puid);
	}

	/**
	 * 用户账号（profile）登录接口。调用登录接口后，可以自动为该账号下之后触发的自定义event，自动生成用户画像。
	 *
	 * @param provider
	 * 账号来源
	 * @param puid
	 * 用户账号ID
	 */
	@ReactMethod
	public void profileSignInWithPUIDWithProvider(String provider, String puid) {
		// provider names the account source and puid the account id, in that argument order.
		MobclickAgent.onProfileSignIn(provider, puid);
	}

	/**
	 *  profile登出接口。调用登出接口后，当前设备上的账号将登出，不再自动更新用户画像。
	 */
	@ReactMethod
	public void profileSignOff() {
		MobclickAgent.onProfileSignOff();
	}

	@Override
	public String getName() {
		return NAME;
	}
}
