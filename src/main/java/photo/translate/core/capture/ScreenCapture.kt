/*
 * Declares capturing one screen bitmap from a media projection, plus stopping the capturer's
 * worker thread.
 */
package photo.translate.core.capture

import android.graphics.Bitmap
import android.media.projection.MediaProjection

interface ScreenCapture {

    suspend fun captureBitmap(projection: MediaProjection): Bitmap
    fun stopThread()

}
