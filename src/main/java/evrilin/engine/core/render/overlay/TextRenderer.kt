/*
 * Draws black translated text over OCR blocks directly onto the source bitmap, leaving what is
 * beneath uncovered. The Renderer entry point forwards to drawBlocks, which needs no capture
 * metadata. Each block gets its own font size fitted to its rectangle and a wrapped layout
 * anchored at the rectangle's top-left corner.
 */
package evrilin.engine.core.render.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue

import com.cylerex.translate.ocr.datasource.RenderSource
import com.cylerex.translate.ocr.result.OcrResult

import photo.translate.core.model.capture.CaptureMetadata
import app.camera.translator.ocr.util.BitmapRotator
import photo.translate.core.translation.Renderer

class TextRenderer(@JvmField val context: Context) : Renderer {
    @JvmField var textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    override fun render(
        renderSource: RenderSource,
        frameMetadata: CaptureMetadata,
        ocrResult: OcrResult,
        transResult: List<String>
    ): Bitmap? {
        return drawBlocks(renderSource, ocrResult, transResult)
    }

    fun drawBlocks(
        renderSource: RenderSource,
        ocrResult: OcrResult,
        transResult: List<String>
    ): Bitmap? {
        val bitmap = renderSource.bitmap ?: return null
        // Canvas draws onto the bitmap in place, so the returned bitmap is the same object the
        // source holds; an immutable bitmap makes this constructor throw.
        val canvas = Canvas(bitmap)

        ocrResult.blocks.forEachIndexed { index, block ->
            textPaint.color = Color.BLACK
            val rect = block.rect.toRect()

            val textSize = BitmapRotator.fitTextSize(
                transResult[index] ?: "",
                textPaint,
                rect,
                16,
                context
            ).toFloat()
            // The fitted size is read as sp and scaled to pixels, so 12 sp on a screen with
            // scaledDensity 2.0 becomes 24 px.
            textPaint.textSize =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    textSize,
                    context.resources.displayMetrics
                )

            // Lines wrap at the rect width with normal line spacing and font padding included.
            val layout = StaticLayout(
                transResult[index] ?: "",
                textPaint,
                rect.width(),
                Layout.Alignment.ALIGN_NORMAL,
                1f,
                0f,
                true
            )

            canvas.save()
            // Translating moves the layout's origin to the rect's corner, and restore clears the
            // shift before the next block.
            canvas.translate(rect.left.toFloat(), rect.top.toFloat())
            layout.draw(canvas)
            canvas.restore()
        }

        return renderSource.bitmap
    }
}
