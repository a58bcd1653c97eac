/*
 * Stand-in for the vendor image library's CvType (com.alvorio.core, not served by any registry):
 * the element types that this app's Mats use, numbered as OpenCV numbers them
 * (depth + (channels - 1) * 8).
 */
package com.alvorio.core;

public class CvType {
    public static final int CV_8U = 0;
    public static final int CV_32S = 4;
    public static final int CV_32F = 5;

    public static final int CV_8UC1 = 0;
    public static final int CV_8UC4 = 24;
    public static final int CV_32SC1 = 4;
    public static final int CV_32FC1 = 5;

    public static int depth(int type) {
        return type & 7;
    }

    public static int channels(int type) {
        return (type >> 3) + 1;
    }
}
