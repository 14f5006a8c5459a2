package com.photo.translation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import androidx.lifecycle.LiveData
import com.cylerex.PhotoTranslateController
import java.io.File
import org.robolectric.Shadows.shadowOf
import translationserver.TranslationServer

/** Shared by the tests: pictures of text, the translation stand-in, waiting for LiveData. */
object TestSupport {
    const val KEY = "test-key"
    const val SECRET = "test-secret"
    private var serverStarted = false

    /** Starts the translation stand-in on the port the shipped setting names, once per JVM. */
    fun startServer() {
        PhotoTranslateController.serverAppKey = KEY
        PhotoTranslateController.serverAppSecret = SECRET
        if (serverStarted) return
        try {
            TranslationServer.start(8765, KEY, SECRET)
        } catch (e: java.net.BindException) {
            // another sandbox of this JVM already serves it
        }
        serverStarted = true
    }

    /** Dark lines of text on a light background, one per entry. */
    fun textPicture(vararg lines: String, width: Int = 900, height: Int = 400): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(245, 245, 240))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(20, 20, 20); textSize = 48f }
        lines.forEachIndexed { index, line -> canvas.drawText(line, 40f, 100f + index * 110f, paint) }
        return bitmap
    }

    fun pngFile(bitmap: Bitmap): File {
        val file = File.createTempFile("picture", ".png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        file.deleteOnExit()
        return file
    }

    /** Runs the main looper until the LiveData has a value or the time is up. */
    fun <T> await(liveData: LiveData<T>, seconds: Int = 60): T {
        var value: T? = null
        liveData.observeForever { value = it }
        idleUntil(seconds) { value != null }
        return value ?: throw AssertionError("no value within $seconds s")
    }

    fun idleUntil(seconds: Int = 60, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
