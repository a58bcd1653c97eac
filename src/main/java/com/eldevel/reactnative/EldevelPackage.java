/*
 * Registers this library's native modules with React Native and contributes no view managers. Each
 * createNativeModules call builds fresh instances of all five modules for the given context,
 * although EldevelModule keeps only its first instance as the static module.
 */
package com.eldevel.reactnative;

import android.content.Context;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.eldevel.reactnative.push.PushModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * EldevelPackage
 */
public class EldevelPackage implements ReactPackage {

	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		// Every module registered here must return a distinct name from getName.
		List<NativeModule> modules = new ArrayList<>();
		modules.add(new EldevelModule(reactContext));
		modules.add(new AnalyticsModule(reactContext));
		modules.add(new FileOpenerModule(reactContext));
		modules.add(new OpenSettingsModule(reactContext));
		modules.add(new PushModule(reactContext));
		return modules;
	}

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		// An immutable empty list, since the library adds no native views.
		return Collections.emptyList();
	}

	private void startService(Context context) {
	}
}
