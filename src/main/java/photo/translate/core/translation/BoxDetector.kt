/*
 * Contract for finding rectangles in a bitmap supplied first through setBitmap.
 */
package photo.translate.core.translation

import android.graphics.Bitmap
import android.graphics.Rect

interface BoxDetector {
    fun setBitmap(bitmap: Bitmap)

    fun getRects(): List<Rect?>?

    fun reset()

    fun clear()
}
