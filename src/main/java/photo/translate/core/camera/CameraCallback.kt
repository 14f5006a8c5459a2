/*
 * Receives camera events: a captured picture with its metadata, capture or initialization
 * failures, and status codes.
 */
package photo.translate.core.camera

import photo.translate.core.model.capture.CaptureMetadata

interface CameraCallback {
    fun onPicturetaked(data: ByteArray, metadata: CaptureMetadata)
    fun onPicturetakeFail(ex: Exception)

    fun onStatusChange(status: Int)

    fun cameraInitializeFail(exception: Exception)
}
