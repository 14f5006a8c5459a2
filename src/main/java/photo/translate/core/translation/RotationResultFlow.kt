/*
 * Runs OCR on each rotated text bitmap from the source flow and emits the combined CompleteResult.
 * Collection is cold: every collect call re-collects sourceFlow through a fresh collector. Each
 * emission fills in and re-emits the one CompleteResult instance passed in, rather than a new
 * object.
 */
package photo.translate.core.translation

import android.app.Application
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.exception.NoContentException
import com.cylerex.translate.ocr.result.OcrResult
import com.cylerex.translate.ocr.text.TextRotation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RotationResultFlow(
    private val sourceFlow: Flow<TextRotation>,
    private val owner: PhotoTranslateViewModel,
    private val completeResult: CompleteResult
) : Flow<CompleteResult> {

    override suspend fun collect(collector: FlowCollector<CompleteResult>) {
        sourceFlow.collect(RotationResultCollector(collector, this))
    }

    private class RotationResultCollector(
        private val collector: FlowCollector<CompleteResult>,
        private val flow: RotationResultFlow,
    ) : FlowCollector<TextRotation> {
        override suspend fun emit(rotationResult: TextRotation) {
            // A null textBitmap throws NoContentException with the localized no-content message,
            // ending the flow before anything reaches the downstream collector.
            val textBitmap = rotationResult.textBitmap
                ?: throw NoContentException(flow.owner.getApplication<Application>().getString(
                    R.string.photo_translate_no_content
                ))
            val ocrResult: OcrResult = flow.owner.mOcrEngine.recognizeText(textBitmap)
            // These writes go to the shared instance, so anyone still holding an earlier emission
            // sees the new values.
            flow.completeResult.ocrResult = ocrResult
            flow.completeResult.textRotation = rotationResult
            collector.emit(flow.completeResult)
        }
    }
}
