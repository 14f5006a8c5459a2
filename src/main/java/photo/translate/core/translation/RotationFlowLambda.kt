/*
 * Rotates a bitmap by the capture's rotation through PhotoAnalyzer and emits the resulting
 * TextRotation into flowCollector, which must be set before invokeSuspend.
 */
package photo.translate.core.translation

import android.graphics.Bitmap
import com.cylerex.translate.ocr.PhotoAnalyzer
import com.cylerex.translate.ocr.text.TextRotation
import kotlinx.coroutines.flow.FlowCollector
import photo.translate.core.model.capture.CaptureMetadata

class RotationFlowLambda(private val bitmap: Bitmap, private val metadata: CaptureMetadata) {
    lateinit var flowCollector: FlowCollector<TextRotation>
    suspend fun invokeSuspend() {
        val rotate = PhotoAnalyzer.rotate(bitmap, metadata.rotation)
        flowCollector.emit(rotate)
    }
}
