/*
 * Stand-in for the vendor's native strip analyser "IPL-lib" (libIPL-lib.so), which cannot be had
 * here: the JNI side of com.example.administrator.cpptest.OpenPic, built by the Maven build with
 * the machine's gcc. Urine14Inspect reads OpenPic's fields: with imageSource 1 the RGBA bytes img
 * (4 bytes a pixel) of width x height and the ROI roiX, roiY, roiW, roiH; with imageSource 0 the
 * binary PPM (P6) file at path, whose ROI is the whole image unless roiW and roiH are set. It puts
 * 14 item centres evenly along the ROI's longer side into posXs and posYs, and for each item a
 * level from 0 to 4 of how dark the pixel there is into result, with its text into resultStr.
 * error is 0, -1 for too little data or an unreadable file, 1 for a ROI outside the image.
 * CallTest answers 1, that the library is loaded.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ITEMS 14
#define LIVENESS 1

static const char *LEVELS[] = {"-", "±", "+", "++", "+++"};

static int get_int(JNIEnv *env, jobject self, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, name, "I"));
}

static void set_int(JNIEnv *env, jobject self, const char *name, int value) {
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, name, "I"), value);
}

static jobject get_object(JNIEnv *env, jobject self, const char *name, const char *signature) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, cls, name, signature));
}

/* Reads a binary PPM (P6, 8-bit) into RGBA; returns NULL when the file cannot be read as one. */
static unsigned char *read_ppm(const char *path, int *width, int *height) {
    FILE *file = fopen(path, "rb");
    if (file == NULL) return NULL;
    int max = 0;
    unsigned char *rgba = NULL;
    if (fscanf(file, "P6 %d %d %d", width, height, &max) == 3 && max == 255 && *width > 0 && *height > 0
            && fgetc(file) != EOF) {
        size_t pixels = (size_t) *width * *height;
        unsigned char *rgb = malloc(pixels * 3);
        rgba = malloc(pixels * 4);
        if (rgb != NULL && rgba != NULL && fread(rgb, 3, pixels, file) == pixels) {
            for (size_t i = 0; i < pixels; i++) {
                memcpy(rgba + i * 4, rgb + i * 3, 3);
                rgba[i * 4 + 3] = 255;
            }
        } else {
            free(rgba);
            rgba = NULL;
        }
        free(rgb);
    }
    fclose(file);
    return rgba;
}

static void inspect(JNIEnv *env, jobject self, const unsigned char *rgba, int width, int height,
                    int roi_x, int roi_y, int roi_w, int roi_h) {
    if (roi_w <= 0 || roi_h <= 0 || roi_x < 0 || roi_y < 0 || roi_x + roi_w > width || roi_y + roi_h > height) {
        set_int(env, self, "error", 1);
        return;
    }
    jintArray result = get_object(env, self, "result", "[I");
    jintArray pos_xs = get_object(env, self, "posXs", "[I");
    jintArray pos_ys = get_object(env, self, "posYs", "[I");
    jobjectArray result_str = get_object(env, self, "resultStr", "[Ljava/lang/String;");
    jint levels[ITEMS], xs[ITEMS], ys[ITEMS];
    for (int k = 0; k < ITEMS; k++) {
        if (roi_w >= roi_h) {
            xs[k] = roi_x + (2 * k + 1) * roi_w / (2 * ITEMS);
            ys[k] = roi_y + roi_h / 2;
        } else {
            xs[k] = roi_x + roi_w / 2;
            ys[k] = roi_y + (2 * k + 1) * roi_h / (2 * ITEMS);
        }
        const unsigned char *px = rgba + ((size_t) ys[k] * width + xs[k]) * 4;
        int lum = (299 * px[0] + 587 * px[1] + 114 * px[2]) / 1000;
        levels[k] = (255 - lum) * 5 / 256;
        (*env)->SetObjectArrayElement(env, result_str, k, (*env)->NewStringUTF(env, LEVELS[levels[k]]));
    }
    (*env)->SetIntArrayRegion(env, result, 0, ITEMS, levels);
    (*env)->SetIntArrayRegion(env, pos_xs, 0, ITEMS, xs);
    (*env)->SetIntArrayRegion(env, pos_ys, 0, ITEMS, ys);
    set_int(env, self, "error", 0);
}

JNIEXPORT void JNICALL Java_com_example_administrator_cpptest_OpenPic_Urine14Inspect(JNIEnv *env, jobject self) {
    int roi_x = get_int(env, self, "roiX");
    int roi_y = get_int(env, self, "roiY");
    int roi_w = get_int(env, self, "roiW");
    int roi_h = get_int(env, self, "roiH");
    if (get_int(env, self, "imageSource") == 1) {
        int width = get_int(env, self, "width");
        int height = get_int(env, self, "height");
        jbyteArray img = get_object(env, self, "img", "[B");
        if (img == NULL || width <= 0 || height <= 0
                || (*env)->GetArrayLength(env, img) < (jsize) ((size_t) width * height * 4)) {
            set_int(env, self, "error", -1);
            return;
        }
        jbyte *bytes = (*env)->GetByteArrayElements(env, img, NULL);
        inspect(env, self, (const unsigned char *) bytes, width, height, roi_x, roi_y, roi_w, roi_h);
        (*env)->ReleaseByteArrayElements(env, img, bytes, JNI_ABORT);
        return;
    }
    jstring path = get_object(env, self, "path", "Ljava/lang/String;");
    const char *file = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
    int width = 0, height = 0;
    unsigned char *rgba = file == NULL ? NULL : read_ppm(file, &width, &height);
    if (file != NULL) (*env)->ReleaseStringUTFChars(env, path, file);
    if (rgba == NULL) {
        set_int(env, self, "error", -1);
        return;
    }
    if (roi_w <= 0 || roi_h <= 0) {
        roi_x = roi_y = 0;
        roi_w = width;
        roi_h = height;
    }
    inspect(env, self, rgba, width, height, roi_x, roi_y, roi_w, roi_h);
    free(rgba);
}

JNIEXPORT jint JNICALL Java_com_example_administrator_cpptest_OpenPic_CallTest(JNIEnv *env, jobject self) {
    return LIVENESS;
}
