/*
 * Stand-in for the vendor's native image-analysis engine (UrnChkInterface, a JNI library that
 * cannot be had here). It computes from the frame it is given, in pure Java:
 * - GetPosition: the ROI is cut out (BGRA, as the engine gives it); the strip is the part of the
 *   ROI whose brightness differs from the ROI's top and bottom rows; its items are spread evenly
 *   along it (14, or 11 for the 11-item paper) in ROI coordinates; the white balance is the ROI's
 *   mean R, G, B, A; retMat is the source with the ROI outlined when bDraw is set.
 * - GetDefinition: the mean of the largest 1% of the ROI's brightness gradients (|dx| + |dy|).
 * - GetHsvLabVals: H (degrees), S, V (0..1), L (0..100), a, b (CIE, D65) of each position's pixel.
 * - GetPaperColor: the paper kind from the ROI's mean hue (1 green, 5 blue, 2 orange);
 *   GetPaperType, GetPaperHeight, GetScore and the Get*Img calls read the last frame.
 */
package com.alvorio;

import com.alvorio.core.CvType;
import com.alvorio.core.Mat;
import com.alvorio.core.Rect;

public class UrnChkInterface {
    /** How far (0..255) a column's brightness must lie from the background to be strip. */
    private static final int STRIP_CONTRAST = 25;

    private Mat lastSrc = new Mat();
    private Rect lastRoi = new Rect(0, 0, 0, 0);
    private Rect lastPaper = new Rect(0, 0, 0, 0);
    private int itemCount;
    private int paperType;
    private int paperColor;
    private double definition;

    public void GetPosition(Arguments arguments) {
        Mat src = arguments.GetSrcMat();
        src.copyTo(lastSrc);
        int width = src.cols();
        int height = src.rows();
        byte[] px = new byte[width * height * 4];
        src.get(0, 0, px);
        Rect r = arguments.GetRoi();
        int x0 = Math.max(0, r.x);
        int y0 = Math.max(0, r.y);
        int w = Math.max(0, Math.min(width, r.x + r.width) - x0);
        int h = Math.max(0, Math.min(height, r.y + r.height) - y0);
        lastRoi = new Rect(x0, y0, w, h);

        byte[] roi = new byte[w * h * 4];
        double[] lum = new double[w * h];
        double[] wb = arguments.GetWbAvgRgb();
        double[] sum = new double[4];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int from = ((y0 + row) * width + x0 + col) * 4;
                int to = (row * w + col) * 4;
                for (int c = 0; c < 4; c++) sum[c] += px[from + c] & 0xff;
                roi[to] = px[from + 2];
                roi[to + 1] = px[from + 1];
                roi[to + 2] = px[from];
                roi[to + 3] = px[from + 3];
                lum[row * w + col] = 0.299 * (px[from] & 0xff) + 0.587 * (px[from + 1] & 0xff) + 0.114 * (px[from + 2] & 0xff);
            }
        }
        for (int c = 0; c < 4; c++) wb[c] = w * h == 0 ? 0 : sum[c] / (w * h);
        Mat roiRotMat = arguments.GetRoiRotMat();
        roiRotMat.create(h, w, CvType.CV_8UC4);
        roiRotMat.put(0, 0, roi);

        locateStrip(lum, w, h, arguments.GetPaperType());
        definition = definition(lum, w, h);
        paperColor = paperColor(wb);

        Mat xy = arguments.GetXYMat();
        int cols = xy.cols();
        int[] xys = new int[xy.rows() * cols];
        xys[0] = itemCount;
        for (int i = 0; i < itemCount; i++) {
            xys[cols + i] = (int) (lastPaper.x + (i + 0.5) * lastPaper.width / itemCount);
            xys[cols * 2 + i] = lastPaper.y + lastPaper.height / 2;
        }
        xy.put(0, 0, xys);

        if (arguments.GetBDraw()) outline(px, width, height, lastRoi);
        Mat retMat = arguments.GetRetMat();
        retMat.create(height, width, CvType.CV_8UC4);
        retMat.put(0, 0, px);
    }

    /** The strip's bounding box in the ROI, and the item count when it is long enough for them. */
    private void locateStrip(double[] lum, int w, int h, int type) {
        itemCount = 0;
        lastPaper = new Rect(0, 0, 0, 0);
        paperType = 0;
        if (w == 0 || h < 3) return;
        double background = 0;
        for (int col = 0; col < w; col++) background += lum[col] + lum[(h - 1) * w + col];
        background /= 2 * w;
        int first = -1;
        int last = -1;
        for (int col = 0; col < w; col++) {
            double diff = 0;
            for (int row = h / 3; row < 2 * h / 3; row++) diff += Math.abs(lum[row * w + col] - background);
            if (diff / (2 * h / 3 - h / 3) > STRIP_CONTRAST) {
                if (first < 0) first = col;
                last = col;
            }
        }
        if (first < 0) return;
        int centre = (first + last) / 2;
        int top = -1;
        int bottom = -1;
        for (int row = 0; row < h; row++) {
            if (Math.abs(lum[row * w + centre] - background) > STRIP_CONTRAST) {
                if (top < 0) top = row;
                bottom = row;
            }
        }
        if (top < 0) top = bottom = h / 2;
        lastPaper = new Rect(first, top, last - first + 1, bottom - top + 1);
        int items = type == 1 ? 11 : 14;
        if (lastPaper.width >= items) {
            itemCount = items;
            paperType = type == 1 ? 1 : 2;
        }
    }

    private static double definition(double[] lum, int w, int h) {
        int[] histogram = new int[511];
        int n = 0;
        for (int row = 0; row + 1 < h; row++) {
            for (int col = 0; col + 1 < w; col++) {
                double g = Math.abs(lum[row * w + col + 1] - lum[row * w + col])
                        + Math.abs(lum[(row + 1) * w + col] - lum[row * w + col]);
                histogram[(int) Math.min(510, g)]++;
                n++;
            }
        }
        int wanted = Math.max(1, n / 100);
        double total = 0;
        int taken = 0;
        for (int g = 510; g >= 0 && taken < wanted; g--) {
            int k = Math.min(histogram[g], wanted - taken);
            total += (double) k * g;
            taken += k;
        }
        return n == 0 ? 0 : total / wanted;
    }

    private static int paperColor(double[] rgb) {
        double hue = hsv(rgb[0], rgb[1], rgb[2])[0];
        if (hue >= 60 && hue < 180) return 1;
        if (hue >= 180 && hue < 300) return 5;
        return 2;
    }

    private static void outline(byte[] px, int width, int height, Rect r) {
        for (int row = r.y; row < r.y + r.height; row++) {
            for (int col = r.x; col < r.x + r.width; col++) {
                boolean edge = row < r.y + 2 || row >= r.y + r.height - 2 || col < r.x + 2 || col >= r.x + r.width - 2;
                if (!edge) continue;
                int k = (row * width + col) * 4;
                px[k] = 0;
                px[k + 1] = (byte) 255;
                px[k + 2] = 0;
                px[k + 3] = (byte) 255;
            }
        }
    }

    /** H in degrees, S and V from 0 to 1, of 8-bit R, G, B. */
    private static double[] hsv(double r, double g, double b) {
        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double d = max - min;
        double hue = 0;
        if (d > 0) {
            if (max == r) hue = 60 * (((g - b) / d) % 6);
            else if (max == g) hue = 60 * ((b - r) / d + 2);
            else hue = 60 * ((r - g) / d + 4);
        }
        if (hue < 0) hue += 360;
        return new double[]{hue, max == 0 ? 0 : d / max, max / 255};
    }

    private static double[] lab(double r, double g, double b) {
        double[] c = {r / 255, g / 255, b / 255};
        for (int i = 0; i < 3; i++) c[i] = c[i] <= 0.04045 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
        double x = (0.4124 * c[0] + 0.3576 * c[1] + 0.1805 * c[2]) / 0.95047;
        double y = 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
        double z = (0.0193 * c[0] + 0.1192 * c[1] + 0.9505 * c[2]) / 1.08883;
        double fx = labF(x);
        double fy = labF(y);
        double fz = labF(z);
        return new double[]{116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz)};
    }

    private static double labF(double t) {
        return t > 0.008856 ? Math.cbrt(t) : 7.787 * t + 16.0 / 116;
    }

    /** posMat: row 0 the x, row 1 the y of each position; out: one row of H, S, V, L, a, b each. */
    public void GetHsvLabVals(long posMat, long roiMat, long outMat) {
        Mat pos = Mat.fromNative(posMat);
        Mat roi = Mat.fromNative(roiMat);
        Mat out = Mat.fromNative(outMat);
        int n = pos.cols();
        int[] xys = new int[2 * n];
        pos.get(0, 0, xys);
        byte[] px = new byte[(int) roi.total() * 4];
        roi.get(0, 0, px);
        float[] values = new float[out.rows() * 6];
        for (int i = 0; i < n && i < out.rows(); i++) {
            int x = xys[i];
            int y = xys[n + i];
            if (x < 0 || y < 0 || x >= roi.cols() || y >= roi.rows()) continue;
            int k = (y * roi.cols() + x) * 4;
            double r = px[k] & 0xff;
            double g = px[k + 1] & 0xff;
            double b = px[k + 2] & 0xff;
            double[] hsv = hsv(r, g, b);
            double[] lab = lab(r, g, b);
            for (int c = 0; c < 3; c++) {
                values[i * 6 + c] = (float) hsv[c];
                values[i * 6 + 3 + c] = (float) lab[c];
            }
        }
        out.put(0, 0, values);
    }

    public double GetDefinition() {
        return definition;
    }

    public int GetScore() {
        return itemCount == 0 ? 0 : (int) Math.min(100, Math.round(definition));
    }

    public int GetPaperType() {
        return paperType;
    }

    public int GetPaperColor() {
        return paperColor;
    }

    public int GetPaperHeight() {
        return lastPaper.height;
    }

    /** This stand-in tells no negative reading. */
    public boolean IsNegative() {
        return false;
    }

    public void GetLeftImg(long mat) {
        cut(new Rect(lastRoi.x, lastRoi.y, lastPaper.x, lastRoi.height), mat);
    }

    public void GetRightImg(long mat) {
        int right = lastPaper.x + lastPaper.width;
        cut(new Rect(lastRoi.x + right, lastRoi.y, lastRoi.width - right, lastRoi.height), mat);
    }

    public void GetWbImg(long mat) {
        cut(lastRoi, mat);
    }

    public void GetPaperImg(long mat) {
        cut(new Rect(lastRoi.x + lastPaper.x, lastRoi.y + lastPaper.y, lastPaper.width, lastPaper.height), mat);
    }

    /** That part of the last frame, as RGBA, into the Mat behind the handle. */
    private void cut(Rect r, long mat) {
        Mat dst = Mat.fromNative(mat);
        int width = lastSrc.cols();
        int w = Math.max(0, r.width);
        int h = Math.max(0, r.height);
        dst.create(h, w, CvType.CV_8UC4);
        byte[] row = new byte[w * 4];
        for (int y = 0; y < h; y++) {
            lastSrc.get(r.y + y, r.x, row);
            dst.put(y, 0, row);
        }
    }
}
