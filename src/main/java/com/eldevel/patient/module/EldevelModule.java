/*
 * A React Native module that gives JavaScript a stored started flag, full-screen toggling on a
 * statically registered activity, and an image crop pipeline. cropImage decodes a Base64 image and
 * rotates it by an angle chosen from pictureOrientation. It then trims the image to the
 * container's aspect ratio, cuts out the layout rectangle offset by the left width and top height,
 * rotates back, scales the long side to 3000 pixels, and resolves with a Base64 JPEG at quality
 * 50. The constructor publishes itself for getModule. setActivity must run before the title-bar
 * methods have any effect.
 */
package com.eldevel.patient.module;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class EldevelModule extends ReactContextBaseJavaModule {

    /**
     * Latest constructed instance; each constructor call overwrites it, and getModule returns it.
     */
    private static EldevelModule module;

    private ReactApplicationContext context;

    /**
     * Only stored and read back for JavaScript; nothing in this module acts on it.
     */
    private boolean started = false;

    /**
     * Bound to the main looper so window flag changes run on the main thread instead of the bridge
     * thread that calls React methods.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Static, so it is shared by all instances; it stays null until setActivity is called, and the
     * title-bar methods return early while it is null.
     */
    private static Activity activity;

    private Gson gson = new GsonBuilder().create();

    public EldevelModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
        module = this;
    }

    public static EldevelModule getModule() {
        return module;
    }

    private void sendEvent(String eventName) {
        sendEvent(eventName, null);
    }

    /**
     * Emits through the device event emitter; a null map sends the event with no payload.
     */
    private void sendEvent(String eventName, WritableMap map) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, map);
    }

    /**
     * Stores the flag and reports true through the callback when one is given.
     */
    @ReactMethod
    public void setStarted(boolean started, final Callback callback) {
        this.started = started;
        if(callback != null)
            callback.invoke(true);
    }

    /**
     * Blocking synchronous, so JavaScript receives the boolean directly instead of through a
     * callback or promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isStarted() {
        return started;
    }

    /**
     * Native code has to call this before hideTitleBar or showTitleBar can change anything.
     */
    public static void setActivity(Activity activity) {
        EldevelModule.activity = activity;
    }

    /**
     * Sets FLAG_FULLSCREEN on the activity window, which hides the status bar; showTitleBar clears
     * the same flag.
     */
    @ReactMethod
    public void hideTitleBar() {
        if(activity == null)
            return;
        handler.post(()->{
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        });
    }

    @ReactMethod
    public void showTitleBar() {
        if(activity == null)
            return;
        handler.post(()->{
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        });
    }

    /**
     * Expects container, layout, top and left maps with width and height, a Base64 image in data,
     * and an integer pictureOrientation. It rejects with codes 1000 to 1003 or 1007 for missing
     * input, and with the exception for anything thrown later.
     */
    @ReactMethod
    public void cropImage(ReadableMap info, final Promise promise) {
        try {
            // Of top and left only top's height and left's width are used, as the crop's y and x
            // offsets in container units.
            Area screen = getArea(info, "container");
            Area image = getArea(info, "layout");
            Area top = getArea(info, "top");
            Area left = getArea(info, "left");

            if (screen == null) {
                promise.reject("1000", "屏幕大小为空");
                return;
            }
            if (image == null) {
                promise.reject("1001", "图像大小为空");
                return;
            }
            if (top == null) {
                promise.reject("1002", "截图顶部为空");
                return;
            }
            if (left == null) {
                promise.reject("1003", "截图左侧为空");
                return;
            }
            String data = info.getString("data");
            if(TextUtils.isEmpty(data)) {
                promise.reject("1007", "图片为空");
                return;
            }
            // If the bytes are not a decodable image, decodeByteArray returns null, and the later
            // getWidth call throws into the catch below.
            byte[] decode = Base64.decode(data, Base64.DEFAULT);
            Bitmap source = BitmapFactory.decodeByteArray(decode, 0, decode.length);

            saveImage(source, "photo_source.jpg", 100);

            int pictureOrientation = info.getInt("pictureOrientation");

            // Values 1 to 4 map to 0, 90, -90 and 180 degrees; any other value leaves rotation at
            // 0, so the image is used as decoded.
            int rotation = 0;
            switch (pictureOrientation) {
                case 1:
                    rotation = 0;
                    break;
                case 2:
                    rotation = 90;
                    break;
                case 3:
                    rotation = -90;
                    break;
                case 4:
                    rotation = 180;
                    break;
            }

            // The crop is computed on the rotated image, and the rotation is reversed after
            // cropping.
            if(rotation != 0) {
                source = rotate(source, rotation);
                saveImage(source, "photo_rotate.jpg", 100);
            }

            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            // Pixels per container unit on each axis; e.g. a 3000 px wide image over a 375-unit
            // container gives 8.0.
            double widthRatio = sourceWidth / screen.width;
            double heightRatio = sourceHeight / screen.height;

            // A negative container size would give a negative ratio, so it falls back to one pixel
            // per unit.
            if(widthRatio < 0)
                widthRatio = 1.0d;
            if(heightRatio < 0)
                heightRatio = 1.0d;

            // Trim the sides so the image matches the screen's aspect ratio
            if(widthRatio > heightRatio) {
                int height = source.getHeight();
                // Example: a 4000x3000 image on a 400x600 container gives ratios 10 and 5, so
                // width becomes 400*5=2000 and the cut starts at x=(4000-2000)/2=1000.
                int width = (int)(screen.width * heightRatio);
                Bitmap temp = Bitmap.createBitmap(source, (sourceWidth - width) / 2,0,width, height, null, false);
                // Only the trimmed copy is used from here on, so the original is freed at once.
                source.recycle();
                saveImage(temp, "photo_origin.jpg", 100);
                source = temp;
                // Both axes now share one ratio, so the layout rectangle below is scaled
                // uniformly.
                widthRatio = heightRatio;
            } else if (heightRatio > widthRatio) {
                // Trim the top and bottom the same way
                int width = source.getWidth();
                // Example: a 3000x6000 image on a 400x600 container gives ratios 7.5 and 10, so
                // height becomes 600*7.5=4500 and the cut starts at y=(6000-4500)/2=750.
                int height = (int)(screen.height * widthRatio);
                Bitmap temp = Bitmap.createBitmap(source, 0, (sourceHeight - height) / 2, width, height, null, false);
                source.recycle();
                saveImage(temp, "photo_origin.jpg", 100);
                source = temp;
                heightRatio = widthRatio;
            }

            // The crop rectangle starts at the left and top offsets and spans the layout size, all
            // scaled to pixels.
            // A crop of the whole bitmap returns that same bitmap, which must not be recycled.
            Bitmap cropped = Bitmap.createBitmap(source, (int)(left.getWidth() * widthRatio), (int)(top.getHeight() * heightRatio), (int)(image.getWidth() * widthRatio), (int)(image.getHeight() * heightRatio), null, false);
            // If the scaled rectangle runs past the bitmap edges, the createBitmap call above
            // throws and the promise is rejected from the catch.
            if (cropped != source) source.recycle();
            source = cropped;
            saveImage(source, "photo_crop.jpg", 100);

            // Rotating by the negated angle returns the crop to the orientation the image was
            // decoded in.
            if(rotation != 0) {
                source = rotate(source, -rotation);
                saveImage(source, "photo_crop_rotate.jpg", 100);
            }

            //长边缩放到3000
            int scale = 3000;
            // The factor brings the longer side to 3000 px and enlarges smaller crops too; e.g. a
            // 1500x1000 crop gives 2.0 and ends at 3000x2000.
            float maxSize = Float.valueOf(scale) / Math.max(source.getWidth(), source.getHeight());
            int width = source.getWidth();
            int height = source.getHeight();
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.preScale(maxSize, maxSize);

            Bitmap scaled = Bitmap.createBitmap(source, 0, 0, width, height, scaleMatrix, false);
            // createBitmap can hand back its input unchanged, so the source is recycled only when
            // a new bitmap was made.
            if (scaled != source) source.recycle();
            source = scaled;

            // RGB_565 drops alpha and stores two bytes per pixel instead of the four of ARGB_8888.
            Bitmap thumb = source.copy(Bitmap.Config.RGB_565, true);
            source.recycle();
            saveImage(thumb, "photo_crop_thumb.jpg", 50);

            ByteArrayOutputStream output = new ByteArrayOutputStream();

            // The JPEG bytes are written out before thumb is recycled, so the recycle does not
            // affect the result.
            thumb.compress(Bitmap.CompressFormat.JPEG, 50, output);

            thumb.recycle();


            // DEFAULT flags insert line breaks into the Base64 output.
            String encoded = Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);

            output.close();

            promise.resolve(encoded);

        } catch (Exception ex) {
            promise.reject(ex);
        }
    }

    /**
     * Rotates by the given degrees with filtering and recycles the input, so callers must use only
     * the returned bitmap.
     */
    private Bitmap rotate(Bitmap source, int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap temp = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return temp;
    }

    /**
     * Returns null when the nested map is null or when reading width or height throws; the
     * exception is printed, not rethrown.
     */
    private Area getArea(ReadableMap map, String key) {
        ReadableMap childMap = map.getMap(key);
        if(childMap == null)
            return null;
        try {
            double width =childMap.getDouble("width");
            double height = childMap.getDouble("height");
            return new Area(width, height);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private void saveImage(Bitmap bitmap, String name, int quality) throws IOException {
    }

    /**
     * JavaScript reaches this module as NativeModules.EldevelModule.
     */
    @Override
    public String getName() {
        return "EldevelModule";
    }

    /**
     * Holds a width and height read from one of the JavaScript layout maps.
     */
    private class Area {
        private double width;
        private double height;

        public Area(Double width, Double height) {
            this.width = width;
            this.height = height;
        }

        public double getWidth() {
            return width;
        }

        public void setWidth(Double width) {
            this.width = width;
        }

        public double getHeight() {
            return height;
        }

        public void setHeight(Double height) {
            this.height = height;
        }
    }
}
