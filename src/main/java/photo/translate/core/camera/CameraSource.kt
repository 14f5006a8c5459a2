/*
 * Bridges a CameraView to a CameraCallback. configureView must run before setTorch or any capture,
 * since both use mCamera. The PreviewListener it registers records each orientation change. For
 * each picture, it builds CaptureMetadata from the view's size and the latest orientation, then
 * hands the bytes to the callback. Orientation writes and picture handling lock the same class
 * object, so one capture reads a single orientation value throughout.
 */
package photo.translate.core.camera

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.cylerex.translate.camera.view.CameraView
import com.cylerex.translate.ocr.exception.NoContentException
import photo.translate.core.model.capture.CaptureMetadata
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Flash

class CameraSource {
    lateinit var mCamera: CameraView
    var callback: CameraCallback? = null
    /**
     * Last rotation reported by the view, in degrees; 0 until the first change.
     */
    var sensorOrientation = 0

    inner class PreviewListener: CameraListener() {
        override fun onPictureTaken(result: PictureResult) {
            if (result.data != null) {
                synchronized(CameraSource::class.java) {
                    var height = mCamera.height
                    var width = mCamera.width
                    // For example, 450 folds to 90, so a 1080x1920 view yields width 1920 and
                    // height 1080.
                    val rotation: Int = sensorOrientation % 360
                    // A sideways sensor swaps the view's width and height
                    if (rotation == 90 || rotation == 270) {
                        width = mCamera.height
                        height = mCamera.width
                    }
                    val metadata =
                        CaptureMetadata(width, height, sensorOrientation, mCamera.facing, result.format)
                    callback?.onPicturetaked(result.data!!, metadata)
                }
            } else {
                // A picture without bytes reaches the callback only as a failure.
                callback?.onPicturetakeFail(NoContentException())
            }
        }

        override fun onOrientationChanged(rotation: Int) {
            synchronized(CameraSource::class.java) {
               this@CameraSource.sensorOrientation = rotation
            }
        }

    }


    /**
     * Links this source to the camera view: its pictures and rotation reach PreviewListener.
     */
    fun configureView(context: Context, container: CameraView, owner: LifecycleOwner) {
        mCamera = container
        mCamera.setLifecycleOwner(owner)
        mCamera.pictureResultListeners.add(PreviewListener())
    }

    fun setTorch(enable: Boolean) {
        val flash = if ( enable ) Flash.TORCH else Flash.OFF
        mCamera.setFlash(flash)
        // Status 0 means torch on, 1 means off.
        callback?.onStatusChange(if ( enable ) 0 else 1)
    }

}
