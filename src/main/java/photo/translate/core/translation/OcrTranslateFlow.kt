/*
 * Builds a one-shot flow that translates the text blocks of an OCR result and paints the
 * translations onto the text bitmap. One inner flow translates and another builds a render source.
 * Zip pairs their single items to draw, rotate back and recycle. Any missing text, empty
 * translation or failed draw ends the flow with NoContentException, which reaches the caller's
 * catch.
 */
package photo.translate.core.translation

import android.app.Application
import com.cylerex.translate.ocr.PhotoAnalyzer
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.exception.NoContentException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.zip
import photo.translate.core.model.capture.CaptureMetadata
import photo.translate.core.translation.BitmapTextRenderer as TextTranslator
import app.camera.translator.ocr.util.BitmapRotator

internal class OcrTranslateFlow(
    private val viewModel: PhotoTranslateViewModel,
    private val sourceLa: String,
    private val targetLa: String,
    private val imageInfo: CaptureMetadata
) {
    operator fun invoke(orgResult: CompleteResult): Flow<Result<CompleteResult>> {
        val translateF = flow {
            val ocrResult = orgResult.ocrResult

            // A null OCR result, no blocks, and a translation with no texts all end in the same
            // no-content error.
            if (ocrResult == null) {
                throw NoContentException(viewModel.getApplication<Application>().getString(R.string.ocr_translate_no_content_tip))
            } else {
                val texts = ocrResult.blocks.map { it.text }
                if (texts.isEmpty()) {
                    throw NoContentException(viewModel.getApplication<Application>().getString(R.string.ocr_translate_no_content_tip))
                }
                val translate = TextTranslator.getInstance(viewModel.getApplication<Application>())
                val transResponse = translate.translate(sourceLa, targetLa, texts)
                if (transResponse == null || transResponse.result?.texts.isNullOrEmpty()) {
                    throw NoContentException(viewModel.getApplication<Application>().getString(R.string.ocr_translate_no_content_tip))
                }
                // The response is stored on the same CompleteResult that is emitted and that later
                // receives the rendered bitmap.
                orgResult.transResponse = transResponse
            }
            emit(orgResult)
        }

        val renderSourceF = flow {
            // Both double-bang operators throw if the rotation step produced no text bitmap, and
            // that exception reaches the caller's catch like the others.
            emit(viewModel.renderSourceFactory.createSource(orgResult.textRotation!!.textBitmap!!, viewModel.mOcrEngine))
        }

        return translateF.zip(renderSourceF) { t, s ->
            val texts = t.transResponse?.result?.texts
            return@zip if (texts != null) {
                val result = viewModel.renderSourceFactory.drawTranslations(s, texts, viewModel.mOcrEngine)
                    ?: throw NoContentException(viewModel.getApplication<Application>().getString(R.string.ocr_translate_no_content_tip))
                // The drawn bitmap is turned by the negative of the capture rotation; for example,
                // a rotation of 90 gives rotateBitmap(-90, result).
                val rotatedBitmap = BitmapRotator.rotateBitmap(-imageInfo.rotation, result)
                t.renderResult = rotatedBitmap
                // Both bitmaps are recycled only after rotateBitmap has produced its own result
                // from them; moving this earlier breaks that call.
                t.textRotation?.textBitmap?.recycle()
                result.recycle()
                Result.success(t)
            } else {
                throw NoContentException(viewModel.getApplication<Application>().getString(R.string.ocr_translate_no_content_tip))
            }
        }
    }
}
