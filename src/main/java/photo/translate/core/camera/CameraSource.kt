package photo.translate.core.camera

import com.cylerex.translate.camera.view.CameraView
import com.cylerex.translate.ocr.exception.NoContentException
import photo.translate.core.model.capture.CaptureMetadata
import photo.translate.core.camerakit.capture.CaptureCallback
import photo.translate.core.camerakit.capture.CaptureResult
import photo.translate.core.camerakit.capture.controls.FlashMode

class CameraSource {
    lateinit var mCamera: CameraView
    var callback: CameraCallback? = null
    var sensorOrientation = 0

    inner class PreviewListener: CaptureCallback() {
        override fun onImageCaptured(result: CaptureResult) {
            if (result.data != null) {
                // Capture and orientation updates lock the same class object, so the size and
                // orientation read here stay consistent with each other.
                synchronized(CameraSource::class.java) {
                    var height = mCamera.height
                    var width = mCamera.width
                    // The modulo folds full turns away, e.g. 450 becomes 90, which still swaps
                    // width and height.
                    val rotation: Int = sensorOrientation % 360
                    // A sideways sensor swaps the view's width and height
                    if (rotation == 90 || rotation == 270) {
                        width = mCamera.height
                        height = mCamera.width
                    }
                    val metadata =
                        CaptureMetadata(width, height, sensorOrientation, mCamera.facing, result.metadata)
                    callback?.onPicturetaked(result.data!!, metadata)
                }
            } else {
                // A capture without data is reported as NoContentException instead of reaching
                // onPicturetaked.
                callback?.onPicturetakeFail(NoContentException())
            }
        }

        override fun onOrientationChanged(rotation: Int) {
            synchronized(CameraSource::class.java) {
               this@CameraSource.sensorOrientation = rotation
            }
        }

    }


    fun setTorch(enable: Boolean) {
        val flash = if ( enable ) FlashMode.TORCH else FlashMode.OFF
        mCamera.set(flash)
        // Status 0 means torch on, 1 means torch off.
        callback?.onStatusChange(if ( enable ) 0 else 1)
    }

}
