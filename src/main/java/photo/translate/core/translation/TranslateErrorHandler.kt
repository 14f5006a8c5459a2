/*
 * Logs a pipeline error and emits it as Result.failure, so observers receive the error as a value.
 */
package photo.translate.core.translation

import android.util.Log
import com.cylerex.translate.ocr.datasource.CompleteResult
import kotlinx.coroutines.flow.FlowCollector

internal class TranslateErrorHandler {
    suspend operator fun invoke(collector: FlowCollector<Result<CompleteResult>>, error: Throwable) {
        Log.d("ocr_translate", "text translate error", error)
        collector.emit(Result.failure<CompleteResult>(error))
    }
}
