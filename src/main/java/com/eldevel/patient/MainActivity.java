package com.eldevel.patient;

import android.os.Bundle;
import android.view.ViewGroup;

import com.eldevel.patient.databinding.LayoutMainBinding;
import com.eldevel.reactnative.activity.BaseActivity;
import com.eldevel.reactnative.nlstts.EldevelNlsTtsModule;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/**
 * The launcher: the React Native app in layout_main's rnLayout, with the React lifecycle handed on.
 */
public class MainActivity extends BaseActivity implements DefaultHardwareBackBtnHandler {
    /** The component that the JavaScript app registers. */
    static final String COMPONENT_NAME = "patient";

    private ReactInstanceManager reactInstanceManager;
    private ReactRootView reactRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutMainBinding binding = LayoutMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Taken from the application's ReactNativeHost, so it outlives this activity; the calls
        // below only attach this activity to it and detach it.
        reactInstanceManager = ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
        reactRootView = new ReactRootView(this);
        reactRootView.startReactApplication(reactInstanceManager, COMPONENT_NAME, null);
        binding.rnLayout.addView(reactRootView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing this as the back handler lets React call invokeDefaultOnBackPressed when
        // JavaScript does not consume a back press.
        reactInstanceManager.onHostResume(this, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        reactInstanceManager.onHostPause(this);
        EldevelNlsTtsModule.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        reactInstanceManager.onHostDestroy(this);
        reactRootView.unmountReactApplication();
        EldevelNlsTtsModule.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back presses go to JavaScript first; super.onBackPressed runs only through
        // invokeDefaultOnBackPressed.
        reactInstanceManager.onBackPressed();
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }
}
