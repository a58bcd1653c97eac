/*
 * Exposes the WeChat Open SDK to React Native as the module named RNWechat. JavaScript first calls
 * createWXAPI to build and register the API object for an app ID, and startPay then turns a JS map
 * into a PayReq and sends it through that object. Pay results arrive through onResp, with this
 * module acting as the SDK's event handler, and are forwarded to JavaScript as onWechat events.
 * They are forwarded only while addListener and removeListeners calls have left the listener count
 * above zero. The most recently constructed module is kept in a static field so other native code
 * can reach it and its API object.
 */
package com.eldevel.patient.wxapi;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.eldevel.reactnative.utils.LogHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RNWechatModule extends ReactContextBaseJavaModule implements IWXAPIEventHandler {

    final static String NAME = "RNWechat";
    private final static String TAG = "RNWechatModule";

    /**
     * Each constructor call overwrites this, so it refers to the newest module.
     */
    private static RNWechatModule INSTANCE;

    private IWXAPI api;
    private final Gson gson = new GsonBuilder().create();

    private final ReactApplicationContext context;

    private String appId;
    private String redirectUrl;
    /**
     * Counts JS subscriptions; sendEvent drops events while it is zero.
     */
    private int listenerCount = 0;

    public RNWechatModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
        INSTANCE = this;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void createWXAPI(String appId, Promise promise) {
        // WXAPIFactory is given the current activity as context; without one the promise is
        // rejected and appId and api keep their earlier values.
        if (getCurrentActivity() == null) {
            promise.reject(NAME, "This current activity is null.");
            return;
        }

        this.appId = appId;
        api = WXAPIFactory.createWXAPI(getCurrentActivity(), appId, true);
        // Resolves with the boolean that registerApp returns, so JS learns whether registration
        // succeeded.
        boolean state = api.registerApp(appId);
        promise.resolve(state);
    }


    /**
     * 开始微信支付
     */
    @ReactMethod
    public void startPay(ReadableMap map, Promise promise) {
        // Copies the ReadableMap into a plain HashMap so Gson can serialize it; the JSON is then
        // parsed into a PayReq, so a key that matches no PayReq field is silently dropped.
        Iterator<Map.Entry<String, Object>> iterator = map.getEntryIterator();
        Map<String, Object> paramMap = new HashMap<>();

        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            paramMap.put(entry.getKey(), entry.getValue());
        }

        Type gsonType = new TypeToken<Map<String, Object>>() {
        }.getType();
        String gsonString = gson.toJson(paramMap, gsonType);
        PayReq req = gson.fromJson(gsonString, PayReq.class);
        LogHelper.i(TAG, "开始微信 APP 支付 -> " + gson.toJson(req, PayReq.class));
        // api is null until createWXAPI succeeds; startPay before that is rejected.
        if (api == null) {
            promise.reject(NAME, "The api is null, call createWXAPI first.");
            return;
        }
        // Resolves with sendReq's return value, which says whether the request was handed off, not
        // whether payment succeeded; the outcome arrives later through onResp.
        boolean toReq = api.sendReq(req);
        promise.resolve(toReq);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        //Not use
    }

    @Override
    public void onResp(BaseResp baseResp) {
        //处理支付回调
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            LogHelper.i(TAG, "微信支付返回 -> errorCode=" + baseResp.errCode);
            // The event carries action pay_resp, the SDK error code and its error string, which JS
            // uses to tell pay results apart from other events.
            WritableMap payMap = Arguments.createMap();
            payMap.putString("action", "pay_resp");
            payMap.putInt("code", baseResp.errCode);

            payMap.putString("message", baseResp.errStr);
            sendEvent(payMap);
        }
    }

    public void sendEvent(WritableMap params) {
        // With no JS listener the event is dropped, not queued.
        if (listenerCount <= 0) return;
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onWechat", params);
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Clamped at zero so extra removals never make the count negative: a count of 1 minus 3
        // gives 0, not -2.
        listenerCount = Math.max(listenerCount - count, 0);
    }

    public static RNWechatModule getInstance() {
        return INSTANCE;
    }

    @ReactMethod
    public void addListener(String eventName) {
        listenerCount += 1;
    }

    public IWXAPI getApi() {
        return api;
    }

}
