/*
 * Implements Analyzer over a native image-processing object. setBitmap creates that object and
 * keeps its address, getMask has it draw a mask for given rectangles, and clear frees it. The
 * recycled flag records whether the object exists, so getMask works only between setBitmap and
 * clear, and repeated clear calls free it once. Rendering goes to a TextRenderer built from the
 * context.
 */
package com.cylerex.translate.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.util.Log

import androidx.annotation.Keep

import com.cylerex.translate.ocr.text.TextRotation

import kotlin.jvm.JvmStatic

import app.camera.translator.ocr.util.BitmapRotator
import photo.translate.core.translation.Analyzer
import photo.translate.core.translation.Renderer
import evrilin.engine.core.render.overlay.TextRenderer

class PhotoAnalyzer(context: Context) : Analyzer {

    companion object {
        init {
            System.loadLibrary("imgprocessor")
            System.loadLibrary("opencv_java4")
        }

        @JvmStatic external fun preprocessor(art: Bitmap): Bitmap?

        fun rotate(bitmap: Bitmap, angle: Int): TextRotation {
            val rotated = BitmapRotator.rotateBitmap(angle, bitmap)
            // Width and height come from the rotated bitmap rather than the input.
            return TextRotation(
                    rotated,
                    0.0, rotated.width, rotated.height
            )
        }
    }

    val analyzer: TextRenderer = TextRenderer(context)

    override fun getSession(): Renderer {
        return analyzer
    }

    var nativeAddr: Long = 0L
    var recycled = true

    private var sourceConfig: Bitmap.Config? = null


    override fun setBitmap(bitmap: Bitmap) {
        val addr = initializeNative(bitmap)
        nativeAddr = addr
        // A zero address means native setup failed, and nativeAddr is already zero at this point.
        // recycled and sourceConfig keep their earlier values.
        if (addr == 0L) {
            throw RuntimeException("can't initialize photo analyze object")
        } else {
            recycled = false
            sourceConfig = bitmap.config
        }
    }

    private external fun initializeNative(art: Bitmap): Long

    @Keep
    fun getSourceConfig(): Bitmap.Config? {
        Log.d("cjslog", "from jni call")
        return sourceConfig
    }

    override fun clear() {
        if (!recycled) {
            nReleaseNative(nativeAddr)
            recycled = true
        }
    }

    external fun nReleaseNative(addr: Long)

    override fun getMask(rects: Array<Rect>): Bitmap? {
        if (!recycled) {
            return generateBitmapNative(rects)
        }
        throw IllegalStateException(
                "analyzer has been recycled"
        )
    }

    // One opaque black mask entry per area
    override fun getColors(rects: Array<Rect>): IntArray {
        val size: Int = rects.size
        val alloc = IntArray(size)
        for (index in 0 until size) {
            alloc[index] = Color.BLACK
        }
        return alloc
    }

    private external fun generateBitmapNative(areas: Array<Rect>): Bitmap?
}
