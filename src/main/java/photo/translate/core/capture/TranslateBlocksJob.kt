/*
 * Translates the block texts of an existing OCR result into a given session slot and notifies the
 * listener. bitmapTextRenderer lazily builds one shared BitmapTextRenderer that both jobs reuse.
 */
package photo.translate.core.capture

import android.content.Context
import android.view.MotionEvent
import com.cylerex.translate.ocr.result.OcrResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import photo.translate.core.translation.BitmapTextRenderer

internal suspend fun ScreenAreaController.translateBlocks(
    ocrResult: OcrResult, sourceLanguage: String, targetLanguage: String,
    index: Int, session: CaptureTransResult, event: MotionEvent
) {
    // 将ocr识别结果翻译，并回馈到上层应用
    state = 8
    val inStrings = ArrayList<String>()
    for (block in ocrResult.blocks) {
        inStrings.add(block.text)
    }
    val outStrings = withContext(Dispatchers.IO) {
        bitmapTextRenderer(context).translate(sourceLanguage, targetLanguage, inStrings)
    }
    // State always ends at 10 here, with no session clearing.
    state = 10
    session.index = -1
    session.transMap!![index] = outStrings
    listener?.onRecognized(index, session)
}

internal fun bitmapTextRenderer(context: Context): BitmapTextRenderer {
    // The outer check skips locking once the instance exists; the inner check stops two threads
    // that both passed it from each creating one.
    if (BitmapTextRenderer.instance == null) {
        synchronized(BitmapTextRenderer::class.java) {
            if (BitmapTextRenderer.instance == null) {
                // Using the application context keeps the shared instance from holding a
                // shorter-lived context.
                BitmapTextRenderer.instance = BitmapTextRenderer(context.applicationContext)
            }
        }
    }
    return BitmapTextRenderer.instance!!
}
