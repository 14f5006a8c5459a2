package photo.translate.core.model.capture

import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.PictureFormat

/**
 * What the camera knew of a picture: its size, the rotation that brings it upright, and, when it
 * came from the camera, the lens and the format.
 */
data class CaptureMetadata(
    val width: Int,
    val height: Int,
    val rotation: Int,
    val facing: Facing?,
    val format: PictureFormat?
)
