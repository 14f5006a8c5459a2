/*
 * Runs one recognize-then-translate pass for a single region inside a coroutine, moving
 * controller.state through the codes listed below. Recognition and translation each run on
 * Dispatchers.IO. State updates, writes to the result maps and listener callbacks happen back on
 * the caller's context. index.element is both the key in the result maps and the position of the
 * rect reported on failure.
 */
package photo.translate.core.capture

import android.view.MotionEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import photo.translate.core.translation.BitmapTextRenderer

class OcrTranslateTaskSourceFirst (
    private val index: Ref.IntRef,
    private val region: OcrRegion,
    private val result: CaptureTransResult,
    private val controller: ScreenAreaController,
    private val event: MotionEvent
) {

    suspend fun run() {
        // controller.state: 7 = recognizing, 9 = recognized, 8 = translating, 10 = finished
        controller.state = 7
        // Each language falls back to the English code when there is no listener or the listener
        // returns null.
        val sourceLang = controller.listener?.transSourceLanguage ?: Locale.ENGLISH.language
        val targetLang = controller.listener?.transTargetLanguage ?: Locale.ENGLISH.language
        val ocrResult = withContext(Dispatchers.IO) {
            controller.recognizeText(index.element, region, sourceLang)
        }
        controller.state = 9
        // A failed recognition still ends at state 10 with result.index reset to -1. Only the fail
        // callback fires, with the rect at index.element.
        if (ocrResult == null) {
            controller.state = 10
            result.index = -1
            controller.listener?.onRecognizedFail(region.rects!![index.element])
            return
        }
        // ocrResultMap and transMap must be set before run is called, or the !! throws.
        result.ocrResultMap!!.put(index.element, ocrResult)
        val texts = arrayListOf<String>()
        // Block texts are kept in block order, so translations come back in the same order as the
        // blocks.
        ocrResult.blocks.forEach {
            texts.add(it.text)
        }
        controller.state = 8
        val transResponse = withContext(Dispatchers.IO) {
            BitmapTextRenderer.getInstance(controller.context).translate(sourceLang, targetLang, texts)
        }
        controller.state = 10
        result.index = -1
        result.transMap!!.put(index.element, transResponse)
        controller.listener?.onRecognized(index.element, result)
    }
}
