/*
 * Receives Glide bitmap load results for a test activity and, on success, hands the bitmap to a
 * processing task started in the activity's lifecycle scope.
 */
package app.common.ui.test

import android.graphics.Bitmap
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.cylerex.translate.test.TestActivity

class ImageLoadListener(val activity: TestActivity) : RequestListener<Bitmap> {

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean) = false

    override fun onResourceReady(resource: Bitmap, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        activity.lifecycleScope.launchWhenCreated {
            BitmapProcessingTask(this@ImageLoadListener, resource).process()
        }
        // Returning false lets Glide still deliver the original bitmap to its target as usual.
        return false
    }
}
