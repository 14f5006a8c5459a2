/*
 * Prepares a Robolectric environment and then creates CameraActivity in it. The environment holds
 * a picture with two English lines, permissions granted or denied, an en→es language pair, a
 * chosen amount of free storage and a Wi-Fi network. Everything in init happens before setup(), so
 * the activity finds it all when it is created. The helpers click views, let the main looper run
 * until the screen reaches a state, and search the view tree for text.
 */
package com.photo.translation

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.camera.translator.ocr.util.BitmapRotator
import com.cylerex.translate.activity.CameraActivity
import com.cylerex.translate.camera.CameraFragment
import com.cylerex.translate.camera.view.CameraView
import java.io.File
import java.io.FileInputStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/** Drives the camera screen as the host app and a user would, with the camera stand-in fed a picture. */
class CameraScreen(intent: Intent? = null, grant: Boolean = true, freeMiB: Int = 512, languages: Boolean = true, uri: Uri? = null) {
    /**
     * A 1080 by 1920 picture with two lines of text, which the tests expect back as two translated
     * blocks.
     */
    val picture: File = TestSupport.pngFile(TestSupport.textPicture("The house is red", "Good morning", width = 1080, height = 1920))
    val controller: ActivityController<CameraActivity>
    val activity: CameraActivity get() = controller.get()
    val fragment: CameraFragment get() = activity.supportFragmentManager.findFragmentById(R.id.content) as CameraFragment

    init {
        TestSupport.startServer()
        // Hands CameraView the picture's path through the property it names.
        System.setProperty(CameraView.PICTURE_PROPERTY, picture.path)
        val app = RuntimeEnvironment.getApplication()
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // With grant false the activity must ask for the permissions, so a test can answer the
        // request itself.
        if (grant) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        // Saved language pair; with languages false none is saved.
        if (languages) {
            BitmapRotator.savePreference(app, "key_source_lang", "en")
            BitmapRotator.savePreference(app, "key_target_lang", "es")
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Robolectric's StatFs counts 4096-byte blocks, so 256 blocks make one MiB. freeMiB 20
        // therefore reports 20 MiB free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), freeMiB * 256, freeMiB * 256, freeMiB * 256)
        online(true)
        // Registered before the activity is built, so a URI passed in the intent can already be
        // opened.
        uri?.let { contentUri(it) }
        controller = Robolectric.buildActivity(CameraActivity::class.java, intent).setup()
    }

    fun online(on: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Off clears the active network. On gives the current active network Wi-Fi capabilities.
        if (!on) {
            shadowOf(cm).setActiveNetworkInfo(null)
            return
        }
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    /**
     * Once any awaitResult poll sees the progress view, this stays true, across later calls as
     * well.
     */
    var sawProgress = false

    fun click(id: Int) {
        Thread.sleep(600) // past the debounce of fast clicks
        activity.findViewById<View>(id).performClick()
        // Lets the main looper run until the progress view shows or the limit of 1 passes, so
        // clicks that start no work still return.
        TestSupport.idleUntil(1) { fragment.binding.lottieView.visibility == View.VISIBLE }
    }

    /** Waits for the result state the screen moves to after a translation, noting the progress shown on the way. */
    fun awaitResult(): Int {
        // Polls with a limit of 90. A state from 400 to 403 counts only once the overlay has a
        // drawable, so a result state still without its picture keeps the wait going.
        TestSupport.idleUntil(90) {
            sawProgress = sawProgress || fragment.binding.lottieView.visibility == View.VISIBLE
            fragment.currentStatus in 400..403 && fragment.binding.overlay.drawable != null
        }
        return fragment.currentStatus
    }

    /** The picture as a content URI, as a gallery or a share would hand it over. */
    fun contentUri(uri: Uri = Uri.parse("content://com.photo.translation.test/picture.png")): Uri {
        // Each open gets a new stream of the picture file, so the URI can be read more than once.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { FileInputStream(picture) }
        return uri
    }

    /**
     * Searches the tree depth first and matches only the whole text of a TextView that is shown.
     */
    fun shownText(text: String, root: View = activity.window.decorView): Boolean = when (root) {
        is TextView -> root.text.toString() == text && root.isShown
        is ViewGroup -> (0 until root.childCount).any { shownText(text, root.getChildAt(it)) }
        else -> false
    }
}
