/*
 * Binding stores the capture consent and builds a ScreenRecorder sized to the display before the
 * binder is returned, so binder calls after that find both set. Each getRecordInfo asks for a new
 * MediaProjection from the stored consent. It then blocks its caller until a frame arrives or
 * CAPTURE_TIMEOUT_MS passes. The detector is made on first use and reused, being given one bitmap
 * per call. onDestroy stops the recorder's thread only when binding had created the recorder.
 */
package com.cylerex.translate.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.cylerex.translate.ocr.OcrController
import com.photo.translation.R
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import photo.translate.core.capture.OcrRegion
import photo.translate.core.capture.RecordListener
import photo.translate.core.capture.RecordServiceInterface
import photo.translate.core.capture.ScreenRecorder

/**
 * The bound service behind screen text recognition. It is bound with the screen-capture consent
 * ("project_code", "project_intent"); each getRecordInfo captures the screen with ScreenRecorder,
 * finds its text areas with OcrController and answers OcrRegion(1, screen, areas), or null when
 * no frame came. It runs in the foreground once bound, as a media projection requires.
 */
class RecordService : Service() {
    /**
     * Consent values taken from the binding intent. Until the service is bound, resultData is null
     * and getRecordInfo gives null.
     */
    private var resultCode = 0
    private var resultData: Intent? = null
    private lateinit var recorder: ScreenRecorder
    private val detector by lazy { OcrController() }

    private val binder = object : RecordServiceInterface.RecordServiceStub() {
        override fun registerListener(listener: RecordListener?) {
            // Answers at once and keeps no reference to the listener.
            listener?.onRecordEvent()
        }

        override fun getRecordInfo(): OcrRegion? {
            val data = resultData ?: return null
            val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val projection = manager.getMediaProjection(resultCode, data) ?: return null
            // runBlocking holds the calling thread, and withTimeoutOrNull turns a capture slower
            // than CAPTURE_TIMEOUT_MS into null.
            val screen = runBlocking {
                withTimeoutOrNull(CAPTURE_TIMEOUT_MS) { recorder.captureBitmap(projection) }
            } ?: return null
            // setBitmap comes first, so getRects is asked only after this capture has been handed
            // over.
            detector.setBitmap(screen)
            return OcrRegion(1, screen, detector.getRects())
        }

        override fun stopRecordService() {
            stopSelf()
        }
    }

    override fun onBind(intent: Intent): IBinder {
        // When the extras are missing, the code stays 0 and the data null, so later captures give
        // null.
        resultCode = intent.getIntExtra("project_code", 0)
        @Suppress("DEPRECATION")
        resultData = intent.getParcelableExtra("project_intent")
        val metrics = resources.displayMetrics
        recorder = ScreenRecorder(metrics.densityDpi, metrics.widthPixels, metrics.heightPixels)
        startForeground()
        return binder
    }

    private fun startForeground() {
        val title = getString(R.string.record_notification_title)
        // Notification channels exist from API 26. Low importance shows the notification without
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_contrast)
            .setContentTitle(title)
            .build()
        // From API 29 the foreground type is passed as well, here media projection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onDestroy() {
        // A service destroyed without ever being bound has no recorder, and reading an unset
        // lateinit property would throw.
        if (this::recorder.isInitialized) recorder.stopThread()
        super.onDestroy()
    }

    companion object {
        private const val CAPTURE_TIMEOUT_MS = 3000L
        private const val CHANNEL_ID = "screen_recognition"
        private const val NOTIFICATION_ID = 1
    }
}
