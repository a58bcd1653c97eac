package com.alvorio;

import android.graphics.Bitmap;

import com.alvorio.core.Mat;
import com.alvorio.core.Point;
import com.alvorio.core.Rect;
import com.alvorio.core.Scalar;
import com.alvorio.core.Utils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs each camera frame through the locator while started, tells the analyzer the frame's state
 * (0 fine, 1 not clear, 2 too dark, 3 too bright, 6 strip ends not in view), steps the exposure
 * when the white balance is too dark or too bright, and hands over the readings of the 14 items
 * once enough fine frames were seen.
 */
public class ControlStrategy {

    public interface ImageAnalyzer {
        void resultOfBitmapAndJson(Bitmap bitmap, Mat mat, JSONObject json, int paramInt);

        void handler14items(Bitmap bitmap, Mat mat, List<List<float[]>> readings, int paperKind);

        void handlerOVAndHCG(Bitmap bitmap, Mat mat, float[][] readings, int paramInt1, int paramInt2, int paramInt3);

        void setExposureCompensation(int compensation);

        void handlerMessage(int additional, int operatingState);
    }

    public static final int STATE_FINE = 0;
    public static final int STATE_NOT_CLEAR = 1;
    public static final int STATE_DARK = 2;
    public static final int STATE_BRIGHT = 3;
    public static final int STATE_ENDS_NOT_IN_VIEW = 6;

    /** How many fine frames are read before the result is handed over. */
    public static final int FINE_FRAMES = 3;
    /** The least locator definition of a clear frame. */
    public static final double MIN_DEFINITION = 20;
    /** The white-balance brightness (0..255) below which a frame is too dark, and above which too bright. */
    public static final double MIN_BRIGHTNESS = 60;
    public static final double MAX_BRIGHTNESS = 230;

    private final ImageLocation imageLocation = new ImageLocation();
    private final List<List<float[]>> readings = new ArrayList<>();
    private ImageAnalyzer imageAnalyzer;
    private int maxExposureCompensation;
    private int exposureCompensation;
    private boolean started;

    public void setImageAnalyzer(ImageAnalyzer imageAnalyzer) {
        this.imageAnalyzer = imageAnalyzer;
    }

    public void setMaxExposureCompensation(int maxExposureCompensation) {
        this.maxExposureCompensation = maxExposureCompensation;
    }

    /**
     * Each start begins a fresh count of fine frames and counts exposure steps from 0 again.
     */
    public void start(Rect roi) {
        readings.clear();
        exposureCompensation = 0;
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** Returns the frame to show: the locator's, with the ROI drawn, while started. */
    public Mat analysis(Mat frame, Rect roi, ImageLocation.PaperType paperType, UrineCheck urineCheck) {
        // While stopped, the frame is shown unchanged, with no locator run and no analyzer call.
        if (!started) return frame;
        Scalar wbAvgRgb = new Scalar(0);
        List<Point> posList = new ArrayList<>();
        Mat roiImg = new Mat();
        Mat retMat = imageLocation.LocationProc(frame, roi, true, paperType, wbAvgRgb, posList, roiImg);

        int state = state(wbAvgRgb, posList, roiImg);
        // The analyzer gets every frame's state, fine or not, with the number of items found.
        imageAnalyzer.handlerMessage(posList.size(), state);
        if (state != STATE_FINE) return retMat;

        // Only fine frames add readings. They need not be consecutive, so 3 fine frames among bad
        // ones still complete the scan.
        readings.add(urineCheck.GetHsvLabVals(posList, roiImg));
        if (readings.size() >= FINE_FRAMES) {
            // Stopped before the callback so later frames neither add readings nor hand over
            // again. The list is copied because the next start clears it.
            started = false;
            Bitmap bitmap = Bitmap.createBitmap(roiImg.cols(), roiImg.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(roiImg, bitmap);
            imageAnalyzer.handler14items(bitmap, frame, new ArrayList<>(readings), imageLocation.GetPaperColor());
        }
        return retMat;
    }

    private int state(Scalar wbAvgRgb, List<Point> posList, Mat roiImg) {
        // Rec. 601 luma weights. For example, an average of (100, 50, 20) gives 29.9 + 29.35 +
        // 2.28 = 61.53, just above the dark limit of 60.
        double brightness = 0.299 * wbAvgRgb.val[0] + 0.587 * wbAvgRgb.val[1] + 0.114 * wbAvgRgb.val[2];
        // Brightness is checked first, so a dark or bright frame reports that state even when the
        // strip is out of view or blurred.
        if (brightness < MIN_BRIGHTNESS) {
            stepExposure(1);
            return STATE_DARK;
        }
        if (brightness > MAX_BRIGHTNESS) {
            stepExposure(-1);
            return STATE_BRIGHT;
        }
        if (posList.size() < 2) return STATE_ENDS_NOT_IN_VIEW;
        // The items are evenly spaced: half a pitch before the first and after the last is the
        // strip's end, which has to lie inside the ROI.
        double halfPitch = (posList.get(1).x - posList.get(0).x) / 2;
        // Example: items at x 100 and 140 give a half pitch of 20. The first end, at 80, must lie
        // above 0, and the last item plus 20 must lie below cols - 1.
        if (posList.get(0).x - halfPitch <= 0 || posList.get(posList.size() - 1).x + halfPitch >= roiImg.cols() - 1) {
            return STATE_ENDS_NOT_IN_VIEW;
        }
        if (imageLocation.GetDefinition() < MIN_DEFINITION) return STATE_NOT_CLEAR;
        return STATE_FINE;
    }

    private void stepExposure(int step) {
        // Clamped to plus or minus maxExposureCompensation, so with the default max of 0 no step
        // is taken. A step the clamp leaves unchanged is not sent again.
        int next = Math.max(-maxExposureCompensation, Math.min(maxExposureCompensation, exposureCompensation + step));
        if (next == exposureCompensation) return;
        exposureCompensation = next;
        imageAnalyzer.setExposureCompensation(next);
    }
}
