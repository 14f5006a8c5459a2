package com.cylerex.translate.service

import android.app.Service
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.IBinder
import com.cylerex.translate.ocr.OcrController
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
 * no frame came.
 */
class RecordService : Service() {
    private var resultCode = 0
    private var resultData: Intent? = null
    private lateinit var recorder: ScreenRecorder
    private val detector by lazy { OcrController() }

    private val binder = object : RecordServiceInterface.RecordServiceStub() {
        override fun registerListener(listener: RecordListener?) {
            listener?.onRecordEvent()
        }

        override fun getRecordInfo(): OcrRegion? {
            val data = resultData ?: return null
            val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val projection = manager.getMediaProjection(resultCode, data) ?: return null
            val screen = runBlocking {
                withTimeoutOrNull(CAPTURE_TIMEOUT_MS) { recorder.captureBitmap(projection) }
            } ?: return null
            detector.setBitmap(screen)
            return OcrRegion(1, screen, detector.getRects())
        }

        override fun stopRecordService() {
            stopSelf()
        }
    }

    override fun onBind(intent: Intent): IBinder {
        resultCode = intent.getIntExtra("project_code", 0)
        @Suppress("DEPRECATION")
        resultData = intent.getParcelableExtra("project_intent")
        val metrics = resources.displayMetrics
        recorder = ScreenRecorder(metrics.densityDpi, metrics.widthPixels, metrics.heightPixels)
        return binder
    }

    override fun onDestroy() {
        if (this::recorder.isInitialized) recorder.stopThread()
        super.onDestroy()
    }

    companion object {
        private const val CAPTURE_TIMEOUT_MS = 3000L
    }
}
