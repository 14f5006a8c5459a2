/*
 * Contract for taking a bitmap, then producing a mask, per-rectangle colors and a Renderer for it.
 */
package photo.translate.core.translation

import android.graphics.Bitmap
import android.graphics.Rect

interface Analyzer {
    fun setBitmap(bitmap: Bitmap)
    fun clear()
    fun getMask(rects: Array<Rect>): Bitmap?
    fun getSession(): Renderer
    fun getColors(rects: Array<Rect>): IntArray
}
