/*
 * Exercises TestActivity, which shows a picture beside its processed copy. The left button takes
 * the picture from CameraView, whose PICTURE_PROPERTY system property names a PNG file. The right
 * button picks a picture from the gallery. assertCompared waits for the processed image and checks
 * that it has the same size as the shown one, that the two differ in the text, that the corner is
 * unchanged, and how clicks on the images hide the processed one.
 */
package com.photo.translation

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.cylerex.translate.camera.view.CameraView
import com.cylerex.translate.test.TestActivity
import java.io.FileInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TestScreenTest {
    private val original = TestSupport.textPicture("The house is red", "Good morning")
    /**
     * The picture is saved once as a temporary PNG, so the camera property and the gallery URI
     * both read the same bytes.
     */
    private val file = TestSupport.pngFile(original)

    private fun ImageView.bitmap() = (drawable as? BitmapDrawable)?.bitmap

    /** Both pictures shown, the processed one without the text: the text row differs, the corner not. */
    private fun assertCompared(activity: TestActivity) {
        val binding = activity.binding
        TestSupport.idleUntil(30) { binding.rightIcon.bitmap() != null }
        val shown = binding.leftIcon.bitmap()!!
        val processed = binding.rightIcon.bitmap()!!
        assertEquals(shown.width to shown.height, processed.width to processed.height)
        assertEquals(View.VISIBLE, binding.rightIcon.visibility)
        assertFalse(shown.sameAs(processed))
        assertEquals(shown.getPixel(2, 2), processed.getPixel(2, 2))
        // A click on the left image hides the right one. After a second click on the left, a click
        // on the right image also leaves it hidden.
        binding.leftIcon.performClick()
        assertEquals(View.INVISIBLE, binding.rightIcon.visibility)
        binding.leftIcon.performClick()
        binding.rightIcon.performClick()
        assertEquals(View.INVISIBLE, binding.rightIcon.visibility)
    }

    @Test
    fun cameraPictureAndGalleryPickAreShownBesideTheProcessedCopy() {
        // The property is set before the activity is built and names the file that the camera
        // button yields.
        System.setProperty(CameraView.PICTURE_PROPERTY, file.path)
        val camera = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        camera.binding.leftButton.performClick()
        assertCompared(camera)

        val gallery = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        gallery.binding.rightButton.performClick()
        val pick = shadowOf(gallery).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A cancelled pick keeps the camera view visible and shows no picture.
        shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertEquals(View.VISIBLE, gallery.binding.cameraView.visibility)
        assertNull(gallery.binding.leftIcon.bitmap())
        val uri = Uri.parse("content://com.photo.translation.test/original.png")
        // Robolectric's content resolver serves the PNG for this URI, so the OK result loads the
        // same picture.
        shadowOf(gallery.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertCompared(gallery)
    }
}
