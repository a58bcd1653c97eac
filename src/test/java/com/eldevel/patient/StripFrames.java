package com.eldevel.patient;

import com.alvorio.core.CvType;
import com.alvorio.core.Mat;
import com.alvorio.core.Rect;

/**
 * Synthetic camera frames of a 14-item strip: a light strip with coloured pads on a plain grey
 * background, inside the ROI that EldevelAlvorioView uses for a 720 px wide frame.
 */
final class StripFrames {
    static final int WIDTH = 720;
    static final int HEIGHT = 600;
    /**
     * The ROI spans x 36 to 684 and y 260 to 510, so it holds the strip (x 60 to 660, y 355 to
     * 415) with margin at both ends.
     */
    static final Rect ROI = new Rect(36, 260, 648, 250);
    /** The strip's columns and rows in the frame. */
    static final int STRIP_LEFT = 60;
    static final int STRIP_RIGHT = 660;
    static final int STRIP_TOP = 355;
    static final int STRIP_BOTTOM = 415;
    /** Pad colours (R, G, B), repeated along the strip, with their hues. */
    static final int[][] PAD_COLOURS = {{200, 40, 40}, {40, 200, 40}, {40, 40, 200}, {200, 200, 40}};
    static final float[] PAD_HUES = {0, 120, 240, 60};

    /** The pad centre x of item i, in the frame. */
    static double padX(int i, int left, int right) {
        // For left 60 and right 660 a pad is 600 / 14 ≈ 42.86 px wide: pad 0 is centred at 81.43
        // and pad 13 at 638.57.
        return left + (i + 0.5) * (right - left) / 14.0;
    }

    /** RGBA bytes of a strip from left to right, scaled by gain and box-blurred over blur pixels. */
    static byte[] rgba(double gain, int blur, int left, int right) {
        return rgba(WIDTH, HEIGHT, gain, blur, left, right);
    }

    static byte[] rgba(int width, int height, double gain, int blur, int left, int right) {
        byte[] px = new byte[width * height * 4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int[] c = {90, 90, 90};
                if (x >= left && x < right && y >= STRIP_TOP && y < STRIP_BOTTOM) {
                    c = new int[]{240, 240, 235};
                    // Gives 0 to 13 for x in [left, right).
                    int i = (int) ((x - left) * 14.0 / (right - left));
                    // A pad is about 20 x 30 px around its centre, with centre row (355 + 415) / 2
                    // = 385; the rest of the strip stays off-white.
                    if (Math.abs(x - padX(i, left, right)) < 10 && Math.abs(y - (STRIP_TOP + STRIP_BOTTOM) / 2) < 15) {
                        c = PAD_COLOURS[i % PAD_COLOURS.length];
                    }
                }
                int k = (y * width + x) * 4;
                // Gain scales each channel and clips it at 255; gain 0.2 turns the grey 90 into
                // 18.
                for (int ch = 0; ch < 3; ch++) px[k + ch] = (byte) Math.min(255, c[ch] * gain);
                px[k + 3] = (byte) 255;
            }
        }
        // A blur of 0 or 1 leaves the pixels unblurred.
        return blur > 1 ? blur(px, width, height, blur) : px;
    }

    /** A camera's NV21 bytes of an RGBA image: full-size Y, then V and U of each 2 x 2 block. */
    static byte[] nv21(byte[] rgba, int width, int height) {
        // Width and height must be even, so that each 2 x 2 block has its own VU pair in the plane
        // after Y.
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int k = (y * width + x) * 4;
                double r = rgba[k] & 0xff;
                double g = rgba[k + 1] & 0xff;
                double b = rgba[k + 2] & 0xff;
                yuv[y * width + x] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    // Each chroma row holds width bytes: V at x and U at x + 1, for even x.
                    int uv = width * height + (y / 2) * width + x;
                    yuv[uv] = (byte) Math.max(0, Math.min(255, Math.round(0.5 * r - 0.419 * g - 0.081 * b + 128)));
                    yuv[uv + 1] = (byte) Math.max(0, Math.min(255, Math.round(-0.169 * r - 0.331 * g + 0.5 * b + 128)));
                }
            }
        }
        return yuv;
    }

    static Mat frame(double gain, int blur) {
        return mat(rgba(gain, blur, STRIP_LEFT, STRIP_RIGHT));
    }

    static Mat mat(byte[] rgba) {
        // The Mat is always HEIGHT x WIDTH, so rgba must be that size.
        Mat mat = new Mat(HEIGHT, WIDTH, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
        return mat;
    }

    /** A box blur: size pixels along the rows, then along the columns. */
    private static byte[] blur(byte[] px, int width, int height, int size) {
        // Rows first, then the columns of that result.
        return blurPass(blurPass(px, width, height, size, 1, 0), width, height, size, 0, 1);
    }

    private static byte[] blurPass(byte[] px, int width, int height, int size, int dx, int dy) {
        byte[] out = new byte[px.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int ch = 0; ch < 4; ch++) {
                    int sum = 0;
                    // The window is size / 2 * 2 + 1 wide, so an even size is rounded up (4 gives
                    // 5 px). Past an edge, the border pixel is repeated.
                    for (int d = -size / 2; d <= size / 2; d++) {
                        int xx = Math.max(0, Math.min(width - 1, x + d * dx));
                        int yy = Math.max(0, Math.min(height - 1, y + d * dy));
                        sum += px[(yy * width + xx) * 4 + ch] & 0xff;
                    }
                    out[(y * width + x) * 4 + ch] = (byte) (sum / (size / 2 * 2 + 1));
                }
            }
        }
        return out;
    }
}
