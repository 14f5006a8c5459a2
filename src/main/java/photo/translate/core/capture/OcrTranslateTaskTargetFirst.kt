/*
 * Recognizes the text of one region and then translates it, all within a suspend call. Both the
 * recognition step and the translation step are moved onto Dispatchers.IO. In between,
 * controller.state records progress, and the results are stored in result under index.element. The
 * listener receives either the matching failed rect or the updated result, and in both cases the
 * state ends at 10.
 */
package photo.translate.core.capture

import android.view.MotionEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import photo.translate.core.translation.BitmapTextRenderer

class OcrTranslateTaskTargetFirst (
    private val index: Ref.IntRef,
    private val region: OcrRegion,
    private val result: CaptureTransResult,
    private val controller: ScreenAreaController,
    private val event: MotionEvent
) {

    suspend fun run() {
        // controller.state: 7 = recognizing, 9 = recognized, 8 = translating, 10 = finished
        controller.state = 7
        // The target language is read before the source language, and both default to the English
        // code when the listener or its value is null.
        val targetLang = controller.listener?.transTargetLanguage ?: Locale.ENGLISH.language
        val sourceLang = controller.listener?.transSourceLanguage ?: Locale.ENGLISH.language
        val ocrResult = withContext(Dispatchers.IO) {
            controller.recognizeText(index.element, region, sourceLang)
        }
        controller.state = 9
        // When no text is recognized, nothing is stored in either map, and the task returns right
        // after reporting the rect at index.element.
        if (ocrResult == null) {
            controller.state = 10
            result.index = -1
            controller.listener?.onRecognizedFail(region.rects!![index.element])
            return
        }
        // Both result maps are dereferenced with !!, so the caller must create them beforehand.
        result.ocrResultMap!!.put(index.element, ocrResult)
        val texts = arrayListOf<String>()
        ocrResult.blocks.forEach {
            texts.add(it.text)
        }
        controller.state = 8
        val transResponse = withContext(Dispatchers.IO) {
            BitmapTextRenderer.getInstance(controller.context).translate(sourceLang, targetLang, texts)
        }
        controller.state = 10
        // result.index is cleared to -1 before the translation is stored and onRecognized receives
        // the whole result.
        result.index = -1
        result.transMap!!.put(index.element, transResponse)
        controller.listener?.onRecognized(index.element, result)
    }
}
