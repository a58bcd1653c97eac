/*
 * Stand-in for the vendor image library's Utils (com.alvorio.core): the colour conversions,
 * transpose, flip and Bitmap export that this app calls, in pure Java on 8-bit Mats.
 */
package com.alvorio.core;

import android.graphics.Bitmap;

public class Utils {
    /** Four channels with R and B swapped (BGRA to RGBA, or back). */
    public static final int COLOR_BGRA2RGBA = 5;
    /** A camera's NV21 frame (height * 3 / 2 rows of bytes) to RGBA. */
    public static final int COLOR_YUV2RGBA_NV21 = 96;

    public static void cvtColor(Mat src, Mat dst, int code) {
        if (code == COLOR_BGRA2RGBA) {
            src.copyTo(dst);
            byte[] b = dst.bytes;
            for (int k = 0; k < b.length; k += 4) {
                byte r = b[k];
                b[k] = b[k + 2];
                b[k + 2] = r;
            }
        } else if (code == COLOR_YUV2RGBA_NV21) {
            int width = src.cols();
            int height = src.rows() * 2 / 3;
            byte[] yuv = src.bytes.clone();
            dst.create(height, width, CvType.CV_8UC4);
            byte[] out = dst.bytes;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int y = yuv[row * width + col] & 0xff;
                    int uv = width * height + (row / 2) * width + (col & ~1);
                    int v = (yuv[uv] & 0xff) - 128;
                    int u = (yuv[uv + 1] & 0xff) - 128;
                    int k = (row * width + col) * 4;
                    out[k] = clamp(y + 1.402 * v);
                    out[k + 1] = clamp(y - 0.344 * u - 0.714 * v);
                    out[k + 2] = clamp(y + 1.772 * u);
                    out[k + 3] = (byte) 255;
                }
            }
        } else {
            throw new IllegalArgumentException("unsupported colour conversion " + code);
        }
    }

    private static byte clamp(double value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }

    /** dst becomes src with rows and columns swapped. */
    public static void transpose(Mat src, Mat dst) {
        Mat from = src == dst ? src.clone() : src;
        int rows = from.rows();
        int cols = from.cols();
        int channels = from.channels();
        dst.create(cols, rows, from.type());
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                for (int c = 0; c < channels; c++) {
                    dst.set((col * rows + row) * channels + c, from.at((row * cols + col) * channels + c));
                }
            }
        }
    }

    /** Code 0 flips around the horizontal axis, a positive code around the vertical, a negative one both. */
    public static void flip(Mat src, Mat dst, int flipCode) {
        Mat from = src == dst ? src.clone() : src;
        int rows = from.rows();
        int cols = from.cols();
        int channels = from.channels();
        dst.create(rows, cols, from.type());
        for (int row = 0; row < rows; row++) {
            int toRow = flipCode > 0 ? row : rows - 1 - row;
            for (int col = 0; col < cols; col++) {
                int toCol = flipCode == 0 ? col : cols - 1 - col;
                for (int c = 0; c < channels; c++) {
                    dst.set((toRow * cols + toCol) * channels + c, from.at((row * cols + col) * channels + c));
                }
            }
        }
    }

    /** Writes an RGBA Mat into a Bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = mat.cols();
        int height = mat.rows();
        int[] pixels = new int[width * height];
        byte[] b = mat.bytes;
        for (int k = 0; k < pixels.length; k++) {
            pixels[k] = (b[k * 4 + 3] & 0xff) << 24 | (b[k * 4] & 0xff) << 16 | (b[k * 4 + 1] & 0xff) << 8 | (b[k * 4 + 2] & 0xff);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
