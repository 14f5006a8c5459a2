/*
 * Groups the camera and external storage read and write permission names into one array.
 */
package app.camera.translator.permission

import android.Manifest

object Permissions {
    @JvmField
    val PERMISSIONS = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
    )
}
