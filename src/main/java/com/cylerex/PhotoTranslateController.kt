/*
 * Acts as a singleton entry point for photo translation. It starts CameraActivity for live camera
 * or screenshot translation, and runs one-off OCR on a bitmap. It also shares one lazily created
 * ScreenAreaController, kept in mCaptureManager, for region capture, touch delegation and
 * tap-based recognition. A listener set before that controller exists is attached when it is
 * created. Call captureFrameSync or delegateRecTouchEvent before doTextRecognize or
 * destroyRecognizeService, because both of those dereference the controller without a null check.
 */
package com.cylerex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.view.MotionEvent
import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import com.cylerex.translate.activity.CameraActivity
import com.cylerex.translate.ocr.result.OcrResult
import kotlinx.coroutines.runBlocking
import java.util.Locale
import photo.translate.core.model.capture.CaptureMetadata
import app.camera.translator.ocr.util.BitmapRotator
import photo.translate.core.translation.FeatureFlags
import photo.translate.core.translation.HiServiceOcrEngine
import photo.translate.core.translation.OcrEngine
import app.photo.translate.render.params.TransParams
import photo.translate.core.capture.CaptureTransResult
import photo.translate.core.capture.OcrRegion
import photo.translate.core.capture.ScreenAreaController
import photo.translate.core.capture.ScreenTextRecognizer

@Keep
object PhotoTranslateController {

    /**
     * These are the extra keys that startTranslateFromUri puts on the CameraActivity intent.
     */
    const val SCREENSHOT_PATH = "screenshot_path"
    const val SCREENSHOT_ID = "screenshot_id"

    var serverAppKey: String? = null

    var serverAppSecret: String? = null

    @JvmStatic
    fun googleOcrEnable(enable: Boolean) {
        // This writes the process-wide FeatureFlags.enabled; it is not reset anywhere in this
        // object.
        FeatureFlags.enabled = enable
    }

    var mAnalyzerCompat = false

    @JvmStatic
    fun setAnalyzerCompat(analyzerCompat: Boolean) {
        mAnalyzerCompat = analyzerCompat
    }

    /**
     * 打开相机翻译
     */
    @JvmStatic
    @JvmOverloads
    fun startCameraCollection(context: Activity, requestCode: Int = 0) {
        // The activity's result comes back to the caller's onActivityResult with this requestCode,
        // which defaults to 0.
        context.startActivityForResult(Intent(context, CameraActivity::class.java), requestCode)
        BitmapRotator.logEventWithParams("PT_enter")
    }

    /**
     * 截屏翻译接口
     */
    @JvmStatic
    fun startTranslateFromUri(context: Context, screenShotPath: String, id: Long) {
        val intent = Intent(context, CameraActivity::class.java).apply {
            putExtra(SCREENSHOT_PATH, screenShotPath)
            putExtra(SCREENSHOT_ID, id)
            // NEW_TASK is required because the context may be an Application or Service rather
            // than an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * 截句的buffer采集，同步方法，会阻塞调用线程
     */
    @JvmStatic
    fun captureFrameSync(context: Context): OcrRegion {
        // The controller is created on first use and then reused; any listener already set is
        // copied onto it.
        if (mCaptureManager == null) {
            mCaptureManager = ScreenAreaController(context).apply {
                mTextRecognizeListener?.also(this::setTextRecognizeListener)
            }
        }
        // This blocks the calling thread until the capture is built.
        return mCaptureManager!!.createCapture(context)
    }

    /**
     * 截句翻译识别
     */
    @JvmStatic
    suspend fun doTextRecognize(
        point: Point,
        captureResult: OcrRegion,
        sourceLanguage: String
    ): OcrResult? {
        return doTextRecognize(point.x, point.y, captureResult, sourceLanguage)
    }

    /**
     * 截句翻译识别
     */
    @JvmStatic
    suspend fun doTextRecognize(
        x: Int,
        y: Int,
        captureResult: OcrRegion,
        sourceLanguage: String
    ): OcrResult? {
        // Only a capture whose index is 1 is accepted; any other index throws
        // IllegalStateException.
        check(captureResult.index == 1) { "check fail capture result:${captureResult.index}" }
        // 找到包含点击位置的区域，没有则不识别
        val hitRect = captureResult.rects?.indexOfFirst {
            it.contains(x, y)
        }?.takeIf { it != -1 } ?: return null
        // This throws if no capture controller exists yet or it was destroyed.
        return mCaptureManager!!.recognizeText(
            hitRect,
            captureResult,
            sourceLanguage
        )
    }

    @JvmStatic
    fun destroyRecognizeService() {
        // The controller is dropped after release, so the next capture or touch call creates a
        // fresh one; calling this twice in a row throws.
        mCaptureManager!!.release()
        mCaptureManager = null
    }

    /**
     * 将touch事件交给识别服务，服务内部判断
     */
    @JvmStatic
    fun delegateRecTouchEvent(context: Context, e: MotionEvent) {
        if (mCaptureManager == null) {
            mCaptureManager = ScreenAreaController(context).apply {
                mTextRecognizeListener?.also(this::setTextRecognizeListener)
            }
        }
        mCaptureManager!!.onTouchEvent(e)
    }

    @Keep
    interface TextRecognizeListener {
        val transTargetLanguage: String
        val transSourceLanguage: String
        fun onRecognizeServiceReady()
        fun onAreaConfirmed(rect: Rect)
        fun onRecognized(index: Int, result: CaptureTransResult)
        fun onRecognizedFail(rect: Rect)
    }

    private var mTextRecognizeListener: TextRecognizeListener? = null
    /**
     * The listener is stored so controllers created later also receive it, and it is forwarded to
     * the current one if present.
     */
    fun setTextRecognizeListener(listener: TextRecognizeListener) {
        this.mTextRecognizeListener = listener
        mCaptureManager?.setTextRecognizeListener(listener)
    }

    /**
     * 仅做OCR识别
     * 将底层OCR原始结果返回
     */
    @JvmOverloads
    @JvmStatic
    fun doOcrOnly(bitmap: Bitmap, metadata: CaptureMetadata? = null): OcrResult {
        // The accept language is always English, whatever the device locale.
        val acceptLanguage = Locale.ENGLISH.language
        val ocrEngine: OcrEngine = HiServiceOcrEngine()
        ocrEngine.setTransParams(
            TransParams(
                metadata ?: CaptureMetadata(bitmap.width, bitmap.height, 0, null, null),
                acceptLanguage
            )
        )
        // runBlocking holds the caller's thread until OCR finishes. Any Exception becomes an empty
        // result with success false and the exception attached, so callers check success instead
        // of catching.
        return runBlocking {
            // 识别异常时返回失败结果
            try {
                ocrEngine.recognizeText(bitmap)
            } catch (e: Exception) {
                OcrResult(ArrayList()).apply {
                    this.success = false
                    this.throws = e
                }
            }
        }
    }

    private var mCaptureManager: ScreenTextRecognizer? = null

    /**
     * This gives read-only access to the shared controller for the library group.
     */
    @get:RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    internal val captureManager: ScreenTextRecognizer?
        get() = mCaptureManager
}
