/*
 * Logs a translation failure under the ocr_translate tag, then emits it downstream as
 * Result.failure instead of rethrowing it.
 */
package photo.translate.core.translation

import android.util.Log
import com.cylerex.translate.ocr.datasource.CompleteResult
import kotlinx.coroutines.flow.FlowCollector

class TranslateErrorHandler2 {
    suspend operator fun invoke(collector: FlowCollector<Result<CompleteResult>>, error: Throwable) {
        Log.d("ocr_translate", "text changeTargetLanguage error", error)
        collector.emit(Result.failure(error))
    }
}
