/*
 * libimgprocessor: the module's native image processing.
 *  - PhotoAnalyzer keeps a copy of a picture and gives it back with text areas filled in from the
 *    pixels around them, so translations can be drawn over them.
 *  - OcrController finds the blocks of text in a screenshot-like picture.
 *  - TestActivity shows a picture with its text blocks removed.
 * Pixels are read and written through android.graphics.Bitmap's Java methods.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

typedef struct {
    int width;
    int height;
    jint *pixels;
} Picture;

typedef struct {
    int left, top, right, bottom;
} Box;

static Picture *read_bitmap(JNIEnv *env, jobject bitmap) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    int width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    int height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jintArray array = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           array, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) return NULL;
    Picture *picture = malloc(sizeof(Picture));
    picture->width = width;
    picture->height = height;
    picture->pixels = malloc(sizeof(jint) * width * height);
    (*env)->GetIntArrayRegion(env, array, 0, width * height, picture->pixels);
    (*env)->DeleteLocalRef(env, array);
    return picture;
}

static void free_picture(Picture *picture) {
    if (picture != NULL) {
        free(picture->pixels);
        free(picture);
    }
}

/* A new mutable bitmap of the picture's pixels; config may be null for ARGB_8888. */
static jobject write_bitmap(JNIEnv *env, const Picture *picture, jobject config) {
    jclass cls = (*env)->FindClass(env, "android/graphics/Bitmap");
    if (config == NULL) {
        jclass config_cls = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
        config = (*env)->GetStaticObjectField(env, config_cls,
            (*env)->GetStaticFieldID(env, config_cls, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    }
    jobject bitmap = (*env)->CallStaticObjectMethod(env, cls,
        (*env)->GetStaticMethodID(env, cls, "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
        picture->width, picture->height, config);
    if (bitmap == NULL || (*env)->ExceptionCheck(env)) return NULL;
    int size = picture->width * picture->height;
    jintArray array = (*env)->NewIntArray(env, size);
    (*env)->SetIntArrayRegion(env, array, 0, size, picture->pixels);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
                           array, 0, picture->width, 0, 0, picture->width, picture->height);
    (*env)->DeleteLocalRef(env, array);
    return bitmap;
}

static int clamp(int value, int low, int high) {
    return value < low ? low : (value > high ? high : value);
}

static int channel(jint pixel, int shift) {
    return (pixel >> shift) & 0xff;
}

/* Mixes a and b, weight t of b in 0..1024. */
static jint mix(jint a, jint b, int t) {
    jint out = 0;
    for (int shift = 0; shift < 32; shift += 8) {
        int value = (channel(a, shift) * (1024 - t) + channel(b, shift) * t) / 1024;
        out |= (jint) ((unsigned) value << shift);
    }
    return out;
}

/*
 * Fills the box in dst from the pixels just outside it in src: each pixel is the mean of the
 * interpolation between the left and right neighbours of its row and between the top and bottom
 * neighbours of its column.
 */
static void fill_box(const Picture *src, Picture *dst, Box box) {
    int w = src->width, h = src->height;
    int left = clamp(box.left, 0, w), right = clamp(box.right, 0, w);
    int top = clamp(box.top, 0, h), bottom = clamp(box.bottom, 0, h);
    if (left >= right || top >= bottom) return;
    int outer_left = left - 2, outer_right = right + 1, outer_top = top - 2, outer_bottom = bottom + 1;
    for (int y = top; y < bottom; y++) {
        for (int x = left; x < right; x++) {
            jint row, column;
            int has_left = outer_left >= 0, has_right = outer_right < w;
            jint l = src->pixels[y * w + clamp(outer_left, 0, w - 1)];
            jint r = src->pixels[y * w + clamp(outer_right, 0, w - 1)];
            if (has_left && has_right) row = mix(l, r, (x - outer_left) * 1024 / (outer_right - outer_left));
            else row = has_left ? l : r;
            int has_top = outer_top >= 0, has_bottom = outer_bottom < h;
            jint t = src->pixels[clamp(outer_top, 0, h - 1) * w + x];
            jint b = src->pixels[clamp(outer_bottom, 0, h - 1) * w + x];
            if (has_top && has_bottom) column = mix(t, b, (y - outer_top) * 1024 / (outer_bottom - outer_top));
            else column = has_top ? t : b;
            if (!has_left && !has_right) row = column;
            if (!has_top && !has_bottom) column = row;
            dst->pixels[y * w + x] = mix(row, column, 512);
        }
    }
}

static int luminance(jint pixel) {
    return (channel(pixel, 16) * 299 + channel(pixel, 8) * 587 + channel(pixel, 0) * 114) / 1000;
}

/*
 * Finds blocks of text: pixels far from the background (the most common luminance) are ink; rows
 * with ink make lines, and within a line, runs of ink columns closer than the line's height make
 * one block. Returns the number of boxes written to *out (malloc'd).
 */
static int find_boxes(const Picture *picture, Box **out) {
    int w = picture->width, h = picture->height;
    int histogram[256] = {0};
    unsigned char *ink = malloc((size_t) w * h);
    for (int i = 0; i < w * h; i++) histogram[luminance(picture->pixels[i])]++;
    int background = 0;
    for (int i = 1; i < 256; i++) if (histogram[i] > histogram[background]) background = i;
    for (int i = 0; i < w * h; i++) ink[i] = abs(luminance(picture->pixels[i]) - background) > 60;

    /* lines: runs of rows with ink, allowing gaps of two rows */
    int *band_top = malloc(sizeof(int) * (h + 1)), *band_bottom = malloc(sizeof(int) * (h + 1));
    int bands = 0, last_ink_row = -10;
    for (int y = 0; y < h; y++) {
        int count = 0;
        for (int x = 0; x < w; x++) count += ink[y * w + x];
        if (count == 0) continue;
        if (y - last_ink_row > 3 || bands == 0) {
            band_top[bands] = y;
            bands++;
        }
        band_bottom[bands - 1] = y + 1;
        last_ink_row = y;
    }
    /* a thin band close to its neighbour (the dots of i and j, accents) belongs to it */
    int tallest = 0;
    for (int i = 0; i < bands; i++)
        if (band_bottom[i] - band_top[i] > tallest) tallest = band_bottom[i] - band_top[i];
    for (int i = 0; i < bands; i++) {
        if ((band_bottom[i] - band_top[i]) * 3 >= tallest || bands == 1) continue;
        int merge = -1;
        if (i + 1 < bands && band_top[i + 1] - band_bottom[i] <= tallest / 3) merge = i + 1;
        else if (i > 0 && band_top[i] - band_bottom[i - 1] <= tallest / 3) merge = i - 1;
        if (merge < 0) continue;
        if (band_top[i] < band_top[merge]) band_top[merge] = band_top[i];
        if (band_bottom[i] > band_bottom[merge]) band_bottom[merge] = band_bottom[i];
        memmove(band_top + i, band_top + i + 1, sizeof(int) * (bands - i - 1));
        memmove(band_bottom + i, band_bottom + i + 1, sizeof(int) * (bands - i - 1));
        bands--;
        i = -1;
    }

    int capacity = 16, count = 0;
    Box *boxes = malloc(sizeof(Box) * capacity);
    for (int i = 0; i < bands; i++) {
        int top = band_top[i], bottom = band_bottom[i], height = bottom - top;
        int start = -1, last = -1;
        for (int x = 0; x <= w; x++) {
            int has_ink = 0;
            for (int y = top; x < w && y < bottom && !has_ink; y++) has_ink = ink[y * w + x];
            if (has_ink) {
                if (start < 0) start = x;
                last = x;
                continue;
            }
            if (start >= 0 && (x == w || x - last > height)) {
                if ((last + 1 - start) * height >= 16) {
                    if (count == capacity) boxes = realloc(boxes, sizeof(Box) * (capacity *= 2));
                    boxes[count++] = (Box) {start, top, last + 1, bottom};
                }
                start = -1;
            }
        }
    }
    free(band_top);
    free(band_bottom);
    free(ink);
    *out = boxes;
    return count;
}

static Box read_rect(JNIEnv *env, jobject rect) {
    jclass cls = (*env)->GetObjectClass(env, rect);
    Box box = {
        (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, cls, "left", "I")),
        (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, cls, "top", "I")),
        (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, cls, "right", "I")),
        (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, cls, "bottom", "I")),
    };
    return box;
}

static jfieldID native_addr(JNIEnv *env, jobject analyzer) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, analyzer), "nativeAddr", "J");
}

JNIEXPORT jlong JNICALL
Java_com_cylerex_translate_ocr_PhotoAnalyzer_initializeNative(JNIEnv *env, jobject thiz, jobject bitmap) {
    if (bitmap == NULL) return 0;
    return (jlong) (intptr_t) read_bitmap(env, bitmap);
}

JNIEXPORT void JNICALL
Java_com_cylerex_translate_ocr_PhotoAnalyzer_nReleaseNative(JNIEnv *env, jobject thiz, jlong addr) {
    free_picture((Picture *) (intptr_t) addr);
}

JNIEXPORT jobject JNICALL
Java_com_cylerex_translate_ocr_PhotoAnalyzer_generateBitmapNative(JNIEnv *env, jobject thiz, jobjectArray areas) {
    Picture *source = (Picture *) (intptr_t) (*env)->GetLongField(env, thiz, native_addr(env, thiz));
    if (source == NULL) return NULL;
    Picture copy = {source->width, source->height, malloc(sizeof(jint) * source->width * source->height)};
    memcpy(copy.pixels, source->pixels, sizeof(jint) * source->width * source->height);
    int count = areas == NULL ? 0 : (*env)->GetArrayLength(env, areas);
    for (int i = 0; i < count; i++) {
        jobject rect = (*env)->GetObjectArrayElement(env, areas, i);
        if (rect == NULL) continue;
        fill_box(source, &copy, read_rect(env, rect));
        (*env)->DeleteLocalRef(env, rect);
    }
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jobject config = (*env)->CallObjectMethod(env, thiz,
        (*env)->GetMethodID(env, cls, "getSourceConfig", "()Landroid/graphics/Bitmap$Config;"));
    jobject result = (*env)->ExceptionCheck(env) ? NULL : write_bitmap(env, &copy, config);
    free(copy.pixels);
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_com_cylerex_translate_ocr_OcrController_nativeGetBoxRects(JNIEnv *env, jobject thiz, jobject bitmap) {
    jclass rect_cls = (*env)->FindClass(env, "android/graphics/Rect");
    if (bitmap == NULL) return (*env)->NewObjectArray(env, 0, rect_cls, NULL);
    Picture *picture = read_bitmap(env, bitmap);
    if (picture == NULL) return NULL;
    Box *boxes;
    int count = find_boxes(picture, &boxes);
    jobjectArray rects = (*env)->NewObjectArray(env, count, rect_cls, NULL);
    jmethodID init = (*env)->GetMethodID(env, rect_cls, "<init>", "(IIII)V");
    for (int i = 0; i < count; i++) {
        jobject rect = (*env)->NewObject(env, rect_cls, init, boxes[i].left, boxes[i].top, boxes[i].right, boxes[i].bottom);
        (*env)->SetObjectArrayElement(env, rects, i, rect);
        (*env)->DeleteLocalRef(env, rect);
    }
    free(boxes);
    free_picture(picture);
    return rects;
}

JNIEXPORT jobject JNICALL
Java_com_cylerex_translate_test_TestActivity_dealPicture(JNIEnv *env, jobject thiz, jobject bitmap) {
    Picture *picture = read_bitmap(env, bitmap);
    if (picture == NULL) return NULL;
    Picture copy = {picture->width, picture->height, malloc(sizeof(jint) * picture->width * picture->height)};
    memcpy(copy.pixels, picture->pixels, sizeof(jint) * picture->width * picture->height);
    Box *boxes;
    int count = find_boxes(picture, &boxes);
    for (int i = 0; i < count; i++) fill_box(picture, &copy, boxes[i]);
    jobject result = write_bitmap(env, &copy, NULL);
    free(boxes);
    free(copy.pixels);
    free_picture(picture);
    return result;
}
