/*
 * Maps each TextRotation from the source flow to a CompleteResult. It fetches the engine's current
 * OCR result and writes both into one shared result object, which it emits. Nothing runs until
 * collect.
 */
package photo.translate.core.translation

import android.app.Application
import com.cylerex.translate.ocr.R
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.exception.NoContentException
import com.cylerex.translate.ocr.text.TextRotation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OcrResultFlow(
    private val source: Flow<TextRotation>,
    private val analyzer: PhotoTranslateViewModel,
    private val result: CompleteResult
) : Flow<CompleteResult> {
    override suspend fun collect(collector: FlowCollector<CompleteResult>) {
        source.collect(ResultCollector(collector))
    }

    private inner class ResultCollector(private val collector: FlowCollector<CompleteResult>) : FlowCollector<TextRotation> {
        override suspend fun emit(value: TextRotation) {
            val textResult = analyzer.mOcrEngine.getOcrResult()
                ?: throw NoContentException(analyzer.getApplication<Application>().getString(R.string.error_no_sentence))
            result.ocrResult = textResult
            result.textRotation = value
            // Each emission is the same object, so later values overwrite earlier ones.
            collector.emit(result)
        }
    }
}
