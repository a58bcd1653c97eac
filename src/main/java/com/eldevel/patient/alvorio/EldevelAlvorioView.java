/*
 * Runs a camera preview that scans a urine test strip, analyses each frame, checks the strip kind
 * it finds against permission data and uploads the readings. Every stage is reported to JavaScript
 * as event maps through the module singleton. startScan must run first: it creates the 60-second
 * timer and binds the orientation sensor. onCameraViewStarted then builds the region of interest,
 * the frame buffers and the ControlStrategy, and starts that timer. The strategy calls back with
 * exposure changes, status hints or, through handler14items, a finished reading, which stops the
 * scan and goes to the cloud-check endpoint and, optionally, to the detail endpoint.
 */
package com.eldevel.patient.alvorio;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.alvorio.ControlStrategy;
import com.alvorio.ImageLocation;
import com.alvorio.UrineCheck;
import com.alvorio.core.CvType;
import com.alvorio.core.Mat;
import com.alvorio.core.Rect;
import com.alvorio.core.Utils;
import com.eldevel.patient.R;
import com.eldevel.reactnative.LogHelper;

import java.util.List;

import alvorio.sdk.CodeUtils;
import alvorio.sdk.CountDownTimerUtil;
import alvorio.sdk.NDFUtils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EldevelAlvorioView extends RelativeLayout implements EldevelAlvorioCameraViewBase.AlvorioCameraViewListener2, ControlStrategy.ImageAnalyzer, SensorEventListener {

    private static final String TAG = EldevelAlvorioView.class.getName();

    private final Context context;
    /**
     * Bound to the looper of the thread that constructs the view; handlerResult and uploadNDF post
     * the upload and detail requests onto that thread through it.
     */
    private final Handler handler = new Handler();

    private EldevelAlvorioCameraView cameraView;
    private ControlStrategy strategy;
    private CountDownTimerUtil checkTimer;
    private final UrineCheck urineCheck14;
    private final boolean isLocked = false;
    /**
     * Set in onCameraViewStarted and passed unchanged to the strategy on every frame.
     */
    private Rect Roi;
    private boolean isGetDetail = false;

    private Mat rgbMat;
    /**
     * Reused output buffer for the reoriented frame; transpose and flip write into it on each
     * frame instead of allocating a new one.
     */
    private Mat rotMat = new Mat();
    private Mat resultMat;

    /**
     * Always the 14-item type; the strip kind actually detected arrives separately as paperKind in
     * handler14items.
     */
    private final ImageLocation.PaperType paperType = ImageLocation.PaperType.Type_14i;

    private Mat mRgbaOutMat;

    public EldevelAlvorioView(Context context) {
        super(context);

        this.context = context;
        this.urineCheck14 = new UrineCheck();

        View view = LayoutInflater.from(context).inflate(R.layout.view_alvorio_camera, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.addView(view, layoutParams);

        // the layout's root view is the camera view itself
        cameraView = (EldevelAlvorioCameraView) view;
        // Stays hidden from construction until startScan makes it visible.
        cameraView.setVisibility(View.INVISIBLE);

        // The listener and camera index are set before enableView so the first camera callbacks
        // reach this view.
        cameraView.setAlvorioCameraViewListener(this);
        cameraView.setCameraIndex(EldevelAlvorioCameraViewBase.CAMERA_ID_BACK);
        cameraView.setKeepScreenOn(true);
        cameraView.enableView();

    }

    public void setGetDetail(boolean getDetail) {
        isGetDetail = getDetail;
    }

    public void startScan() {
        // Sixty seconds with one-second ticks that do nothing. The timer is only created here and
        // started in onCameraViewStarted, so that callback relies on startScan having run first;
        // otherwise checkTimer is null there.
        checkTimer = new CountDownTimerUtil(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                LogHelper.i(TAG, "本次最佳检测时间已结束，请更换试纸重新扫描；继续扫描可能会影响检测结果的准确性");
                // On timeout the camera and sensor are released before JavaScript gets the
                // scan_timeout event asking for a new strip.
                stopScan();
                WritableMap writeMap = Arguments.createMap();
                writeMap.putString("action", "scan_timeout");
                writeMap.putString("message", "本次最佳检测时间已结束，请更换试纸重新扫描；继续扫描可能会影响检测结果的准确性");
                EldevelAlvorioModule.getInstance().sendEvent(writeMap);
            }
        };

        bindSensor();

        cameraView.setVisibility(View.INVISIBLE);
        cameraView.setVisibility(View.VISIBLE);
    }

    /**
     * Can run more than once: each step is null-guarded, and unBindSensor returns early once
     * unbound. It runs on timeout and when a reading arrives.
     */
    public void stopScan() {
        if (checkTimer != null) {
            checkTimer.cancel();
        }

        if (cameraView != null) {
            cameraView.releaseCamera();
        }

        unBindSensor();
    }

    private SensorManager sensorManager;
    /**
     * True only after registerListener reports success; bindSensor and unBindSensor both check it,
     * so repeated calls do nothing.
     */
    private boolean sensorBinded = false;
    private Sensor sensor;

    private void bindSensor() {
        if (sensorBinded) return;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Uses the first orientation sensor listed; if there is none, nothing is registered,
        // sensorBinded stays false and scanning goes on without level hints.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        if (sensors.size() > 0) {
            sensor = sensors.get(0);
            sensorBinded = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void unBindSensor() {
        if (!sensorBinded) return;
        if (sensor == null) return;

        sensorBinded = false;
        sensorManager.unregisterListener(this, sensor);
    }


    @Override
    public void onCameraViewStarted(int width, int height) {
        LogHelper.i(TAG, "onCameraViewStarted -> " + cameraView.getResolution().width + "x" + cameraView.getResolution().height + " -- (height * 0.2)->" + (int) (height * 0.2));

        // A fixed band 90% of the frame width, centred horizontally, starting at row 260 and 250
        // pixels tall. For width 1000, x is about 50 and the band width 900; y and height do not
        // scale with the frame. The cast applies before the division by two.
        Roi = new Rect((int) (width - width * 0.9) / 2, 260, (int) (width * 0.9), 250);

        LogHelper.i(TAG, "roi -> x:" + Roi.x + " - y:" + Roi.y + " - size:" + Roi.width + "x" + Roi.height);

        // Buffers of height by width with four 8-bit channels; rgbMat and resultMat are later
        // replaced by the incoming frame and the strategy's output.
        rgbMat = new Mat(height, width, CvType.CV_8UC4);
        resultMat = new Mat(height, width, CvType.CV_8UC4);
        mRgbaOutMat = new Mat(height, width, CvType.CV_8UC4);

        strategy = new ControlStrategy();
        strategy.setImageAnalyzer(this);
        // Gives the strategy the camera's upper bound; it adjusts exposure later through
        // setExposureCompensation.
        strategy.setMaxExposureCompensation(cameraView.getMaxExposureCompensation());
        strategy.start(Roi);

        // The 60-second limit counts from here, once the camera has started, not from startScan.
        checkTimer.start();

        WritableMap writeMap = Arguments.createMap();
        writeMap.putString("action", "scan_started");
        EldevelAlvorioModule.getInstance().sendEvent(writeMap);
    }

    @Override
    public void onCameraViewStopped() {
        LogHelper.i(TAG, "onCameraViewStopped");
        // strategy is created in onCameraViewStarted, so this expects that callback to have run.
        strategy.stop();
    }

    @Override
    public Mat onCameraFrame(EldevelAlvorioCameraViewBase.AlvorioCameraViewFrame inputFrame) {

        rgbMat = inputFrame.rgba();

        // The frame is transposed into rotMat and then flipped in place, so the ROI and the
        // analysis both work on this reoriented image.
        Utils.transpose(rgbMat, rotMat);
        Utils.flip(rotMat, rotMat, 1);

        try {
            // If analysis throws, the exception is only logged and the previous resultMat is
            // returned for this frame.
            resultMat = strategy.analysis(rotMat, Roi, paperType, urineCheck14);
        } catch (Exception ex) {
            Log.d("opencv", "onCameraView error:" + ex.getMessage());
        }
        // Keeps a copy of the reoriented frame in mRgbaOutMat after analysis.
        rotMat.copyTo(mRgbaOutMat);

        return resultMat;
    }

    @Override
    public void resultOfBitmapAndJson(Bitmap bitmap, Mat mat, JSONObject json, int paramInt) {
        LogHelper.i(TAG, "resultOfBitmapAndJson");
    }

    @Override
    public void handler14items(Bitmap bitmap, Mat mat, List<List<float[]>> readings, int paperKind) {
        LogHelper.i(TAG, "handler14items");
        // The scan stops before the permission check, so an unsupported strip also ends the
        // session.
        stopScan();

        // Any positive code rejects the strip with one generic unsupported message; the specific
        // code only reaches the log.
        int result = checkPaperRights(paperKind);
        if (result > 0) {
            LogHelper.i(TAG, "handler14items result -> " + result);
            WritableMap writeMap = Arguments.createMap();
            writeMap.putString("action", "scan_failure");
            writeMap.putString("message", "不支持该试纸");
            EldevelAlvorioModule.getInstance().sendEvent(writeMap);
            return;
        }

        // The nested readings become a JSON array that is uploaded together with the strip kind.
        JSONArray data = NDFUtils.toArray14(readings);
        handlerResult(data, paperKind);
    }

    @Override
    public void handlerOVAndHCG(Bitmap bitmap, Mat mat, float[][] readings, int paramInt1, int paramInt2, int paramInt3) {
        LogHelper.i(TAG, "handlerOVAndHCG");
    }

    @Override
    public void setExposureCompensation(int compensation) {
        LogHelper.i(TAG, "setExposureCompensation -> " + compensation);
        // Called back by the strategy to change camera exposure while it looks for a usable image.
        cameraView.setExposureCompensation(compensation);
    }

    @Override
    public void handlerMessage(int additional, int operatingState) {
        LogHelper.e("handlerMessage", additional + " error:" + operatingState);
        String message = "";
        // Each matched state sends a hint to JavaScript, STATE_FINE sending an empty one;
        // unmatched states skip the call, so the last hint sent stays in place. The literal cases
        // 4, 5, 96 and 99 reuse texts from the named states.
        switch (operatingState) {
            case ControlStrategy.STATE_FINE:
                message = "";
                break;
            case ControlStrategy.STATE_NOT_CLEAR:
            case 4:
                message = "请确保图像清晰";
                break;
            case ControlStrategy.STATE_DARK:
            case ControlStrategy.STATE_BRIGHT:
                // This text has a leading space that case 5's text lacks.
                message = " 请在光线适宜、浅色背景上扫描";
                break;
            case 5:
                message = "请在光线适宜、浅色背景上扫描";
                break;
            case ControlStrategy.STATE_ENDS_NOT_IN_VIEW:
                message = "试纸条两端要完整扫描";
                break;
            case 96:
                message = "请放在白色背景上扫描";
                break;
            case 99:
                message = "请确保图像清晰";
                break;
            default:
                // unknown states are ignored
                return;
        }

        LogHelper.i(TAG, "handlerMessage -> " + message);

        EldevelAlvorioModule.getInstance().scanning(message);
    }

    /**
     * Returns 0 when the strip kind is allowed, 99 when permission data is absent, and 1 to 4 for
     * a rejected kind, with kind 5 giving 4. Each check needs its getter to return exactly 1.
     * Kinds outside 1 to 5, including 0, fall through and pass. Example: kind 4 passes if either
     * gettype_14 or gettype_14_orange returns 1; otherwise the result is 2.
     */
    private int checkPaperRights(int paperKind) {
        int result = 0;
        // permission data not initialized yet
        if (CodeUtils.mPermissionsModle == null) {
            result = 99;

            LogHelper.i(TAG, "checkPaperRights -> " + result);
            return result;
        }
        switch (paperKind) {

            case 1: // 绿色试纸条--14项
                if (CodeUtils.mPermissionsModle.gettype_14_green() != 1) {
                    result = 1;
                }
                break;

            case 2:
            case 4: // 橙色试纸条--14项
                if (!((CodeUtils.mPermissionsModle.gettype_14() == 1) || (CodeUtils.mPermissionsModle
                        .gettype_14_orange() == 1))) {
                    result = 2;
                }

                break;
            case 3: // 蓝色试纸条--4项
                if (CodeUtils.mPermissionsModle.gettype_4_blue() != 1) {
                    result = 3;
                }

                break;
            case 5: // 蓝色试纸条--14项
                if (CodeUtils.mPermissionsModle.gettype_14_blue() != 1) {
                    result = 4;
                }

                break;
            default:
                break;
        }

        LogHelper.i(TAG, "checkPaperRights -> " + result);
        return result;
    }

    /**
     * Builds the cloud-check body: the token, a check value computed from the current Unix time in
     * seconds and the token, that same time as atime, fixed type 2 and isnegative 0, and the app
     * key. A JSON error while building is only logged, so no event reaches JavaScript in that
     * case.
     */
    private void handlerResult(JSONArray data, int paperKind) {
        EldevelAlvorioModule module = EldevelAlvorioModule.getInstance();

        JSONObject params = new JSONObject();
        long mCurrentDate = System.currentTimeMillis() / 1000;
        try {
            params.put(HttpClient.param_usertoken, module.getUserToken());
            params.put("check", CodeUtils.getCheck(mCurrentDate, module.getUserToken()));
            params.put("atime", mCurrentDate);
            params.put("type", 2);
            params.put("isnegative", 0);
            params.put("appkey", CodeUtils.getAppKey());

            // The strip kind goes under extend.color_14i only when positive; kind 0 leaves out
            // extend.
            if (paperKind > 0) {
                JSONObject extend = new JSONObject();
                extend.put("color_14i", paperKind);
                params.put("extend", extend);
            }
            params.put("data", data);

            LogHelper.i(TAG, "handlerResult -> " + data);
            // The request is posted to the handler's thread; params is effectively final, so the
            // lambda can capture it.
            handler.post(() -> uploadNDF(params));
        } catch (Exception e) {
            LogHelper.w(TAG, e);
        }

    }

    /**
     * Posts the body to the cloud-check URL. A server error field above zero becomes scan_failure
     * carrying that code and error_msg. Otherwise data.record_id either starts a detail fetch when
     * isGetDetail is set, or is sent in scan_success with the user token and uuid.
     */
    private void uploadNDF(JSONObject params) {
        HttpClient.postJson(context, HttpClient.interface_url_cloudcheck, params.toString(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogHelper.i(TAG, "uploadNDF success ->" + response);

                try {
                    EldevelAlvorioModule module = EldevelAlvorioModule.getInstance();

                    int error = response.getInt("error");
                    WritableMap writeMap = Arguments.createMap();

                    if (error > 0) {
                        writeMap.putString("action", "scan_failure");
                        writeMap.putInt("code", error);
                        writeMap.putString("message", response.getString("error_msg"));
                        module.sendEvent(writeMap);
                    } else {
                        JSONObject data = response.getJSONObject("data");
                        if (isGetDetail) {
                            // Read here, so a missing record id reaches the catch below.
                            String recordId = data.getString("record_id");
                            handler.post(() -> getDetailInfo(recordId));
                        } else {
                            WritableMap data1 = Arguments.createMap();
                            data1.putString("record_id", data.getString("record_id"));
                            data1.putString("user_token", module.getUserToken());
                            data1.putString("user_uuid", module.getUuid());

                            writeMap.putString("action", "scan_success");
                            writeMap.putMap("data", data1);

                            module.sendEvent(writeMap);
                        }
                    }
                } catch (JSONException | RuntimeException e) {
                    LogHelper.w(TAG, "" + e);
                    WritableMap writeMap = Arguments.createMap();
                    writeMap.putString("action", "scan_failure");
                    writeMap.putInt("code", statusCode);
                    writeMap.putString("message", "解析返回数据异常");

                    EldevelAlvorioModule.getInstance().sendEvent(writeMap);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                LogHelper.w(TAG, "uploadNDF faulure ->" + errorResponse);

                WritableMap writeMap = Arguments.createMap();
                writeMap.putString("action", "scan_failure");
                writeMap.putInt("code", statusCode);
                // String.valueOf turns a null errorResponse into the text null, so a failure
                // without a JSON body still sends a message string.
                writeMap.putString("message", String.valueOf(errorResponse));

                EldevelAlvorioModule.getInstance().sendEvent(writeMap);
            }
        });
    }

    /**
     * Second request after an upload, made only when isGetDetail is true. It repeats
     * handlerResult's signed fields plus the record id. On success the whole data object is sent
     * as a JSON string in scan_success, unlike the map that uploadNDF sends.
     */
    private void getDetailInfo(String recordId) {
        EldevelAlvorioModule module = EldevelAlvorioModule.getInstance();
        JSONObject params = new JSONObject();

        long mCurrentDate = System.currentTimeMillis() / 1000;

        try {
            params.put(HttpClient.param_usertoken, module.getUserToken());
            params.put("check", CodeUtils.getCheck(mCurrentDate, module.getUserToken()));
            params.put("atime", mCurrentDate);
            params.put("type", 2);
            params.put("isnegative", 0);
            params.put("appkey", CodeUtils.getAppKey());
            params.put("record_id", recordId);

            LogHelper.i(TAG, "handlerResult -> " + recordId);
            HttpClient.postJson(context, HttpClient.interface_data_details, params.toString(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    LogHelper.i(TAG, "getDetail success -> " + response);
                    try {
                        EldevelAlvorioModule module = EldevelAlvorioModule.getInstance();

                        int error = response.getInt("error");
                        WritableMap writeMap = Arguments.createMap();

                        if (error > 0) {
                            writeMap.putString("action", "scan_failure");
                            writeMap.putInt("code", error);
                            writeMap.putString("message", response.getString("error_msg"));
                            module.sendEvent(writeMap);
                        } else {
                            JSONObject data = response.getJSONObject("data");

                            writeMap.putString("action", "scan_success");
                            writeMap.putString("data", data.toString());

                            module.sendEvent(writeMap);
                        }
                    } catch (JSONException e) {
                        LogHelper.w(TAG, "" + e);
                        WritableMap writeMap = Arguments.createMap();
                        writeMap.putString("action", "scan_failure");
                        writeMap.putInt("code", statusCode);
                        writeMap.putString("message", "解析返回数据异常");

                        EldevelAlvorioModule.getInstance().sendEvent(writeMap);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    LogHelper.i(TAG, "getDetail failure -> " + errorResponse);

                    WritableMap writeMap = Arguments.createMap();
                    writeMap.putString("action", "scan_failure");
                    writeMap.putInt("code", statusCode);
                    writeMap.putString("message", String.valueOf(errorResponse));

                    EldevelAlvorioModule.getInstance().sendEvent(writeMap);
                }
            });
        } catch (Exception e) {
            LogHelper.w(TAG, e);
        }
    }

    /**
     * Time of the last handled orientation event in milliseconds; starting at zero lets the first
     * event through.
     */
    private long lastUpdate;
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION && event.values.length >= 3) {
            long currentTime = System.currentTimeMillis();
            // Hints go out at most once per 1.5 seconds; events in between are dropped.
            if ((currentTime - lastUpdate) > 1500L) {
                lastUpdate = currentTime;

                String message = "";
                float zValue = event.values[2];

                // The third orientation value counts as level strictly between -0.9 and 1, except
                // exactly 0, which falls to the else branch. A level reading sends null, clearing
                // the hint; otherwise the user is asked to hold the phone level. For example 0.5
                // and -0.5 count as level, while 1.0, -0.9 and 0 do not.
                if ((zValue < 1 & zValue > 0) | (zValue < 0 & zValue > -0.9)) {
                    message = null;
                } else {
                    message = "请将手机保持水平方向";
                }

                EldevelAlvorioModule module = EldevelAlvorioModule.getInstance();
                // Uses the same scanning channel as handlerMessage, so a level hint and an
                // analyzer hint can replace each other.
                module.scanning(message);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
