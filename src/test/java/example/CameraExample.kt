package example

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.camera.CameraFragment
import com.cylerex.translate.camera.view.CameraView
import com.photo.translation.CameraScreen
import com.photo.translation.R
import com.photo.translation.TestSupport
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start of the module, run as README says: a host activity opens the camera screen through
 * PhotoTranslateController, the camera stand-in is fed the picture given with -Dpicture (or a
 * drawn one of two English lines), the capture button is pressed, and the recognised lines,
 * their translations and the translated picture (-Dout, target/translated.png) come out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
class CameraExample {

    class HostActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            PhotoTranslateController.startCameraCollection(this)
        }
    }

    @Test
    fun translatePhoto() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val screen = CameraScreen(shadowOf(host).nextStartedActivityForResult.intent)
        System.getProperty("picture")?.let { System.setProperty(CameraView.PICTURE_PROPERTY, File(it).absolutePath) }
        screen.click(R.id.capture_button)
        check(screen.awaitResult() == CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS) {
            screen.fragment.binding.failToastText.text.toString()
        }
        val result = screen.fragment.mCompleteResult!!
        result.ocrResult!!.blocks.zip(result.transResponse!!.result.texts).forEach { (block, translation) ->
            println("${block.text}  ->  $translation")
        }
        val out = File(System.getProperty("out") ?: "target/translated.png")
        out.outputStream().use { result.renderResult!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("translated picture: ${out.absolutePath}")
    }
}
