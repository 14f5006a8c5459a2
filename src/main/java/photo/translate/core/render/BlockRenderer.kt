/*
 * Produces render sources and draws translations over a bitmap through an Analyzer. createSource
 * loads the bitmap into the analyzer, maps the engine's OCR blocks to rectangles, reads their
 * colors and a mask, then clears the analyzer. drawTranslations hands that source, the engine's
 * image info, its OCR result and the translated strings to the analyzer's session.
 */
package photo.translate.core.render

import android.content.Context
import android.graphics.Bitmap
import com.cylerex.translate.ocr.datasource.RenderSource
import photo.translate.core.translation.Analyzer
import photo.translate.core.translation.OcrEngine

/**
 * bridge between engine and render
 *
 */

class BlockRenderer(
    context: Context,
    private val photoAnalyzer: Analyzer,
) : RenderBridge {

    override fun createSource(sourceBitmap: Bitmap, engine: OcrEngine): RenderSource {
        photoAnalyzer.setBitmap(sourceBitmap)
        // checkNotNull throws IllegalStateException when the engine has no OCR result yet.
        val rects = checkNotNull(engine.getOcrResult()).blocks.map {
            it.rect.toRect()
        }
        val colors = photoAnalyzer.getColors(rects.toTypedArray())
        val bitmap = photoAnalyzer.getMask(rects.toTypedArray())
        // Cleared only after colors and mask are read, since both depend on the bitmap set above.
        photoAnalyzer.clear()
        return RenderSource(bitmap, colors)
    }

    override fun drawTranslations(
        renderSource: RenderSource,
        transResult: List<String>,
        engine: OcrEngine
    ): Bitmap? {
        // Returns null when the engine lacks either image info or an OCR result.
        return photoAnalyzer.getSession().render(
            renderSource,
            engine.getImageInfo() ?: return null,
            engine.getOcrResult() ?: return null,
            transResult
        )
    }

}
