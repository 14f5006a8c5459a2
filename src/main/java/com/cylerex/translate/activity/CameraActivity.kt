/*
 * Opens the camera screen once every permission in Permissions.PERMISSIONS is held and at least 30
 * MB of external storage is free. onCreate first checks permissions; when any is missing, the
 * system request runs and onRequestPermissionsResult either recreates the activity or closes it.
 * After the layout is set, a screenshot passed in the intent is handed to the CameraFragment, the
 * free space is measured, and only when enough is free is the intent action handled.
 */
package com.cylerex.translate.activity

import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.text.TextUtils
import androidx.annotation.RestrictTo
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.camera.translator.ocr.util.BitmapRotator.logEventWithParams
import app.translate.core.dialog.DiskAlertDialog
import app.camera.translator.permission.Permissions
import com.photo.translation.R
import com.cylerex.translate.camera.CameraFragment
import java.io.File

class CameraActivity : AppCompatActivity(), DiskAlertDialog.DiskAlertCallback {
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before setContentView, so nothing is shown while the permission request is
        // pending; request code 100 must match the check in onRequestPermissionsResult.
        if (!hasAllPermissions(this)) {
            ActivityCompat.requestPermissions(this, Permissions.PERMISSIONS, 100)
            return
        }
        setContentView(R.layout.activity_camera)
        // Must run after setContentView, because it looks up the CameraFragment in R.id.content;
        // if no fragment is found, the screenshot is silently ignored.
        loadScreenshot()
        // Stays -1 when external storage is not mounted, which is below the threshold, so the disk
        // dialog also appears in that case.
        var availableKb: Long = -1
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            val sdcardDir = Environment.getExternalStorageDirectory()
            val sf = StatFs(sdcardDir.path)
            val blockSize = sf.blockSizeLong
            val availCount = sf.availableBlocksLong
            // Free blocks times block size gives bytes, divided by 1024 for KB; for example, 7,000
            // free blocks of 4,096 bytes give 28,000 KB.
            availableKb = availCount * blockSize / 1024
        }
        // 30 * 1024 = 30,720 KB, so the 28,000 KB example shows the dialog; the dialog cannot be
        // cancelled and handleIntentAction is skipped.
        if (availableKb < 30 * 1024) {
            val dialog = DiskAlertDialog()
            dialog.isCancelable = false
            dialog.show(supportFragmentManager, "DiskAlertDialog")
            return
        }
        handleIntentAction()
    }

    /**
     * DiskAlertCallback hook: the disk dialog closes the whole activity through this method.
     */
    override fun finishActivity() {
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 100) {
            // Checks the actual grant state again instead of reading grantResults. Any permission
            // still missing closes the activity; once all are held, onCreate runs again with its
            // storage check and intent action handling.
            if(hasAllPermissions(applicationContext)) {
                recreate()
            } else {
                finish()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    fun handleIntentAction() {
        val action = intent.action
        // A null or unknown action matches neither string and does nothing; only the tools-menu
        // action logs an event.
        if (action == "com.cylerex.translate.CAMERA_PENDING") { // no ops
        } else {
            if ("com.cylerex.translate.ACTION_FOR_CARMERA" == action) {
                logEventWithParams("FE_menu_tools", hashMapOf("type" to "pt"))
            }
        }
    }

    fun loadScreenshot() {
        // Android Q and above: the screenshot comes as a MediaStore id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // -1 is the default when no id was passed, so no screenshot is loaded.
            val screenshotId = intent.getLongExtra("screenshot_id", -1L)
            if (screenshotId != -1L) {
                val work = supportFragmentManager.findFragmentById(R.id.content) as? CameraFragment
                if (work != null) {
                    // Builds a content URI by appending the MediaStore id to the external images
                    // collection.
                    val item = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        screenshotId
                    )
                    // Screenshot mode is set before the image, in both branches.
                    work.setScreenShotMode(true)
                    work.setImageFromShot(item)
                }
            }
        } else {
            // below Android Q: the screenshot comes as a file path
            val screenshotPath = intent.getStringExtra("screenshot_path")
            if (!TextUtils.isEmpty(screenshotPath)) {
                val work = supportFragmentManager.findFragmentById(R.id.content) as? CameraFragment
                if (work != null) {
                    if (screenshotPath == null) {
                        return
                    }
                    val file = File(screenshotPath)
                    val item = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(
                        this,
                        "${this.getPackageName()}.fileProvider",
                        file
                    ) else Uri.fromFile(file)
                    work.setScreenShotMode(true)
                    work.setImageFromShot(item)
                }
            }
        }
    }

    /**
     * Returns false at the first permission not granted; an empty permission list yields true.
     */
    fun hasAllPermissions(context: Context): Boolean {
        for (permission in Permissions.PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }
}
