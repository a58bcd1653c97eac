/*
 * Bridges JavaScript to native helpers under the module name Eldevel: a started flag, a consent
 * flag, full-screen toggling and a photo crop. Consent is written to JCollectionAuth and to the
 * private eldevel SharedPreferences, and read back only from the preferences. State is static and
 * so shared across instances: the first module built, the started flag, and the activity handed to
 * setActivity. cropImage decodes a base64 image, rotates it upright, trims it to the preview's
 * aspect ratio, cuts out the visible region, rotates back, rescales and returns base64 JPEG.
 */
package com.eldevel.reactnative;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.jiguang.api.utils.JCollectionAuth;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.eldevel.reactnative.activity.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * EldevelModule
 */
@ReactModule(name = EldevelModule.NAME)
public class EldevelModule extends ReactContextBaseJavaModule {

  public static final String NAME = "Eldevel";
  /**
   * Set only by the first constructor call; later instances leave it, so getModule keeps returning
   * that first one.
   */
  private static EldevelModule module;
  /**
   * Bound to the main looper so window changes requested from React method calls run on the UI
   * thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private static boolean started = false;
  private ReactApplicationContext context;
  /**
   * hideTitleBar and showTitleBar do nothing while this is null.
   */
  private static Activity activity;

  public EldevelModule(ReactApplicationContext reactContext) {
    super(reactContext);
    if (null == module) {
      module = this;
    }
    this.context = reactContext;
  }

  private void sendEvent(String eventName) {
    // Sends a null payload to listeners of eventName.
    this.sendEvent(eventName, null);
  }

  private void sendEvent(String eventName,
                         WritableMap params) {
    context
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }

  /**
   * Only updates the static flag; the callback, when given, always receives true.
   */
  @ReactMethod
  public void setStarted(boolean started, Callback callback) {
    EldevelModule.started = started;
    if (callback != null)
      callback.invoke(true);
  }

  @ReactMethod
  public void isStarted(Promise promise) {
    if (promise != null)
      promise.resolve(started);
  }

  @ReactMethod
  public void setAccept(boolean accept, Callback callback) {
    // Collection auth is set before the write, so a false result means only the stored flag failed
    // to commit.
    boolean result = EldevelModule.setAccept(context, accept);
    if (callback != null)
      callback.invoke(result);
  }

  @ReactMethod
  public void isAccepted(Promise promise) {
    if (promise != null)
      promise.resolve(EldevelModule.isAccepted(context));
  }

  public static EldevelModule getModule() {
    return module;
  }

  public static boolean isStarted() {
    return started;
  }

  /**
   * commit writes synchronously and returns whether it succeeded, which callers pass on.
   */
  public static boolean setAccept(Context context, boolean accept) {
    JCollectionAuth.setAuth(context, accept);
    SharedPreferences.Editor editor = Helper.getPreferences(context).edit();
    editor.putBoolean("accepted", accept);
    return editor.commit();
  }

  /**
   * Revokes collection auth without touching the stored accepted flag, so isAccepted still reports
   * the earlier choice.
   */
  public static void stopPush(Context context) {
    JCollectionAuth.setAuth(context, false);
  }

  public static boolean isAccepted(Context context) {
    // False until setAccept has committed a value.
    return Helper.getPreferences(context).getBoolean("accepted", false);
  }

  public static void setActivity(BaseActivity baseActivity) {
    activity = baseActivity;
  }

  @ReactMethod
  public void hideTitleBar() {
    if (activity == null) return;
    handler.post(() -> {
      // From API 30 the insets controller hides both status and navigation bars; older versions
      // only set FLAG_FULLSCREEN on the window.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        activity.getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
      } else {
        activity.getWindow().setFlags(
          WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
      }
    });
  }

  @ReactMethod
  public void showTitleBar() {
    if (activity == null) return;
    // Posted to the main thread for the same reason as hideTitleBar, undoing whichever path that
    // took.
    handler.post(() -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
      } else {
        activity.getWindow().clearFlags(
          WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
      }
    });
  }

  /**
   * Expects maps container, layout, top and left with width and height, a base64 data string and
   * an int pictureOrientation; missing parts reject with codes 1000 to 1003 or 1007, and anything
   * thrown rejects with the exception.
   */
  @ReactMethod
  public void cropImage(ReadableMap imageAreaMap, final Promise promise) {
    try {
      Area container = getArea(imageAreaMap, "container");
      Area layoutArea = getArea(imageAreaMap, "layout");
      Area topArea = getArea(imageAreaMap, "top");
      Area leftArea = getArea(imageAreaMap, "left");
      if (null == container) {
        promise.reject("1000", "屏幕大小为空");
        return;
      }
      if (null == layoutArea) {
        promise.reject("1001", "图像大小为空");
        return;
      }
      if (null == topArea) {
        promise.reject("1002", "截图顶部为空");
        return;
      }
      if (null == leftArea) {
        promise.reject("1003", "截图左侧为空");
        return;
      }
      // Checked after the four areas, so a request missing both a region and the image gets the
      // region's code.
      String imageBase64 = imageAreaMap.getString("data");
      if (TextUtils.isEmpty(imageBase64)) {
        promise.reject("1007", "图片为空");
        return;
      }
      byte[] imageBytes = Base64.decode(imageBase64, Base64.DEFAULT);
      Bitmap sourceBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
      saveImage(sourceBitmap, "photo_source.jpg", 100);

      /// 旋转角度
      int rotate = 0;
      int pictureOrientation = imageAreaMap
        .getInt("pictureOrientation");
      // 2 gives 90 degrees, 3 gives -90 and 4 gives 180; any other value leaves the bitmap
      // unrotated.
      switch (pictureOrientation) {
        case 2:
          rotate = 90;
          break;
        case 3:
          rotate = -90;
          break;
        case 4:
          rotate = 180;
          break;
      }

      if (rotate != 0) {
        sourceBitmap = rotate(sourceBitmap, rotate);
        saveImage(sourceBitmap, "photo_rotate.jpg", 100);
      }

      // Taken after rotation, so ratios compare the upright image with the preview container.
      int width = sourceBitmap.getWidth();
      int height = sourceBitmap.getHeight();
      /// 预览图与相机图比例
      double scale = width / container.width;
      ///预览图与相机图片的比例
      double originScale = height / container.height;
      // Both ratios are bitmap pixels per container unit; they are negative only for a negative
      // container size, and then fall back to 1.
      if (scale < 0) {
        scale = 1;
      }

      if (originScale < 0) {
        originScale = 1;
      }

      /// 宽度比例大于高度比例时，按高度比例裁掉两侧多余宽度
      if (scale > originScale) {
        /// 用高度比例
        scale = originScale;
        // Example: a 3000x4000 bitmap in a 375x812 container gives 8.0 and 4.926, so width becomes
        // 1847 and the cut starts at x 576, keeping full height.
        int fineWidth = (int) (container.width * scale); /// 高度比例时，用宽度比例乘以高度比例
        Bitmap cutWidthBitmap = Bitmap.createBitmap(sourceBitmap, (width - fineWidth) / 2, 0, fineWidth, height, null, false);
        sourceBitmap.recycle();

        saveImage(cutWidthBitmap, "photo_origin.jpg", 100);
        sourceBitmap = cutWidthBitmap;
      } else if (originScale > scale) {
        /// 高度比例大于宽度比例时，按宽度比例裁掉上下多余高度
        originScale = scale;
        // Mirror case: width fits and the excess height is split evenly above and below.
        int fineHeight = (int) (container.height * originScale);
        Bitmap cutHeightBitmap = Bitmap.createBitmap(sourceBitmap, 0, (height - fineHeight) / 2, width, fineHeight, null, false);
        sourceBitmap.recycle();

        saveImage(cutHeightBitmap, "photo_origin.jpg", 100);
        sourceBitmap = cutHeightBitmap;
      }

      // After the branch both factors are equal, so preview units map to pixels by one factor;
      // with 4.926 a layout 300 wide becomes 1477 pixels.
      int cutWidth = (int) (layoutArea.getWidth() * scale);
      int cutHeight = (int) (layoutArea.getHeight() * originScale);
      // The left and top offsets plus the cut size must stay inside the bitmap, or createBitmap
      // throws and the promise rejects. A cut of the whole bitmap returns that same bitmap.
      Bitmap fineBitmap = Bitmap.createBitmap(sourceBitmap, (int) (leftArea.getWidth() * scale), (int) (topArea.getHeight() * originScale),
        cutWidth, cutHeight, null, false);
      if (fineBitmap != sourceBitmap) sourceBitmap.recycle();
      saveImage(fineBitmap, "photo_crop.jpg", 100);

      if (rotate != 0) {
        // Undoes the earlier rotation so the crop comes back in the orientation the image arrived
        // in.
        fineBitmap = rotate(fineBitmap, -rotate);
        saveImage(fineBitmap, "photo_crop_rotate.jpg", 100);
      }

      // Rescales so the longer side is exactly 3000 pixels, up or down; a 1200x1600 crop gets
      // 1.875 and becomes 2250x3000.
      float thumbScale = 3000f / Math.max(fineBitmap.getWidth(), fineBitmap.getHeight());
      int matrixWidth = fineBitmap.getWidth();
      int matrixHeight = fineBitmap.getHeight();
      Matrix thumbMatrix = new Matrix();
      thumbMatrix.preScale(thumbScale, thumbScale);
      Bitmap scaledBitmap = Bitmap.createBitmap(fineBitmap, 0, 0, matrixWidth, matrixHeight, thumbMatrix, false);
      // When thumbScale is 1 the matrix is identity and createBitmap may return the same bitmap,
      // which must then not be recycled.
      if (scaledBitmap != fineBitmap) fineBitmap.recycle();

      // RGB_565 drops alpha and uses two bytes per pixel, which is enough for a JPEG.
      Bitmap thumbBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, true);
      scaledBitmap.recycle();
      saveImage(thumbBitmap, "photo_crop_thumb.jpg", 50);

      /// 以流的方式返回
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
      thumbBitmap.recycle();
      // Base64.DEFAULT inserts line breaks into the returned string.
      String encoded = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
      bos.close();
      promise.resolve(encoded);
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  /**
   * Recycles the input, so callers must use only the returned bitmap; filtering smooths the
   * rotated pixels.
   */
  private Bitmap rotate(Bitmap bitmap, int rotate) {
    Matrix matrix = new Matrix();
    matrix.postRotate(rotate);
    Bitmap bmp2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    bitmap.recycle();
    return bmp2;
  }

  @Nullable
  private Area getArea(ReadableMap imageAreaMap, String container) {
    @Nullable ReadableMap containerMap = imageAreaMap.getMap(container);
    if (null == containerMap) return null;
    try {
      double width = containerMap.getDouble("width");
      double height = containerMap.getDouble("height");
      return new Area(width, height);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private void saveImage(Bitmap fineBitmap, String fileName, int quality) throws IOException {
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }


  /**
   * Caches the preferences from the first Context it is given; later contexts reuse that same
   * instance.
   */
  private static class Helper {
    private static Helper helper;
    private SharedPreferences preferences;

    private static SharedPreferences getPreferences(Context context) {
      if (helper == null) {
        helper = new Helper(context);
      }
      return helper.preferences;
    }

    public Helper(Context context) {
      preferences = context.getSharedPreferences("eldevel", Context.MODE_PRIVATE);
    }
  }

}
