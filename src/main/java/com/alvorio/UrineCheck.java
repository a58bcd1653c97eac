/*
 * Packs strip point coordinates into a 2 × 16 int Mat and passes it with a region image to the
 * native GetHsvLabVals. It then unpacks the returned 16 × 6 float matrix into one six-value array
 * per point. The Mats and the coordinate buffer are created once and reused across calls.
 */
package com.alvorio;

import com.alvorio.core.CvType;
import com.alvorio.core.Mat;
import com.alvorio.core.Point;
import com.alvorio.core.Scalar;

import java.util.ArrayList;
import java.util.List;

public class UrineCheck {
    private static final int ITEM_SIZE = 16;
    private static final int COL_SIZE = 6;

    private UrnChkInterface urnChkInterface = null;
    private Mat posMat = null;                //试纸上检查项的坐标位置
    private Mat chk14HsvLabVs = null;         //检测结果的HSV、LAB值
    private Mat chk14Results = null;          //检测结果
    private int[] xys = null;

    public UrineCheck() {
        urnChkInterface = new UrnChkInterface();
        posMat = new Mat();
        posMat.create(2, ITEM_SIZE, CvType.CV_32SC1);
        chk14HsvLabVs = new Mat();
        chk14HsvLabVs.create(ITEM_SIZE, COL_SIZE, CvType.CV_32FC1);
        chk14HsvLabVs.setTo(new Scalar(0));
        chk14Results = new Mat();
        chk14Results.create(2, COL_SIZE, CvType.CV_32FC1);
        chk14Results.setTo(new Scalar(0));
        xys = new int[(int) (posMat.total() * posMat.channels())];
    }

    /**
     * posList must not be empty, and after a trailing (0,0) entry is dropped it must hold at most
     * 16 points; for example, 15 points ending in (0,0) send 14.
     */
    public List<float[]> GetHsvLabVals(List<Point> posList, Mat roiMat) {
        List<float[]> hsvLabLists = new ArrayList<>();
        int posSize = posList.size();
        Point point = posList.get(posSize - 1);
        if (point.x == 0 && point.y == 0)
            posSize--;
        for (int i = 0; i < posSize; i++) {
            Point p = posList.get(i);
            // x goes to row 0 and y to row 1 of posMat, so point i sits at xys[i] and xys[16 + i].
            xys[i] = (int) p.x;
            xys[ITEM_SIZE + i] = (int) p.y;
        }
        posMat.put(0, 0, xys);

        //调用C++接口
        urnChkInterface.GetHsvLabVals(posMat.nativeObj, roiMat.nativeObj, chk14HsvLabVs.nativeObj);

        float[] chk14HsvLabValBuff = new float[chk14HsvLabVs.rows() * chk14HsvLabVs.cols()];
        chk14HsvLabVs.get(0, 0, chk14HsvLabValBuff);

        //每行存放一个检查项的HSV、LAB值
        float[][] chk14HsvLabVal = new float[ITEM_SIZE][COL_SIZE];
        int chk14HsvLabValCols = chk14Results.cols();
        for (int row = 0; row < posSize; row++) {
            for (int col = 0; col < chk14HsvLabValCols; col++) {
                // Unpacks row-major: with 6 columns, row 2 column 3 is buffer index 2 × 6 + 3 =
                // 15. The column count is taken from chk14Results, which is also 6 wide.
                chk14HsvLabVal[row][col] = chk14HsvLabValBuff[row * chk14HsvLabValCols + col];
            }
            hsvLabLists.add(chk14HsvLabVal[row]);//往List里面添加每一行的数组指针
        }
        return hsvLabLists;
    }
}
