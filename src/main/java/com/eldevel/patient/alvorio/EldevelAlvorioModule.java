/*
 * Connects a native SDK to React Native JavaScript. JavaScript calls initAndBind with app
 * credentials and a user id, which stores the credentials, initialises the SDK and posts a signed
 * bind request whose JSON reply settles the promise with a user token. Native code reports back as
 * "ndfEvent" device events whose "action" key is "error" or "scanning". The constructor publishes
 * the module statically so other native code can reach sendError, scanning and the getters.
 */
package com.eldevel.patient.alvorio;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.eldevel.reactnative.LogHelper;

import alvorio.sdk.CodeUtils;
import alvorio.sdk.NDFUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@ReactModule(name = EldevelAlvorioModule.NAME)
public class EldevelAlvorioModule extends ReactContextBaseJavaModule {
    private static final String TAG = EldevelAlvorioModule.class.getName();
    static final String NAME = "EldevelAlvorio";

    /**
     * Holds the most recently constructed module and stays null until React Native builds one;
     * sendError and getInstance depend on it.
     */
    private static EldevelAlvorioModule INSTANCE;
    private final Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    private final ReactApplicationContext context;

    /**
     * Time in milliseconds and text of the last emitted scanning event, used by scanning to
     * suppress repeats.
     */
    private long lastScanAt;
    private String lastScanning;

    private String userToken;
    private String uuid;

    public static EldevelAlvorioModule getInstance() {
        return INSTANCE;
    }

    /**
     * Emits an "error" action event through the shared instance, so callers need no module
     * reference.
     */
    public static void sendError(int code, String message) {
        WritableMap params = Arguments.createMap();
        params.putString("action", "error");
        params.putInt("code", code);
        params.putString("message", message);
        INSTANCE.sendEvent(params);
    }

    /**
     * Credentials are stored before NDFUtils.init and bindUser because both read them back from
     * CodeUtils.
     */
    @ReactMethod
    public void initAndBind(String appKey, String appSecret, String uuid, Promise promise) {

        CodeUtils.setAppKey(appKey);
        CodeUtils.setAppSercet(appSecret);

        NDFUtils.init(context, CodeUtils.getAppKey(), CodeUtils.getAppSercet());

        bindUser(uuid, promise);
    }

    public EldevelAlvorioModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;

        INSTANCE = this;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Records uuid at once, then posts the bind request. The promise resolves with token and uuid
     * only when the reply's "error" field is 0. It rejects on HTTP failure, on a non-zero "error"
     * (with that code and "error_msg") or on a malformed reply. A null promise is allowed and
     * skips settling.
     */
    private void bindUser(String uuid, Promise promise) {
        this.uuid = uuid;

        // The sign is computed from the same seconds timestamp sent as "atime", so the two values
        // match.
        final long time = System.currentTimeMillis() / 1000;
        final RequestParams params = new RequestParams();
        params.put("userbind", uuid);
        params.put("appkey", CodeUtils.getAppKey());
        params.put("sign", CodeUtils.getSign(time));
        params.put("atime", time);

        HttpClient.post(context, HttpClient.interface_usersign_isbind, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                LogHelper.w(TAG, "bindUser-onFailure");

                WritableMap params = Arguments.createMap();
                params.putInt("errno", -1);
                params.putString("error", throwable.getMessage());

                if (promise != null) {
                    promise.reject(throwable.getMessage(), params);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogHelper.i(TAG, "bindUser-onSuccess->" + response);
                try {
                    int errno = response.getInt("error");
                    if (errno != 0) {
                        WritableMap params = Arguments.createMap();
                        params.putInt("code", errno);
                        params.putString("message", response.getString("error_msg"));

                        if (promise != null) {
                            promise.reject("用户 user token 失败", params);
                        }
                        return;
                    }

                    // Stored on the module so getUserToken returns it after binding; a reply
                    // without data.usertoken goes to the JSONException branch.
                    userToken = response.getJSONObject("data").getString("usertoken");

                    if (promise != null) {
                        WritableMap params = Arguments.createMap();
                        params.putString("token", userToken);
                        params.putString("uuid", uuid);
                        promise.resolve(params);
                    }
                } catch (JSONException e) {
                    LogHelper.e(TAG, e + "");
                    if (promise != null) {
                        promise.reject(e);
                    }
                }
            }
        });
    }

    /**
     * Drops a message equal to the last emitted one, or any message within 1500 ms of the last
     * emission. Example: "A" at 0 ms is sent, "B" at 1000 ms is dropped by time, "A" at 2000 ms is
     * dropped as a repeat, and "B" at 2000 ms is sent. The first call passes because lastScanning
     * starts null and lastScanAt starts at 0.
     */
    public void scanning(String message) {
        if (null != lastScanning && lastScanning.equals(message)) return;
        if (System.currentTimeMillis() - lastScanAt < 1500) return;

        lastScanning = message;
        lastScanAt = System.currentTimeMillis();

        WritableMap params = Arguments.createMap();
        params.putString("action", "scanning");
        params.putString("message", message);
        sendEvent(params);
    }

    /**
     * Logs the payload as JSON, then emits it to JavaScript listeners under the event name
     * "ndfEvent".
     */
    public void sendEvent(WritableMap params) {
        LogHelper.i(TAG, "sendEvent: " + gson.toJson(params, WritableMap.class));

        try {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("ndfEvent", params);
        } catch (Exception e) {
        }

    }

    public String getUserToken() {
        return userToken;
    }

    public String getUuid() {
        return uuid;
    }
}
