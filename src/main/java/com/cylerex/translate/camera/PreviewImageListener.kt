/*
 * Handles the outcome of a Glide bitmap load for the camera fragment. On success it keeps the
 * bitmap, shows the preview and a progress bar, sets the capture metadata to the bitmap's size and
 * starts translation. On failure it shows a cropping-failed toast, hides it after 2000 ms, and
 * resets the photo state. Both callbacks return false, so Glide still passes the result on to its
 * target.
 */
package com.cylerex.translate.camera

import android.graphics.Bitmap
import android.view.View
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import photo.translate.core.model.capture.CaptureMetadata
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.PictureFormat

internal class PreviewImageListener(val fragment: CameraFragment) : RequestListener<Bitmap> {
    override fun onResourceReady(
        resource: Bitmap,
        model: Any?,
        target: Target<Bitmap>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        fragment.mPreviewBitmap = resource
        fragment.binding.ivPreview.visibility = View.VISIBLE

        // Either language falls back to "en" when the view model holds no value for the current
        // state.
        val sourceCode = fragment.translateViewModel.getSourceLanguageFor(fragment.mState).value ?: "en"
        val targetCode = fragment.translateViewModel.getTargetLanguageFor(fragment.mState).value ?: "en"

        fragment.showProgressBar()
        // Without earlier metadata, the bitmap is taken as an unrotated back-camera JPEG.
        if (fragment.mMetadata == null) {
            fragment.mMetadata = CaptureMetadata(
                resource.width, resource.height, 0, Facing.BACK, PictureFormat.JPEG
            )
        } else {
            var width = resource.width
            var height = resource.height
            val oldMetadata = fragment.mMetadata
            // At 90 or 270 degrees, width and height swap: a 1080x1920 bitmap with rotation 90
            // gives 1920x1080 metadata.
            if (oldMetadata!!.rotation % 360 == 90 || oldMetadata.rotation % 360 == 270) {
                width = resource.height
                height = resource.width
            }
            fragment.mMetadata = CaptureMetadata(
                width, height, oldMetadata.rotation, oldMetadata.facing, oldMetadata.format
            )
        }
        fragment.mState.startTranslate(resource, sourceCode, targetCode)
        return false
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Bitmap>?,
        isFirstResource: Boolean
    ): Boolean {
        fragment.binding.failToast.visibility = View.VISIBLE
        fragment.binding.failToastText.text =
            fragment.getString(R.string.cropping_failed)
        fragment.binding.failToast.postDelayed(
            ToastHideRunnable(this),
            2000
        )
        fragment.mState.reset()
        return false
    }

}
