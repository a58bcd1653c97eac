/*
 * Registers the TTS module with React Native and supplies no views. Each call to
 * createNativeModules makes a new module, which becomes the one the static onPause and onDestroy
 * reach.
 */
package com.eldevel.reactnative.nlstts;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class EldevelNlsTtsPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new EldevelNlsTtsModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
