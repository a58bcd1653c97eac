/*
 * A React Native module that asks Android to open a local file in another app. open checks that
 * the file exists and builds an ACTION_VIEW intent with the given MIME type. It uses a
 * FileProvider content URI on Android 7.0 and later and a file URI before that. The intent is
 * started from the application context; the promise resolves with a success string, or rejects
 * with code 1 for a missing file and code 0 when no app can handle the intent.
 */
package com.eldevel.reactnative;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

import org.json.JSONException;

public class FileOpenerModule extends ReactContextBaseJavaModule {

    private Handler handler = new Handler(Looper.getMainLooper());

    public FileOpenerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void open(String filePath, String mimeType, final Promise promise) throws JSONException {

        File file = new File(filePath);
        if (!file.exists()) {
            promise.reject("1", "File not found");
        } else {
            try {
                Intent intent = new Intent();
                Context context = getReactApplicationContext().getApplicationContext();

                Uri path;
                // From API 24, passing file URIs to other apps throws FileUriExposedException, so
                // a content URI is used and the receiving app is granted read access.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The authority must match a FileProvider declared in the manifest, and the
                    // file must lie under one of its configured paths.
                    path = FileProvider.getUriForFile(context, "com.thinmedtech.ckd.provider", file);
                } else {
                    path = Uri.fromFile(file);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // NEW_TASK is required on every version because the activity is started from the
                // application context, not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(path, mimeType);

                Intent openIntent = Intent.createChooser(intent, "请选择对应的软件打开该文件");
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                openIntent.setAction(Intent.ACTION_VIEW);

                context.startActivity(intent);
                promise.resolve("Open success!!");
            } catch (ActivityNotFoundException e) {
                promise.reject("0", "Open Failed!!");
            }
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.FileOpener.
        return "FileOpener";
    }
}
