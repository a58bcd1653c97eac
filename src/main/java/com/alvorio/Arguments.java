package com.alvorio;

import com.alvorio.core.Mat;
import com.alvorio.core.Rect;

/**
 * What ImageLocation hands the native locator for one frame: the ROI, whether to draw it, the
 * paper type code and the Mats to read and fill. The locator writes the white-balance average
 * (R, G, B, A) back here.
 */
public class Arguments {
    private Rect roi;
    private boolean bDraw;
    private int paperType;
    private Mat srcMat;
    private Mat retMat;
    private Mat roiRotMat;
    private Mat XYMat;
    /**
     * Four slots, R, G, B, A. The array is created once per object, so each locator run overwrites
     * the previous frame's values.
     */
    private final double[] wbAvgRgb = new double[4];

    public void SetRoi(Rect roi) {
        this.roi = roi;
    }

    public Rect GetRoi() {
        return roi;
    }

    public void SetBDraw(boolean bDraw) {
        this.bDraw = bDraw;
    }

    public boolean GetBDraw() {
        return bDraw;
    }

    public void SetPaperType(int paperType) {
        this.paperType = paperType;
    }

    public int GetPaperType() {
        return paperType;
    }

    public void SetSrcMat(Mat srcMat) {
        this.srcMat = srcMat;
    }

    public Mat GetSrcMat() {
        return srcMat;
    }

    public void SetRetMat(Mat retMat) {
        this.retMat = retMat;
    }

    public Mat GetRetMat() {
        return retMat;
    }

    public void SetRoiRotMat(Mat roiRotMat) {
        this.roiRotMat = roiRotMat;
    }

    public Mat GetRoiRotMat() {
        return roiRotMat;
    }

    public void SetXYMat(Mat XYMat) {
        this.XYMat = XYMat;
    }

    public Mat GetXYMat() {
        return XYMat;
    }

    /**
     * Returns the array itself, not a copy: writes into it change this object, and a caller
     * holding it sees later frames' values.
     */
    public double[] GetWbAvgRgb() {
        return wbAvgRgb;
    }
}
