package com.eldevel.patient.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * WeChat opens this activity with the payment result; it goes to RNWechatModule.onResp.
 */
public class WXPayEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest payment result.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        RNWechatModule module = RNWechatModule.getInstance();
        module.getApi().handleIntent(intent, module);
        // Finished right after each result, so the activity shows no screen of its own.
        finish();
    }
}
