package com.cylerex.translate.ocr.result

import android.graphics.Rect
import java.io.Serializable

/**
 * A rectangle of an OCR block as the recognizer reports it; the engine moves its edges to keep it
 * inside the picture.
 */
class SerializableRect(var left: Int = 0, var top: Int = 0, var right: Int = 0, var bottom: Int = 0) : Serializable {
    fun width() = right - left

    fun height() = bottom - top

    /**
     * Also true for inverted edges, such as left 10 and right 5, where width() is -5.
     */
    val isEmpty: Boolean
        get() = left >= right || top >= bottom

    fun toRect() = Rect(left, top, right, bottom)
}
