/*
 * Rotates the captured bitmap by the capture's rotation and passes the single resulting
 * TextRotation to a collector supplied by the caller.
 */
package photo.translate.core.translation

import android.graphics.Bitmap
import com.cylerex.translate.ocr.PhotoAnalyzer
import com.cylerex.translate.ocr.text.TextRotation
import kotlinx.coroutines.flow.FlowCollector
import photo.translate.core.model.capture.CaptureMetadata

class TextRotationFlow(
    private val bitmap: Bitmap,
    private val request: CaptureMetadata,
) {
    /**
     * Emits one TextRotation using request.rotation; TranslateCompleteFlow later rotates by
     * the negated angle.
     */
    suspend operator fun invoke(collector: FlowCollector<TextRotation>) {
        val result: TextRotation = PhotoAnalyzer.rotate(bitmap, request.rotation)
        // emit suspends until the collector has handled the result, so invoke returns only after
        // downstream processing.
        collector.emit(result)
    }
}
