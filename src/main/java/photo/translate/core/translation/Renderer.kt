/*
 * Defines the contract for turning a render source, OCR result and translated texts into a bitmap,
 * which may be null.
 */
package photo.translate.core.translation

import android.graphics.Bitmap
import com.cylerex.translate.ocr.datasource.RenderSource
import com.cylerex.translate.ocr.result.OcrResult
import photo.translate.core.model.capture.CaptureMetadata

interface Renderer {
    fun render(
        source: RenderSource,
        metaData: CaptureMetadata,
        ocrResult: OcrResult,
        texts: List<String>
    ): Bitmap?
}
