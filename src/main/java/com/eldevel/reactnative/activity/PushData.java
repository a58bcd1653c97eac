/*
 * Extracts a JPush notification payload into message id, vendor code, title, content and extras.
 * The payload is a JSON object taken from the intent's data URI or its JMessageExtra extra. The
 * Intent constructor also reports the notification as opened to JPush, while the String
 * constructor only parses and lets JSONException escape. If no payload is found or parsing fails,
 * the string fields stay null and toString returns "null".
 */
package com.eldevel.reactnative.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.eldevel.reactnative.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PushData {
    private static final String TAG = PushData.class.getName();

    private static final String KEY_WHICH_PUSH_SDK = "rom_type"; // 厂商id
    private static final String KEY_MSGID = "msg_id"; // msgId
    private static final String KEY_TITLE = "n_title"; // 通知栏标题
    private static final String KEY_CONTENT = "n_content"; // 通知栏内容
    private static final String KEY_EXTRAS = "n_extras"; // 通知栏附加字段
    private static final String KEY_SHOW_TYPE = "show_type"; // 通知展示类型

    private String msgId;
    private String title;
    private String content;
    private String extras;
    private JSONObject jsonObject;
    private byte whichPushSDK;

    public PushData(Intent intent, Activity activity) {

        if (intent == null) {
            return;
        }
        String uriString = null;
        if (intent.getData() != null)
            uriString = intent.getData().toString();
        // The data URI takes precedence; the JMessageExtra extra is read only when there is no URI
        // or it is empty.
        if (TextUtils.isEmpty(uriString)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                uriString = bundle.getString("JMessageExtra");
            }
        }
        LogHelper.i(TAG, "msg content is " + uriString);
        if (TextUtils.isEmpty(uriString))
            return;

        try {
            parse(uriString);

            // 上报点击事件（可选）
            JPushInterface.reportNotificationOpened(activity, getMsgId(), getWhichPushSDK());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PushData(String json) throws JSONException {
        parse(json);
    }

    private PushData() {

    }

    /**
     * Missing keys yield empty strings from optString and 0 from optInt, so a payload without
     * rom_type reads as vendor code 0.
     */
    private void parse(String json) throws JSONException {
        jsonObject = new JSONObject(json);
        msgId = jsonObject.optString(KEY_MSGID);
        // The int is narrowed to a byte: 8 stays 8, but 300 would wrap to 44.
        whichPushSDK = (byte) jsonObject.optInt(KEY_WHICH_PUSH_SDK);
        title = jsonObject.optString(KEY_TITLE);
        content = jsonObject.optString(KEY_CONTENT);
        extras = jsonObject.optString(KEY_EXTRAS);
    }

    public String getMsgId() {
        return msgId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getExtras() {
        return extras;
    }

    public byte getWhichPushSDK() {
        return whichPushSDK;
    }

    public String getPushSDKName() {
        String name;
        switch (whichPushSDK) {
            // default shares the case 0 branch, so an unlisted code such as 7, or a negative
            // value, maps to jpush.
            default:
            case 0:
                name = "jpush";
                break;
            case 1:
                name = "xiaomi";
                break;
            case 2:
                name = "huawei";
                break;
            case 3:
                name = "meizu";
                break;
            case 4:
                name = "oppo";
                break;
            case 5:
                name = "vivo";
                break;
            case 6:
                name = "asus";
                break;
            case 8:
                name = "fcm";
                break;
        }
        return name;
    }

    @Override
    public String toString() {
        // 未解析到推送内容时
        if (jsonObject == null) {
            return "null";
        }
        try {
            // Indents by two spaces; the fallback returns the compact form.
            return jsonObject.toString(2);
        } catch (JSONException e) {
            return jsonObject.toString();
        }
    }

}
