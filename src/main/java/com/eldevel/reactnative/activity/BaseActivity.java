/*
 * Feeds push data to JavaScript from a base activity. The JPush registration ID and notification
 * payloads arrive as intent extras. onNewIntent queues them in pushMessages, and the onPush loop
 * drains them one at a time into PushModule.sendEvent. onCreate starts a poll that waits for
 * EldevelModule.isAccepted and PushModule.isInit, then relaunches the app's launch intent carrying
 * the registration ID, so the ID takes the same queue path as a notification body. Both loops run
 * on one Handler; onPause clears it, and onResume restarts whichever loop is still needed based on
 * the runner, registered and paused flags.
 */
package com.eldevel.reactnative.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import cn.jpush.android.api.JPushInterface;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.eldevel.reactnative.AnalyticsModule;
import com.eldevel.reactnative.LogHelper;
import com.eldevel.reactnative.EldevelModule;
import com.eldevel.reactnative.push.PushHelper;
import com.eldevel.reactnative.push.PushModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getName();

    public static final String INTENT_PUSH_MESSAGE = "push_body";
    public static final String INTENT_DEVICE_TOKEN = "device_token";

    private final Gson gson = new GsonBuilder().create();
    private final Handler handler = new Handler();
    /**
     * Used as a stack: push adds and pop removes at the head, so the newest queued message is
     * delivered first, and within one intent the notification body goes out before the token.
     */
    private final LinkedList<Map<String, String>> pushMessages = new LinkedList<>();
    /**
     * Hash codes of intents already seen by onNewIntent; an intent whose hashCode is already
     * listed is ignored, so the same intent reaching both onCreate and onNewIntent is queued once.
     */
    private final List<Integer> handledIntents = new ArrayList<>();

    /**
     * True while an onPush loop is scheduled or only suspended by onPause; onNewIntent starts a
     * new loop only when this is false, and onPush clears it once the queue is empty.
     */
    private boolean runner = false;
    /**
     * Keeps onCreate from posting a second registration poll on the same instance.
     */
    private boolean created = false;
    /** Set once the registration ID was sent; until then onResume restarts the polling. */
    private boolean registered = false;
    /**
     * Set by onPause so onResume restarts the registration poll only after a real pause, not on
     * the first resume that follows onCreate's own post.
     */
    private boolean paused = false;
    private final Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EldevelModule.setActivity(this);
        // The intent that created the activity goes through the same path as later intents, so any
        // token or push body on it is queued too.
        onNewIntent(getIntent());
        if (!created) {
            created = true;
            handler.postDelayed(this::getRegistrationID, 100);
        }
    }
    /**
     * Polls every 200 ms until the acceptance check and PushModule.launch have both happened, then
     * every 1000 ms until JPush returns a non-empty registration ID.
     */
    private void getRegistrationID() {

        if (EldevelModule.isAccepted(this) && PushModule.isInit()) {
            handler.removeCallbacks(this::getRegistrationID);
            String id = JPushInterface.getRegistrationID(getApplicationContext());
            LogHelper.i(getClass().getName(), "getRegistrationID: " + id);
            if (TextUtils.isEmpty(id)) {
                handler.postDelayed(this::getRegistrationID, 1000);
            } else {
                // Hands the ID to the app's launcher activity as the device_token extra, falling
                // back to an explicit BaseActivity intent when the package has no launch intent;
                // onCreate or onNewIntent there reads it into the queue.
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (intent == null) {
                    intent = new Intent(this, BaseActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                }
                intent.putExtra(INTENT_DEVICE_TOKEN, id);
                // Set before startActivity so a pause caused by the relaunch does not restart
                // polling on the following resume.
                registered = true;
                startActivity(intent);

            }
        } else {
            handler.postDelayed(this::getRegistrationID, 200);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Broadcasts the new Configuration under the action onConfigurationChanged with the extra
        // newConfig, for any receiver registered for that action.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PushHelper.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PushHelper.onStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsModule.onResume(this);
        // onPause removed the pending onPush post but left runner true, so the loop is restarted
        // here after one second.
        if (runner) handler.postDelayed(this::onPush, 1000);
        if (paused && !registered) handler.postDelayed(this::getRegistrationID, 200);
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsModule.onPause(this);
        // Stops the registration polling and the onPush loop while paused; onResume restarts both.
        handler.removeCallbacksAndMessages(null);
        paused = true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        // 同一个 Intent 只处理一次
        Integer hash = intent.hashCode();
        synchronized (handledIntents) {
            if (handledIntents.contains(hash)) return;
            handledIntents.add(hash);
        }

        // A token and a push body may both be present; each becomes its own message, with action
        // token or notification.
        String deviceToken = intent.getStringExtra(INTENT_DEVICE_TOKEN);
        LogHelper.i(TAG, "deviceToken: " + deviceToken);
        if (!TextUtils.isEmpty(deviceToken)) {
            Map<String, String> message = new HashMap<>();
            message.put("action", "token");
            message.put("body", deviceToken);
            pushMessages.push(message);
        }

        String pushBody = intent.getStringExtra(INTENT_PUSH_MESSAGE);
        LogHelper.i(TAG, "pushBody: " + pushBody);
        if (!TextUtils.isEmpty(pushBody)) {
            Map<String, String> message = new HashMap<>();
            message.put("action", "notification");
            message.put("body", pushBody);
            pushMessages.push(message);
        }

        // At most one loop is started; a loop already running picks up the new messages on its
        // next pass.
        if (pushMessages.isEmpty()) return;
        if (runner) return;
        runner = true;
        handler.post(this::onPush);
    }

    /**
     * Drains one message per pass, 100 ms apart, waiting in 10 ms steps until EldevelModule
     * reports started; empties the queue and ends the loop when nothing is left.
     */
    public void onPush() {
        if (pushMessages.isEmpty()) {
            runner = false;
            handler.removeCallbacks(this::onPush);
            return;
        }
        if (!EldevelModule.isStarted()) {
            handler.postDelayed(this::onPush, 10);
            return;
        }

        PushModule module = PushModule.getModule();
        // With no module, nothing is popped; the message stays queued and the post at the end
        // retries after 100 ms.
        if (module != null) {
            Map<String, String> message = pushMessages.pop();
            String action = message.get("action");
            // The message was already popped, so one without an action is dropped.
            if (action == null) {
                handler.postDelayed(this::onPush, 100);
                return;
            }
            // Actions other than token and notification are popped and discarded without an event.
            if (action.equals("token")) {
                WritableMap params = Arguments.createMap();
                params.putString("action", "token");
                params.putString("body", message.get("body"));
                module.sendEvent(params);
            } else if (action.equals("notification")) {
                WritableMap params = Arguments.createMap();
                String body = message.get("body");
                // The body must be a flat JSON object of string values; a null result, bad JSON
                // or a nested value drops the message.
                Map<String, String> item = null;
                try {
                    item = gson.fromJson(body, new TypeToken<Map<String, String>>() {
                    }.getType());
                } catch (JsonParseException e) {
                    LogHelper.w(TAG, e);
                }
                if (item == null) {
                    handler.postDelayed(this::onPush, 100);
                    return;
                }
                // Example: a body of {"page":"home","id":"7"} emits action notification with a
                // body map of page=home and id=7.
                for (Map.Entry<String, String> entry : item.entrySet()) {
                    params.putString(entry.getKey(), entry.getValue());
                }
                WritableMap pushParam = Arguments.createMap();
                pushParam.putString("action", "notification");
                pushParam.putMap("body", params);
                module.sendEvent(pushParam);
            }
        }

        handler.postDelayed(this::onPush, 100);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }
}
