/*
 * Locates points on a test strip through a native interface. LocationProc copies the input image
 * and call settings into a reused Arguments object, runs GetPosition, then unpacks the
 * white-balance average, the point coordinates and the rotated region image for the caller. The
 * getters query the same UrnChkInterface instance. Every output Mat is a field created once in the
 * constructor and returned as the same object on each call, so callers that keep a result should
 * copy it.
 */
package com.alvorio;

import com.alvorio.core.CvType;
import com.alvorio.core.Mat;
import com.alvorio.core.Point;
import com.alvorio.core.Rect;
import com.alvorio.core.Scalar;
import com.alvorio.core.Utils;

import java.util.List;

public final class ImageLocation {

    private Mat srcMat = null;
    private Mat retMat = null;
    private Mat roiRotMat = null;
    /**
     * LocationProc reads this layout back: the first element of row 0 holds the point count, row 1
     * holds the x values and row 2 the y values, one column per point.
     */
    private Mat XYMat = null;
    private Mat leftMat = null;
    private Mat rightMat = null;
    private Mat wbMat = null;
    private Mat paperMat = null;
    /**
     * Flat int copy of XYMat with 3 × 48 = 144 entries, reused on every call.
     */
    private int[] XyBuff = null;
    private Arguments arguments = null;
    private UrnChkInterface urnChkInterface = null;

    /**
     * Each constant maps to a fixed code from 0 to 6 through explicit switches, not through
     * ordinal().
     */
    public enum PaperType {
        Type_Unknown,            //未知
        Type_11i,
        Type_14i,
        Type_Ovulation_Green,     //排卵绿皮条
        Type_Ovulation_Blue,     //排卵蓝皮条
        Type_Early_Pregnancy,
        Type_Mau                 //尿微量
    }

    public ImageLocation() {
        srcMat = new Mat();
        retMat = new Mat();
        roiRotMat = new Mat();
        XYMat = new Mat();
        XYMat.create(3, 48, CvType.CV_32SC1);
        leftMat = new Mat();
        rightMat = new Mat();
        wbMat = new Mat();
        paperMat = new Mat();
        XyBuff = new int[(int) (XYMat.total() * XYMat.channels())];
        arguments = new Arguments();
        urnChkInterface = new UrnChkInterface();
    }

    public boolean IsNegative() {
        return urnChkInterface.IsNegative();
    }


    /**
     * Fills leftMat through its native handle and returns that same object each time; the other
     * image getters below work the same way.
     */
    public Mat GetLeftImg() {
        urnChkInterface.GetLeftImg(leftMat.nativeObj);
        return leftMat;
    }

    public Mat GetRightImg() {
        urnChkInterface.GetRightImg(rightMat.nativeObj);
        return rightMat;
    }

    public Mat GetWbImg() {
        urnChkInterface.GetWbImg(wbMat.nativeObj);
        return wbMat;
    }

    public Mat GetPaperImg() {
        urnChkInterface.GetPaperImg(paperMat.nativeObj);
        return paperMat;
    }

    public int GetPaperColor() {
        return urnChkInterface.GetPaperColor();
    }

    public double GetDefinition() {
        return urnChkInterface.GetDefinition();
    }

    public int GetScore() {
        return urnChkInterface.GetScore();
    }

    /**
     * Any code outside 0 to 6 falls through to Type_Unknown.
     */
    public PaperType GetPaperType() {
        PaperType paperType = PaperType.Type_Unknown;
        switch (urnChkInterface.GetPaperType()) {
            case 0:
                paperType = PaperType.Type_Unknown;
                break;
            case 1:
                paperType = PaperType.Type_11i;
                break;
            case 2:
                paperType = PaperType.Type_14i;
                break;
            case 3:
                paperType = PaperType.Type_Ovulation_Green;
                break;
            case 4:
                paperType = PaperType.Type_Ovulation_Blue;
                break;
            case 5:
                paperType = PaperType.Type_Early_Pregnancy;
                break;
            case 6:
                paperType = PaperType.Type_Mau;
                break;
            default:
                break;
        }
        return paperType;
    }

    public int GetPaperHeight() {
        return urnChkInterface.GetPaperHeight();
    }

    private int GetPaperTypeByInt(PaperType paperType) {
        int paperTypeInt = 0;
        switch (paperType) {
            case Type_Unknown:
                paperTypeInt = 0;
                break;
            case Type_11i:
                paperTypeInt = 1;
                break;
            case Type_14i:
                paperTypeInt = 2;
                break;
            case Type_Ovulation_Green:
                paperTypeInt = 3;
                break;
            case Type_Ovulation_Blue:
                paperTypeInt = 4;
                break;
            case Type_Early_Pregnancy:
                paperTypeInt = 5;
                break;
            case Type_Mau:
                paperTypeInt = 6;
                break;
            default:
                break;
        }
        return paperTypeInt;
    }

    public Mat LocationProc(Mat srcImg, Rect roi, boolean bDebug, PaperType paperType, Scalar wbAvgRgb, List<Point> posList, Mat roiRotImg) {
        // The copy lets the native call work on the instance's own buffer instead of the caller's
        // Mat.
        srcImg.copyTo(srcMat);
        arguments.SetRoi(roi);
        arguments.SetBDraw(bDebug);
        arguments.SetPaperType(GetPaperTypeByInt(paperType));
        arguments.SetSrcMat(srcMat);
        arguments.SetRetMat(retMat);
        arguments.SetRoiRotMat(roiRotMat);
        arguments.SetXYMat(XYMat);

        urnChkInterface.GetPosition(arguments);

        // Fills the caller's Scalar in place, so wbAvgRgb must not be null and the array read back
        // needs at least four entries.
        double[] wb = arguments.GetWbAvgRgb();
        wbAvgRgb.val[0] = wb[0];
        wbAvgRgb.val[1] = wb[1];
        wbAvgRgb.val[2] = wb[2];
        wbAvgRgb.val[3] = wb[3];

        posList.clear();
        XYMat.get(0, 0, XyBuff); //存放了XYMat的所有数据

        int item_size = XyBuff[0];   //第0行存放的是个数
        int col_size = XYMat.cols(); //列数
        // For example, if XyBuff[0] is 2 the points are (XyBuff[48], XyBuff[96]) and (XyBuff[49],
        // XyBuff[97]); the count must stay at or below 48 for each index to fall inside its own
        // row.
        for (int i = 0; i < item_size; i++) {
            int x = XyBuff[col_size + i];
            int y = XyBuff[col_size * 2 + i];
            posList.add(new Point(x, y));
        }
        // Channel order is swapped in place only when the rotated image holds data, so an empty
        // result is copied out as it is.
        if (roiRotMat.total() != 0 && !roiRotMat.empty()) {
            Utils.cvtColor(roiRotMat, roiRotMat, Utils.COLOR_BGRA2RGBA);
        }
        //把转换后的roiRotMat复制给调用者
        roiRotMat.copyTo(roiRotImg);
        return retMat;
    }
}
