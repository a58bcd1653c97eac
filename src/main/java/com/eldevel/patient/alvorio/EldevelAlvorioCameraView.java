package com.eldevel.patient.alvorio;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.alvorio.core.CvType;
import com.alvorio.core.Mat;
import com.alvorio.core.Utils;
import com.eldevel.reactnative.LogHelper;

import java.io.IOException;

/**
 * The camera view on android.hardware.Camera: NV21 preview frames, at most 1280 x 720, turned into
 * RGBA Mats for the listener.
 */
public class EldevelAlvorioCameraView extends EldevelAlvorioCameraViewBase implements Camera.PreviewCallback {
    private static final String TAG = EldevelAlvorioCameraView.class.getName();
    private static final int MAX_WIDTH = 1280;
    private static final int MAX_HEIGHT = 720;

    private Camera camera;
    private Camera.Size resolution;
    private SurfaceTexture surfaceTexture;
    private final Mat yuvFrame = new Mat();
    private final Mat rgbaFrame = new Mat();

    public EldevelAlvorioCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean connectCamera() {
        int id = findCamera();
        if (id < 0) return false;
        try {
            camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = null;
            // Picks the largest area within 1280 x 720. For example, 1920 x 1080 is skipped, and
            // 1280 x 720 (921600 px) beats 960 x 720 (691200 px).
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if (size.width <= MAX_WIDTH && size.height <= MAX_HEIGHT
                        && (best == null || size.width * size.height > best.width * best.height)) {
                    best = size;
                }
            }
            // If no supported size fits the limit, the camera's default preview size is kept.
            if (best != null) parameters.setPreviewSize(best.width, best.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            // Read back after setParameters so that frameWidth and frameHeight match what the
            // camera uses; onPreviewFrame sizes its buffer from them.
            resolution = camera.getParameters().getPreviewSize();
            frameWidth = resolution.width;
            frameHeight = resolution.height;
            // The frames are drawn on this view's surface, so the preview goes to a texture.
            surfaceTexture = new SurfaceTexture(10);
            camera.setPreviewTexture(surfaceTexture);
            camera.setPreviewCallback(this);
            camera.startPreview();
            return true;
        } catch (IOException | RuntimeException e) {
            LogHelper.e(TAG, "connectCamera", e);
            // Releases whatever was opened before the failure; the caller then gets false and
            // stays stopped.
            disconnectCamera();
            return false;
        }
    }

    private int findCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            // The first matching camera wins; a non-negative cameraIndex is taken as a camera id.
            if (cameraIndex == CAMERA_ID_ANY
                    || cameraIndex == CAMERA_ID_BACK && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
                    || cameraIndex == CAMERA_ID_FRONT && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    || cameraIndex == id) {
                return id;
            }
        }
        return -1;
    }

    @Override
    protected void disconnectCamera() {
        if (camera != null) {
            // The preview is stopped and the callback cleared before release, so onPreviewFrame is
            // not called for a released camera.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    /** Stops the preview, releases the camera and tells the listener. */
    public void releaseCamera() {
        stopCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // NV21 is a full-size Y plane followed by a half-height interleaved VU plane, so a 1280 x
        // 720 preview gives a 1080-row, 1280-column single-channel Mat. create reallocates only
        // when the size or type changes.
        yuvFrame.create(frameHeight * 3 / 2, frameWidth, CvType.CV_8UC1);
        yuvFrame.put(0, 0, data);
        Utils.cvtColor(yuvFrame, rgbaFrame, Utils.COLOR_YUV2RGBA_NV21);
        // The same rgbaFrame is handed over on every frame, so the listener must not keep it
        // beyond the call.
        deliverAndDrawFrame(() -> rgbaFrame);
    }

    public Camera.Size getResolution() {
        return resolution;
    }

    public int getMaxExposureCompensation() {
        // Returns 0 while no camera is open.
        return camera == null ? 0 : camera.getParameters().getMaxExposureCompensation();
    }

    public void setExposureCompensation(int value) {
        // Ignored while no camera is open. The value has to lie within plus or minus
        // getMaxExposureCompensation.
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setExposureCompensation(value);
        camera.setParameters(parameters);
    }
}
