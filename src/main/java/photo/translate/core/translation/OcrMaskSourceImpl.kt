/*
 * Analyzer that keeps a copy of the last bitmap and returns it as the mask regardless of the
 * rectangles. It colors each rectangle opaque black and exposes one MaskedTextRenderer as its
 * session.
 */
package photo.translate.core.translation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import evrilin.engine.core.render.overlay.MaskedTextRenderer

class OcrMaskSourceImpl(context: Context) : Analyzer {
    private val session: MaskedTextRenderer = MaskedTextRenderer(context)
    private var bitmap: Bitmap? = null
    override fun setBitmap(bitmap: Bitmap) {
        // A mutable copy is stored; getMask returns null until this runs.
        this.bitmap = bitmap.copy(bitmap.config, true)
    }

    override fun clear() {

    }

    override fun getMask(rects: Array<Rect>): Bitmap? {
        return bitmap
    }

    override fun getSession(): Renderer {
        return session
    }

    override fun getColors(rects: Array<Rect>): IntArray {
        val colors =
            IntArray(rects.size)
        for (i in rects.indices) {
            colors[i] = 0xFF000000.toInt()
        }
        return colors
    }
}
