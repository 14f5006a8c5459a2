/*
 * Wraps a native box detector behind BoxDetector. On first use it loads the OpenCV and
 * imgprocessor libraries; each setBitmap then asks native code for rectangles and stores them for
 * getRects.
 */
package com.cylerex.translate.ocr

import android.graphics.Bitmap
import android.graphics.Rect

import photo.translate.core.translation.BoxDetector

class OcrController : BoxDetector {
    companion object {
        init {
            System.loadLibrary("opencv_java4")
            System.loadLibrary("imgprocessor")
        }
    }

    /**
     * Stays null until setBitmap runs.
     */
    private var boxRects: List<Rect>? = null

    override fun getRects(): List<Rect>? {
        return boxRects
    }

    override fun setBitmap(bitmap: Bitmap) {
        val rects = nativeGetBoxRects(bitmap)
        // Copies the native array into a new list, replacing any earlier result, so getRects
        // returns only the latest bitmap's boxes.
        boxRects = ArrayList<Rect>(rects.size).apply {
            for (rect in rects) {
                add(rect)
            }
        }
    }

    override fun reset() {

    }

    override fun clear() {

    }

    external fun nativeGetBoxRects(target: Bitmap?): Array<Rect>

}
