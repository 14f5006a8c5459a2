/*
 * Declares the contract for recognizing on-screen text: creating capture regions, taking
 * projection results, touch events and orientation, and recognizing text in a region for a
 * translation code.
 */
package photo.translate.core.capture

import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.ocr.result.OcrResult

interface ScreenTextRecognizer {
    suspend fun recognizeText(orientation: Int, result: OcrRegion, transCode: String): OcrResult?
    fun createCapture(context: Context): OcrRegion
    fun setOrientation(orientation: Int)
    fun setTextRecognizeListener(listener: PhotoTranslateController.TextRecognizeListener)
    fun onTouchEvent(event: MotionEvent)
    fun onProjectionResult(context: Context, resultCode: Int, data: Intent)
    fun release()
}
