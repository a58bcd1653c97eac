/*
 * Registers OpenSettingsModule with React Native, supplying that single native module and no view
 * managers; the package must be in the application's package list for JavaScript to see the
 * module.
 */
package com.eldevel.patient.opensettings;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class OpenSettingsPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
        return Collections.singletonList(new OpenSettingsModule(reactApplicationContext));
    }

}
