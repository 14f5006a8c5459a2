/*
 * Drives the camera screen end to end through CameraScreen, with a new screen for each scenario.
 * The scenarios are capture and its result, gallery pick, share, screenshot mode, torch, and the
 * refusals for network, permission and storage. At mdpi one dp is one pixel, so the configured
 * 1080×1920 dp screen matches the picture's size. Expected results are the picture's two lines
 * translated into Spanish, and states are compared through CameraFragment's constants and
 * currentStatus.
 */
package com.photo.translation

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.camera.translator.permission.Permissions
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.activity.CameraActivity
import com.cylerex.translate.camera.CameraFragment
import com.cylerex.translate.ocr.result.ContrastActivity
import com.otaliastudios.cameraview.controls.Flash
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
class CameraScreenTest {

    @Test
    fun captureTranslatesShowsTheResultAndBackReturnsToTheCamera() {
        val screen = CameraScreen()
        val fragment = screen.fragment
        screen.click(R.id.capture_button)
        assertEquals(CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS, screen.awaitResult())
        assertTrue(screen.sawProgress)
        assertEquals(View.GONE, fragment.binding.lottieView.visibility)
        assertEquals(View.VISIBLE, fragment.binding.overlay.visibility)
        // One translation per picture line, in the picture's order.
        assertEquals(listOf("La casa es roja", "Buenos días"), fragment.mCompleteResult!!.transResponse!!.result.texts)
        // 0 is an UNSPECIFIED spec, so the button reports its own preferred width, which must
        // equal camera_button_size_width.
        val button = fragment.binding.captureButton.apply { measure(0, 0) }
        assertEquals(screen.activity.resources.getDimensionPixelSize(R.dimen.camera_button_size_width), button.measuredWidth)
        assertEquals(View.VISIBLE, fragment.binding.torchSelector.visibility)

        val overlay = fragment.binding.overlay
        // While pressed the overlay is hidden, and on release it shows again; each is checked
        // right after its event.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        assertEquals(View.GONE, overlay.visibility)
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertEquals(View.VISIBLE, overlay.visibility)

        fragment.binding.torchSelector.performClick()
        // In the result state torchSelector starts ContrastActivity. Robolectric only records the
        // started intent, so the screen stays on the result for the next steps.
        assertEquals(ContrastActivity::class.java.name, shadowOf(screen.activity).nextStartedActivity.component!!.className)

        // Back from a result returns to the camera state and hides the overlay instead of
        // finishing.
        screen.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(CameraFragment.STATE_CAMERA, fragment.currentStatus)
        assertEquals(View.GONE, overlay.visibility)
        assertFalse(screen.activity.isFinishing)

        screen.click(R.id.capture_button)
        assertEquals(CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS, screen.awaitResult())
        // close_image acts in two steps: from a result it returns to the camera, and from the
        // camera it finishes the activity.
        screen.click(R.id.close_image)
        assertEquals(CameraFragment.STATE_CAMERA, fragment.currentStatus)
        assertEquals(View.GONE, overlay.visibility)
        screen.click(R.id.close_image)
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun galleryPickAndShareTranslateThePicture() {
        val screen = CameraScreen()
        screen.click(R.id.gallery_image)
        val pick = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(screen.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(screen.contentUri()))
        assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS, screen.awaitResult())

        val shared = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, screen.contentUri())
        val second = CameraScreen(Intent(RuntimeEnvironment.getApplication(), CameraActivity::class.java).apply {
            action = Intent.ACTION_SEND
            putExtras(shared)
        })
        assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS, second.awaitResult())
    }

    @Test
    fun screenshotOpensInScreenshotModeAndLeavingTheResultClosesIt() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        PhotoTranslateController.startTranslateFromUri(host, "/sdcard/Pictures/shot.png", 7)
        val intent = shadowOf(host).nextStartedActivity
        // The media URI registered for the screen ends in the same 7 that was passed to
        // startTranslateFromUri.
        val screen = CameraScreen(intent, uri = android.net.Uri.parse("content://media/external/images/media/7"))
        // Opening from the host sets screenShotMode. In this mode, back from the result finishes
        // the activity rather than returning to the camera.
        assertTrue(screen.fragment.screenShotMode)
        assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS, screen.awaitResult())
        screen.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun torchCheckboxSwitchesTheCameraFlash() {
        val screen = CameraScreen()
        val camera = screen.fragment.binding.cameraView
        // flash_image switches the camera view's flash between TORCH and OFF.
        screen.click(R.id.flash_image)
        assertEquals(Flash.TORCH, camera.flash)
        screen.click(R.id.flash_image)
        assertEquals(Flash.OFF, camera.flash)
    }

    @Test
    fun refusalsWithoutNetworkPermissionOrSpace() {
        val offline = CameraScreen()
        // The network is turned off after setup, so the capture shows the message and the screen
        // stays in the camera state.
        offline.online(false)
        offline.click(R.id.capture_button)
        assertTrue(offline.shownText("Network unavailable"))
        assertEquals(CameraFragment.STATE_CAMERA, offline.fragment.currentStatus)

        val denied = CameraScreen(grant = false)
        // An answer to request 100 with no results finishes the activity.
        denied.activity.onRequestPermissionsResult(100, arrayOf(), intArrayOf())
        assertTrue(denied.activity.isFinishing)
        val granted = CameraScreen(grant = false)
        // Without permissions no fragment is added until the request is answered.
        assertEquals(null, granted.activity.supportFragmentManager.findFragmentById(R.id.content))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*Permissions.PERMISSIONS)
        // 0 is PackageManager.PERMISSION_GRANTED, one entry per permission. The main looper is
        // then idled so the fragment transaction runs.
        granted.activity.onRequestPermissionsResult(100, Permissions.PERMISSIONS, intArrayOf(0, 0, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(granted.fragment.binding.captureButton.isShown)
        // The same grant with only 20 MiB free shows the storage dialog instead of the camera.
        val grantedFull = CameraScreen(grant = false, freeMiB = 20)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*Permissions.PERMISSIONS)
        grantedFull.activity.onRequestPermissionsResult(100, Permissions.PERMISSIONS, intArrayOf(0, 0, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // With permissions granted from the start and 20 MiB free, the dialog shows during setup.
        // It cannot be cancelled, and its button finishes the activity once the looper has run.
        val full = CameraScreen(freeMiB = 20)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The condition never holds, so this only runs the looper up to the limit of 1, which lets
        // the finish happen.
        TestSupport.idleUntil(1) { false }
        assertTrue(full.activity.isFinishing)
    }
}
