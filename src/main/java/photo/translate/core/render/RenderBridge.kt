/*
 * Declares how a renderer turns a bitmap and OCR engine output into a render source and draws
 * translated strings, possibly returning null.
 */
package photo.translate.core.render

import android.graphics.Bitmap
import com.cylerex.translate.ocr.datasource.RenderSource
import photo.translate.core.translation.OcrEngine

interface RenderBridge {

    fun createSource(sourceBitmap: Bitmap, engine: OcrEngine): RenderSource
    fun drawTranslations(
        renderSource: RenderSource,
        transResult: List<String>,
        engine: OcrEngine
    ): Bitmap?

}
