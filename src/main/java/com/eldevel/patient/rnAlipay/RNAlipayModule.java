/*
 * Exposes Alipay H5 payment interception to JavaScript as the module RNAlipay. alipayH5 builds a
 * PayTask on the current activity, hands it the order string with the loading indicator on, and
 * reports back through the JavaScript callback once, with the return URL and result code taken
 * from the SDK's result model.
 */
package com.eldevel.patient.rnAlipay;

import android.app.Activity;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/*
* 支付宝RN插件
* */

public class RNAlipayModule extends ReactContextBaseJavaModule {
    public RNAlipayModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /*
    * 外部支持h5支付跳转
    *
    * */
    @ReactMethod
    public void alipayH5(final String orderStr, final Callback callback) {
        // If the payment call throws, the callback gets no return URL and the exception's message.
        try {
            // May be null when no activity is in the foreground; PayTask is built with it as is.
            Activity currentActivity = getCurrentActivity();
            boolean showLoading = true;
            final PayTask alipay = new PayTask(currentActivity);
            // The result arrives later in onPayResult, not as the value of this call, so the
            // callback is invoked from there.
            alipay.payInterceptorWithUrl(orderStr, showLoading, new H5PayCallback() {
                @Override
                public void onPayResult(H5PayResultModel result) {
                    // 支付结果返回
                    String returnUrl = result.getReturnUrl();
                    String resultCode = result.getResultCode();

                    // Passes two strings to JavaScript; either may be null if the SDK's result
                    // model leaves it unset.
                    callback.invoke(returnUrl, resultCode);
                }
            });

        } catch (Exception e) {
            // 支付拦截失败时回调错误信息
            callback.invoke(null, e.getMessage());
        }
    }

    @Override
    public String getName() {
        // The name JavaScript uses to find this module in NativeModules.
        return "RNAlipay";
    }



}
