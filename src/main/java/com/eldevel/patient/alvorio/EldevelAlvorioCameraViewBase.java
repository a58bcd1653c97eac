package com.eldevel.patient.alvorio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alvorio.core.Mat;
import com.alvorio.core.Utils;

/**
 * A camera preview on a SurfaceView: the camera runs while the view is enabled, its surface exists
 * and it is visible. Each frame goes through the listener, and the Mat it gives back is drawn on
 * the surface.
 */
public abstract class EldevelAlvorioCameraViewBase extends SurfaceView implements SurfaceHolder.Callback {

    public interface AlvorioCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(AlvorioCameraViewFrame inputFrame);
    }

    public interface AlvorioCameraViewFrame {
        Mat rgba();
    }

    /**
     * Values for cameraIndex; any other non-negative value is a camera id.
     */
    public static final int CAMERA_ID_ANY = -1;
    public static final int CAMERA_ID_BACK = 99;
    public static final int CAMERA_ID_FRONT = 98;

    protected int cameraIndex = CAMERA_ID_ANY;
    protected int frameWidth;
    protected int frameHeight;
    private AlvorioCameraViewListener2 listener;
    private boolean enabled;
    private boolean surfaceExists;
    private boolean started;
    private Bitmap cacheBitmap;

    public EldevelAlvorioCameraViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setAlvorioCameraViewListener(AlvorioCameraViewListener2 listener) {
        this.listener = listener;
    }

    public void setCameraIndex(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    public void enableView() {
        enabled = true;
        checkCurrentState();
    }

    @Override
    public void setVisibility(int visibility) {
        // Visibility changes can start or stop the camera, since running requires VISIBLE.
        super.setVisibility(visibility);
        checkCurrentState();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceExists = true;
        checkCurrentState();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        checkCurrentState();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceExists = false;
        checkCurrentState();
    }

    private void checkCurrentState() {
        // All three conditions are needed: losing any one stops the camera, and regaining all
        // three starts it again.
        boolean run = enabled && surfaceExists && getVisibility() == VISIBLE;
        if (run && !started) {
            // If connecting fails, started stays false, so the next state change tries again.
            if (connectCamera()) {
                started = true;
                if (listener != null) listener.onCameraViewStarted(frameWidth, frameHeight);
            }
        } else if (!run && started) {
            stopCamera();
        }
    }

    /** Stops the camera, if it runs, and tells the listener. */
    protected void stopCamera() {
        // Guarded so that a second stop neither disconnects twice nor repeats onCameraViewStopped.
        if (!started) return;
        started = false;
        disconnectCamera();
        if (listener != null) listener.onCameraViewStopped();
    }

    /** Opens the camera and starts its preview; sets frameWidth and frameHeight. */
    protected abstract boolean connectCamera();

    protected abstract void disconnectCamera();

    protected void deliverAndDrawFrame(AlvorioCameraViewFrame frame) {
        Mat modified = listener != null ? listener.onCameraFrame(frame) : frame.rgba();
        // For a null or empty result nothing is drawn for this frame.
        if (modified == null || modified.empty()) return;
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        // lockCanvas returns null while the surface is not ready; the frame is then dropped.
        if (canvas == null) return;
        // The bitmap is reused while the frame size stays the same, so there is no allocation per
        // frame.
        if (cacheBitmap == null || cacheBitmap.getWidth() != modified.cols() || cacheBitmap.getHeight() != modified.rows()) {
            cacheBitmap = Bitmap.createBitmap(modified.cols(), modified.rows(), Bitmap.Config.ARGB_8888);
        }
        Utils.matToBitmap(modified, cacheBitmap);
        canvas.drawColor(Color.BLACK);
        // Fits the whole frame, keeping its aspect, centred on black. For example, 1280 x 720 on a
        // 1080 x 1920 canvas scales by 0.84375 to 1080 x 607, with top = (1920 - 607) / 2 = 656.
        float scale = Math.min((float) canvas.getWidth() / cacheBitmap.getWidth(), (float) canvas.getHeight() / cacheBitmap.getHeight());
        int width = (int) (cacheBitmap.getWidth() * scale);
        int height = (int) (cacheBitmap.getHeight() * scale);
        int left = (canvas.getWidth() - width) / 2;
        int top = (canvas.getHeight() - height) / 2;
        canvas.drawBitmap(cacheBitmap, null, new Rect(left, top, left + width, top + height), null);
        holder.unlockCanvasAndPost(canvas);
    }
}
