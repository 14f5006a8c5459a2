/*
 * Recognizes text in one region on the IO dispatcher, saves the OCR result in the current session,
 * then translates each block's text and hands the session to the listener, stepping the numeric
 * state along the way. Both languages fall back to English when there is no listener or it returns
 * null.
 */
package photo.translate.core.capture

import android.view.MotionEvent
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ScreenAreaController.recognizeAndTranslate(index: Int, region: OcrRegion, event: MotionEvent) {
    state = 7
    val targetLanguage = listener?.transTargetLanguage ?: Locale.ENGLISH.language
    val sourceLanguage = listener?.transSourceLanguage ?: Locale.ENGLISH.language

    val ocrResult = withContext(Dispatchers.IO) { recognizeText(index, region, sourceLanguage) }
    state = 9
    if (ocrResult == null) {
        state = 10
        // A null OCR result ends the job after a failure callback, so region.rects must be
        // non-null here.
        listener?.onRecognizedFail(region.rects!![index])
        return
    }
    session!!.ocrResultMap!![index] = ocrResult
    val inStrings = ArrayList<String>()
    for (block in ocrResult.blocks) {
        inStrings.add(block.text)
    }
    state = 8

    val outStrings = withContext(Dispatchers.IO) {
        bitmapTextRenderer(context).translate(sourceLanguage, targetLanguage, inStrings)
    }
    session!!.index = -1
    session!!.transMap!![index] = outStrings
    listener?.onRecognized(index, session!!)
    // State was set to 8 before suspending, so 11 here means it changed during translation; the
    // session is then dropped.
    if (state == 11) {
        state = 3
        session = null
    } else {
        state = 10
    }
}
