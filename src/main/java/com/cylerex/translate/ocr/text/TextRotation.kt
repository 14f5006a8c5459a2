/*
 * Mutable holder pairing a text bitmap with its rotation and original width and height.
 */
package com.cylerex.translate.ocr.text

import android.graphics.Bitmap
import androidx.annotation.Keep

@Keep
data class TextRotation(
    var textBitmap: Bitmap? = null,
    var rotation: Double = 0.0,
    var originWidth: Int = 0,
    var originHeight: Int = 0
)
