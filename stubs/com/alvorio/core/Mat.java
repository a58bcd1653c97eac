/*
 * Stand-in for the vendor image library's Mat (com.alvorio.core, not served by any registry), in
 * pure Java: rows x cols elements of one CvType, stored row by row, channels interleaved, in a
 * byte[] (8U), int[] (32S) or float[] (32F). nativeObj is a handle by which the native-engine
 * stand-in (com.alvorio.UrnChkInterface) finds the Mat again: Mat.fromNative(handle).
 */
package com.alvorio.core;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Mat {
    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, WeakReference<Mat>> registry = new ConcurrentHashMap<>();

    public final long nativeObj;
    private int rows;
    private int cols;
    private int type = CvType.CV_8UC1;
    byte[] bytes = new byte[0];
    int[] ints;
    float[] floats;

    public Mat() {
        nativeObj = handles.incrementAndGet();
        if (registry.size() > 4096) registry.values().removeIf(ref -> ref.get() == null);
        registry.put(nativeObj, new WeakReference<>(this));
    }

    public Mat(int rows, int cols, int type) {
        this();
        create(rows, cols, type);
    }

    /** The Mat behind a handle, or null once it is gone. */
    public static Mat fromNative(long nativeObj) {
        WeakReference<Mat> ref = registry.get(nativeObj);
        return ref == null ? null : ref.get();
    }

    /** Allocates rows x cols of the type, zeroed, unless the Mat already has that shape. */
    public void create(int rows, int cols, int type) {
        if (this.rows == rows && this.cols == cols && this.type == type && size() > 0) return;
        this.rows = rows;
        this.cols = cols;
        this.type = type;
        int size = rows * cols * CvType.channels(type);
        bytes = null;
        ints = null;
        floats = null;
        switch (CvType.depth(type)) {
            case CvType.CV_32S:
                ints = new int[size];
                break;
            case CvType.CV_32F:
                floats = new float[size];
                break;
            default:
                bytes = new byte[size];
        }
    }

    private int size() {
        return bytes != null ? bytes.length : ints != null ? ints.length : floats.length;
    }

    public long total() {
        return (long) rows * cols;
    }

    public int channels() {
        return CvType.channels(type);
    }

    public int type() {
        return type;
    }

    public int rows() {
        return rows;
    }

    public int cols() {
        return cols;
    }

    public int width() {
        return cols;
    }

    public int height() {
        return rows;
    }

    public boolean empty() {
        return total() == 0;
    }

    private int offset(int row, int col) {
        return (row * cols + col) * channels();
    }

    /** Value k of the stored array, as a double, whatever the depth. */
    double at(int k) {
        return bytes != null ? bytes[k] & 0xff : ints != null ? ints[k] : floats[k];
    }

    void set(int k, double value) {
        if (bytes != null) bytes[k] = (byte) Math.max(0, Math.min(255, Math.round(value)));
        else if (ints != null) ints[k] = (int) Math.round(value);
        else floats[k] = (float) value;
    }

    /** Copies from element (row, col) on into data, as far as either reaches; answers the count. */
    public int get(int row, int col, int[] data) {
        int from = offset(row, col);
        int n = Math.min(data.length, size() - from);
        for (int k = 0; k < n; k++) data[k] = (int) at(from + k);
        return n;
    }

    public int get(int row, int col, float[] data) {
        int from = offset(row, col);
        int n = Math.min(data.length, size() - from);
        for (int k = 0; k < n; k++) data[k] = (float) at(from + k);
        return n;
    }

    public int get(int row, int col, byte[] data) {
        int from = offset(row, col);
        int n = Math.min(data.length, size() - from);
        for (int k = 0; k < n; k++) data[k] = (byte) at(from + k);
        return n;
    }

    public int put(int row, int col, int[] data) {
        int from = offset(row, col);
        int n = Math.min(data.length, size() - from);
        for (int k = 0; k < n; k++) set(from + k, data[k]);
        return n;
    }

    public int put(int row, int col, float[] data) {
        int from = offset(row, col);
        int n = Math.min(data.length, size() - from);
        for (int k = 0; k < n; k++) set(from + k, data[k]);
        return n;
    }

    public int put(int row, int col, byte[] data) {
        int from = offset(row, col);
        int n = Math.min(data.length, size() - from);
        if (bytes != null) System.arraycopy(data, 0, bytes, from, n);
        else for (int k = 0; k < n; k++) set(from + k, data[k] & 0xff);
        return n;
    }

    public void setTo(Scalar value) {
        int channels = channels();
        int size = size();
        for (int k = 0; k < size; k++) set(k, value.val[k % channels]);
    }

    public void copyTo(Mat dst) {
        if (dst == this) return;
        dst.create(rows, cols, type);
        if (bytes != null) System.arraycopy(bytes, 0, dst.bytes, 0, bytes.length);
        else if (ints != null) System.arraycopy(ints, 0, dst.ints, 0, ints.length);
        else System.arraycopy(floats, 0, dst.floats, 0, floats.length);
    }

    public Mat clone() {
        Mat copy = new Mat();
        copyTo(copy);
        return copy;
    }
}
