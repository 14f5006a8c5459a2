/*
 * Contract for an OCR backend: parameters are set before recognition, and the image metadata and
 * last result stay readable afterwards.
 */
package photo.translate.core.translation

import android.graphics.Bitmap
import com.cylerex.translate.ocr.result.OcrResult
import photo.translate.core.model.capture.CaptureMetadata
import app.photo.translate.render.params.TransParams

interface OcrEngine {
    fun setTransParams(transParams: TransParams)

    suspend fun recognizeText(bitmap: Bitmap): OcrResult

    fun getImageInfo(): CaptureMetadata?

    fun getOcrResult(): OcrResult?

}
