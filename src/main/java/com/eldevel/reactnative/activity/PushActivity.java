/*
 * Acts as a trampoline opened from a push notification. onCreate parses the intent into PushData,
 * which also reports the open to JPush, then starts the app's launch activity with the payload's
 * extras string under BaseActivity.INTENT_PUSH_MESSAGE and finishes itself. Start, stop, resume
 * and pause forward to the same PushHelper and AnalyticsModule hooks as BaseActivity.
 */
package com.eldevel.reactnative.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.eldevel.reactnative.AnalyticsModule;
import com.eldevel.reactnative.LogHelper;
import com.eldevel.reactnative.push.PushHelper;

public abstract class PushActivity extends AppCompatActivity {
    private static final String TAG = PushActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleOpenClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsModule.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsModule.onPause(this);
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

    /**
     * 统计推送打开率
     */
    private void handleOpenClick() {
        LogHelper.i(TAG, "handleOpenClick");
        try {
            PushData data = new PushData(getIntent(), this);

            LogHelper.i(TAG, data.toString());

            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent == null) {
                intent = new Intent(this, BaseActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
            }
            LogHelper.i(TAG, "extras: " + data.getExtras());
            // When no payload was found, getExtras is null, and BaseActivity's empty check then
            // queues nothing.
            intent.putExtra(BaseActivity.INTENT_PUSH_MESSAGE, data.getExtras());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        } finally {
            // Runs even when parsing or launching throws, so this activity never stays on screen.
            finish();
        }

    }

}
