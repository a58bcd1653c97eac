package com.eldevel.patient.rnAlipay;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the Alipay module with React Native; it provides no views.
 */
public class RNAlipayPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        RNAlipayModule alipayModule = new RNAlipayModule(reactContext);
        // A fixed-size list that holds the single module.
        List<NativeModule> modules = Arrays.<NativeModule>asList(alipayModule);
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No views, so JavaScript reaches Alipay only through the module's methods.
        return Collections.emptyList();
    }

}
