package app.common.ui.test

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BitmapProcessingTask(
    val owner: ImageLoadListener,
    val bitmap: Bitmap
) {
    // Processes the bitmap on a background dispatcher, then shows the result.
    suspend fun process() {
        // The heavy dealPicture call runs off the main thread; only the result comes back here.
        val bitmap = withContext(Dispatchers.Default) {
            owner.activity.dealPicture(bitmap)
        }

        // Runs back on the caller's dispatcher, so the view is updated where the coroutine was
        // launched.
        owner.activity.binding.rightIcon.setImageBitmap(bitmap)
    }
}
