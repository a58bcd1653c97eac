/*
 * Registers the bridge module and a native view manager with React Native, so adding this package
 * to the host app's package list exposes both to JavaScript.
 */
package com.eldevel.patient.alvorio;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public class EldevelAlvorioPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return List.of(new EldevelAlvorioModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return List.of(new RCTEldevelAlvorioViewManager(reactContext));
    }

}
