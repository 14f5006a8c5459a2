/*
 * Holds a captured region with optional translation and OCR result maps keyed by integer; index
 * starts at -1.
 */
package photo.translate.core.capture

import com.cylerex.translate.network.TransResponse
import com.cylerex.translate.ocr.result.OcrResult

data class CaptureTransResult(
    val captureResult: OcrRegion,
    var transMap: MutableMap<Int, TransResponse?>?,
    var ocrResultMap: MutableMap<Int, OcrResult>?
) {
    var index: Int = -1
}
