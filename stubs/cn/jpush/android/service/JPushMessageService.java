/*
 * Stand-in for the JPush SDK's JPushMessageService (cn.jpush.android.service): a plain service that the
 * app's subclass extends and the manifest declares; it binds to nothing.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JPushMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
