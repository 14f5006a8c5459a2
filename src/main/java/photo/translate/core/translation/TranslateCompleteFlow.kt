/*
 * Builds the translated image for one CompleteResult by zipping two cold single-value flows. The
 * first translates the OCR block texts and stores the response. The second builds a render source
 * from the rotated text bitmap. The zip step draws the translations, rotates the drawing back by
 * the negated capture rotation, recycles the bitmaps and emits Result.success.
 */
package photo.translate.core.translation

import android.app.Application
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.exception.NoContentException
import photo.translate.core.model.capture.CaptureMetadata
import app.camera.translator.ocr.util.BitmapRotator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.zip

// 翻译识别出的文字，同时准备渲染源，两者合并后绘制出译文图片
class TranslateCompleteFlow(
    private val viewModel: PhotoTranslateViewModel,
    private val sourceLanguage: String,
    private val targetLanguage: String,
    private val request: CaptureMetadata
) {
    suspend operator fun invoke(rotationResult: CompleteResult): Flow<Result<CompleteResult>> {
        val translateFlow = flow {
            val ocrResult = rotationResult.ocrResult
            val sourceStr: MutableList<String> = ArrayList()
            val resultTextBlocks = ocrResult?.blocks
            // If the OCR result or its blocks are missing, sourceStr stays empty but translate is
            // still called. Otherwise it gets one string per block, in block order; three blocks
            // give three strings.
            if (ocrResult != null && resultTextBlocks != null) {
                for (block in resultTextBlocks) {
                    sourceStr.add(block.text)
                }
            }
            val application = viewModel.getApplication<Application>()
            val bitmapTextRenderer = BitmapTextRenderer.getInstance(application)
            val response = bitmapTextRenderer.translate(sourceLanguage, targetLanguage, sourceStr)
            val resultTransformer = response?.getResult()
            val texts = resultTransformer?.getTexts()
            // Throwing here fails the whole zipped flow, so nothing is drawn.
            if (response == null || texts == null || texts.isEmpty()) {
                throw NoContentException(application.getString(R.string.photo_translate_no_content))
            }
            rotationResult.transResponse = response

            emit(rotationResult)
        }

        val renderSourceFlow = flow {
            val textBitmap = rotationResult.textRotation?.textBitmap
            // If no textBitmap was recorded, `!!` throws NullPointerException.
            val renderSource = viewModel.renderSourceFactory.createSource(textBitmap!!, viewModel.mOcrEngine)
            emit(renderSource)
        }
        // Each side emits exactly once, so this lambda runs once per invocation.
        return translateFlow.zip(renderSourceFlow) { result, renderSource ->
            val texts = result.transResponse?.result?.texts ?: throw NoContentException(viewModel.getApplication<Application>().getString(
                R.string.photo_translate_no_content
            ))
            // 在这里完成对RenderSource的绘制
            val translatedBitmap = viewModel.renderSourceFactory.drawTranslations(renderSource, texts, viewModel.mOcrEngine)
                ?: throw NoContentException(viewModel.getApplication<Application>().getString(
                    R.string.photo_translate_no_content
                ))

            // 旋转前必须已有旋转信息
            result.textRotation!!
            // 旋转图片
            result.renderResult = BitmapRotator.rotateBitmap(
                -request.rotation,
                translatedBitmap
            )
            // 用完之后直接清理
            result.textRotation?.textBitmap?.recycle()
            // renderResult now holds the drawing rotated by -request.rotation; a capture rotation
            // of 90 gives -90. Both source bitmaps are recycled, including the one still
            // referenced by the shared CompleteResult.
            translatedBitmap.recycle()
            Result.success(result)
        }
    }
}
