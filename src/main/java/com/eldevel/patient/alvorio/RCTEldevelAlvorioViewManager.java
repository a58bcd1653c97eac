package com.eldevel.patient.alvorio;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * The strip scan view for JavaScript: prop getDetail, commands startScan and stopScan.
 */
public class RCTEldevelAlvorioViewManager extends SimpleViewManager<EldevelAlvorioView> {
    /**
     * JavaScript has to use this exact name to get this view.
     */
    static final String NAME = "RCTEldevelAlvorioView";

    private final ReactApplicationContext reactContext;

    public RCTEldevelAlvorioViewManager(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return NAME;
    }

    @NonNull
    @Override
    protected EldevelAlvorioView createViewInstance(@NonNull ThemedReactContext context) {
        // Each JavaScript component instance gets its own new view.
        return new EldevelAlvorioView(context);
    }

    @ReactProp(name = "getDetail")
    public void setGetDetail(EldevelAlvorioView view, boolean getDetail) {
        view.setGetDetail(getDetail);
    }

    @Override
    public void receiveCommand(@NonNull EldevelAlvorioView view, String commandId, @Nullable ReadableArray args) {
        switch (commandId) {
            case "startScan":
                view.startScan();
                break;
            case "stopScan":
                view.stopScan();
                break;
            default:
                break;
        }
    }
}
