/*
 * Captures a single screen frame as a Bitmap by pointing a media projection at a virtual display
 * that draws into an ImageReader surface. The suspending captureBitmap registers a listener that
 * runs on a dedicated handler thread. That listener turns the first frame that yields a bitmap
 * into one, resumes the waiting coroutine with it, then releases the virtual display and stops the
 * projection. The projection and display live in fields of the recorder so the listener can tear
 * them down. The handler thread starts at construction and runs until stopThread quits it.
 */
package photo.translate.core.capture

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * screen capturer
 *
 */
class ScreenRecorder(private val dpi: Int, private val width: Int, private val height: Int) :
    ScreenCapture {

    /**
     * Image-available callbacks run on this thread's looper rather than the caller's thread.
     */
    private val thread = HandlerThread("ScreenRecorder")
    private val handler: Handler
    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null

    /**
     * The thread is started before its looper is read, since the handler is built on that looper.
     */
    init {
        thread.start()
        handler = Handler(thread.looper)
    }

    override fun stopThread() {
        thread.quitSafely()
    }

    /**
     * Suspends until the listener resumes the continuation with a bitmap.
     */
    override suspend fun captureBitmap(projection: MediaProjection): Bitmap = suspendCancellableCoroutine {
        // A maxImages of 1 means the reader holds only one frame at a time.
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1)
        this.projection = projection
        virtualDisplay = projection.createVirtualDisplay(
            "ScreenRecorder-display",
            width,
            height,
            dpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
            reader.surface,
            null,
            null
        )
        reader.setOnImageAvailableListener(ImageAvailableListener(it, this, projection), handler)
    }

    private class ImageAvailableListener(
        private val continuation: CancellableContinuation<Bitmap>,
        private val recorder: ScreenRecorder,
        projection: MediaProjection
    ) : ImageReader.OnImageAvailableListener {
        override fun onImageAvailable(reader: ImageReader) {
            // The reader is closed once a frame gives a bitmap, so later frames are not delivered;
            // a frame that gives none leaves it open for the next one.
            val bitmap = reader.let {
                // acquireLatestImage can throw; such a frame is treated as no image, so the
                // listener returns and waits for the next one.
                val image = try {
                    it.acquireLatestImage()
                    //may throw exception
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                    null
                } catch (e: UnsupportedOperationException) {
                    e.printStackTrace()
                    null
                }
                if (image != null) {
                    val width = image.width
                    val height = image.height
                    val planes = image.planes
                    val buffer = planes[0].buffer
                    val pixelStride = planes[0].pixelStride
                    val rowStride = planes[0].rowStride
                    // Rows may be wider than the visible pixels; for example a 1080-pixel row at 4
                    // bytes per pixel with a row stride of 4352 gives 4352 - 4320 = 32 bytes of
                    // padding, so the bitmap is made 1080 + 8 = 1088 pixels wide to match the
                    // buffer layout before copying.
                    val rowPadding = rowStride - pixelStride * width
                    var bitmap = Bitmap.createBitmap(
                        width + rowPadding / pixelStride,
                        height,
                        Bitmap.Config.ARGB_8888
                    )
                    bitmap.copyPixelsFromBuffer(buffer)
                    // The padding columns are cropped off again, so the bitmap is as wide as the
                    // screen.
                    if (rowPadding != 0) {
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height)
                    }
                    bitmap
                } else {
                    null
                }
            } ?: return
            reader.close()
            // The coroutine is resumed before teardown, so it gets the bitmap whatever happens to
            // the display and projection afterwards.
            continuation.resume(bitmap)
            // Errors while releasing the display or stopping the projection are printed and
            // ignored, since the result has already been delivered.
            try {
                recorder.virtualDisplay?.release()
                recorder.projection?.stop()
                recorder.projection = null
                recorder.virtualDisplay = null
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
