/*
 * Draws translated text over OCR blocks directly on the source bitmap. For each block it paints
 * the block's rectangle with fillPaint to hide the recognized text, then lays out that block's
 * translation inside it in the block's colour from renderSource.colors. It returns null when the
 * source has no bitmap.
 */
package evrilin.engine.core.render.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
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

class MaskedTextRenderer(@JvmField val context: Context) : Renderer {
    @JvmField var textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    @JvmField var fillPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = -1 }

    override fun render(renderSource: RenderSource, frameMetadata: CaptureMetadata, ocrResult: OcrResult, transResult: List<String>): Bitmap? {
        val bitmap = renderSource.bitmap ?: return null
        val canvas = Canvas(bitmap)
        // Blocks, colors and transResult are matched by position, so each list needs an entry for
        // every block.
        ocrResult.blocks.forEachIndexed { index, block ->
            textPaint.color = renderSource.colors[index]
            val rect = block.rect.toRect()
            canvas.drawRect(rect, fillPaint)
            val textSize = BitmapRotator.fitTextSize(transResult[index] ?: "", textPaint, rect, 16, context).toFloat()
            textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, context.resources.displayMetrics)
            val layout = StaticLayout(transResult[index] ?: "", textPaint, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true)
            canvas.save()
            // The layout draws from the origin, so translating moves it to the rect's corner;
            // restore undoes the shift so offsets don't add up across blocks.
            canvas.translate(rect.left.toFloat(), rect.top.toFloat())
            layout.draw(canvas)
            canvas.restore()
        }

        return renderSource.bitmap
    }
}
