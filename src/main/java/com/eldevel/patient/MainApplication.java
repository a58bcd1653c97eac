package com.eldevel.patient;

import android.app.Application;

import com.eldevel.patient.alvorio.EldevelAlvorioPackage;
import com.eldevel.patient.rnAlipay.RNAlipayPackage;
import com.eldevel.patient.wxapi.RNWechatPackage;
import com.eldevel.reactnative.AnalyticsModule;
import com.eldevel.reactnative.EldevelPackage;
import com.eldevel.reactnative.nlstts.EldevelNlsTtsPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.Arrays;
import java.util.List;

/**
 * The app: React Native's host with this app's packages, and the analytics pre-init.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost reactNativeHost = new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Always false, so the bundled JavaScript is loaded rather than a development server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Every native module and view that JavaScript uses has to come from one of these
            // packages; MainReactPackage supplies React Native's own.
            return Arrays.asList(
                    new MainReactPackage(),
                    new EldevelPackage(),
                    new EldevelAlvorioPackage(),
                    new RNWechatPackage(),
                    new EldevelNlsTtsPackage(),
                    new RNAlipayPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            // Name of the bundle's entry module; it has to match the JavaScript entry file.
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SoLoader must be initialised before React Native loads its native libraries; false means
        // no native exopackage.
        SoLoader.init(this, false);
        AnalyticsModule.preInit(this);
    }
}
