/*
 * Stand-in for the asset helpers of Alibaba's NUI speech SDK (com.alibaba.idst.nui): the engine's
 * work folder under the app's files. This engine needs no model files, so copying them only makes
 * the folder.
 */
package com.alibaba.idst.nui;

import android.content.Context;

import java.io.File;

public class CommonUtils {
    public static String getModelPath(Context context) {
        return new File(context.getFilesDir(), "nui").getAbsolutePath();
    }

    public static boolean copyAssetsData(Context context) {
        File folder = new File(getModelPath(context));
        return folder.isDirectory() || folder.mkdirs();
    }
}
