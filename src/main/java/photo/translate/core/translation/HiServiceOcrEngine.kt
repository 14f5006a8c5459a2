/*
 * Runs text recognition through a service connection and cleans up the returned block rectangles
 * before handing them on. setTransParams must be called first, because recognizeText and
 * getImageInfo read the parameters' metadata and language. The cleaned result is cached so that
 * getOcrResult can return it later.
 */
package photo.translate.core.translation

import android.graphics.Bitmap
import androidx.core.os.bundleOf
import com.google.gson.Gson
import com.hiservice.connect.HiServiceConnection
import com.hiservice.connect.textRecognize
import com.cylerex.translate.ocr.result.Block
import com.cylerex.translate.ocr.result.OcrResult
import photo.translate.core.model.capture.CaptureMetadata
import app.photo.translate.render.params.TransParams

class HiServiceOcrEngine: OcrEngine {
    /**
     * Null until recognizeText finishes, and replaced on each call.
     */
    private var ocrResult: OcrResult? = null
    private lateinit var mTransParams: TransParams

    override fun setTransParams(transParams: TransParams) {
        this.mTransParams = transParams
    }

    override suspend fun recognizeText(bitmap: Bitmap): OcrResult {
        val bundle = HiServiceConnection.textRecognize(bundleOf(
            "extra_bitmap" to bitmap,
            "extra_rotation" to mTransParams.metaData.rotation,
            "extra_source_language" to mTransParams.recognizeLanguage))
        // A missing bundle or key gives a null string, which Gson turns into null, so the fallback
        // below gives an empty result instead of a crash.
        val string = bundle?.getString("extra_vision_result")
        ocrResult = Gson().fromJson(string, OcrResult::class.java) ?: OcrResult(listOf())
        val bounds = mutableListOf<Block>()
        // Clamps each block into the image in place: with a width of 1080, a right edge of 1200
        // becomes 1079, and a negative left edge becomes 0.
        ocrResult!!.blocks.forEach { block ->
            if (block.rect.right >= mTransParams.metaData.width) {
                block.rect.right = mTransParams.metaData.width - 1
            }
            if (block.rect.bottom >= mTransParams.metaData.height) {
                block.rect.bottom = mTransParams.metaData.height - 1
            }
            if (block.rect.left <= 0) {
                block.rect.left = 0
            }
            if (block.rect.top <= 0) {
                block.rect.top = 0
            }
            bounds.add(block)
        }
        val list = mutableListOf<Block>()
        for (item: Block in bounds) {
            if (item.rect.left + item.rect.width() > mTransParams.metaData.width) {
                val overflow = mTransParams.metaData.width - item.rect.width() - item.rect.left
                item.rect.right -= overflow
            }
            if (item.rect.top + item.rect.height() > mTransParams.metaData.height) {
                val overflow = mTransParams.metaData.height - item.rect.height() - item.rect.top
                item.rect.bottom -= overflow
            }
            list.add(item)
        }
        // Drops rectangles that have zero or negative width or height after clamping. For example,
        // a block with left 1100 and right 1200 on a 1080-wide image ends with right 1079 below
        // left, so it is empty.
        val filterList = mutableListOf<Block>()
        for (item: Block in list) {
            if (!item.rect.isEmpty) {
                filterList.add(item)
            }
        }
        ocrResult = OcrResult(filterList)
        return ocrResult!!
    }

    override fun getImageInfo(): CaptureMetadata? = mTransParams.metaData

    override fun getOcrResult(): OcrResult? = ocrResult
}
