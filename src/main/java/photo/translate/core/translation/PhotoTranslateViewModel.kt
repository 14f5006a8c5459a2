/*
 * Holds the language choices of the photo translation screen and starts the recognise, translate
 * and draw pipeline as LiveData. getImageResult creates the OCR engine that both pipelines read
 * through mOcrEngine, so updateImageResult depends on it having run first. Each pipeline feeds
 * rotated text images through a result flow and flattens the per-item translation flows in order.
 * It then turns any thrown error into an emitted failure.
 */
package photo.translate.core.translation

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import app.photo.translate.render.params.TransParams
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.ocr.PhotoAnalyzer
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.text.TextRotation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import photo.translate.core.model.capture.CaptureMetadata
import app.camera.translator.ocr.state.TranslateState
import photo.translate.core.render.BlockRenderer
import photo.translate.core.render.RenderBridge

class PhotoTranslateViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * All four values start as "en". The TranslateState getters below choose between the Live pair
     * and the Selection pair.
     */
    val sourceLanguageLive = MutableLiveData<String>("en")
    val sourceLanguageSelection = MutableLiveData<String>("en")
    val targetLanguageLive = MutableLiveData<String>("en")
    val targetLanguageSelection = MutableLiveData<String>("en")

    /**
     * Replaced on every getImageResult call; reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mOcrEngine: OcrEngine

    val renderSourceFactory: RenderBridge

    init {
        // The controller flag picks which input source the block renderer draws from. It is read
        // only once, when the view model is built.
        val inputSourceFactory = if (PhotoTranslateController.mAnalyzerCompat) {
            OcrMaskSourceImpl(getApplication())
        } else {
            PhotoAnalyzer(getApplication())
        }
        renderSourceFactory = BlockRenderer(getApplication(), inputSourceFactory)
    }
    
    /**
     * For DEFAULT_FLAG this returns the source live data; for every other state it returns the target
     * live data.
     */
    fun getSourceLanguageFor(state: TranslateState): MutableLiveData<String> {
        return if (state.getType() == TranslateState.DEFAULT_FLAG) sourceLanguageLive else targetLanguageLive
    }

    /**
     * Makes the same choice as getSourceLanguageFor over the Selection values: DEFAULT_FLAG gives
     * the source selection, and any other state gives the target selection.
     */
    fun getTargetLanguageFor(state: TranslateState): MutableLiveData<String> {
        return if (state.getType() == TranslateState.DEFAULT_FLAG) sourceLanguageSelection else targetLanguageSelection
    }

    /**
     * Recognises the text of the picture, translates it and draws the translation over it; a
     * failure comes as Result.failure. The OCR result is kept for updateImageResult.
     */
    fun getImageResult(
        bitmap: Bitmap,
        metadata: CaptureMetadata,
        sourceLanguage: String,
        targetLanguage: String
    ): LiveData<Result<CompleteResult>> {
        // A fresh engine per call keeps the parameters of an earlier photo out of this one.
        mOcrEngine = HiServiceOcrEngine().apply { setTransParams(TransParams(metadata, sourceLanguage)) }
        val rotations: Flow<TextRotation> = flow { TextRotationFlow(bitmap, metadata)(this) }
        // flatMapConcat collects each inner translation flow to its end before taking the next
        // item. The catch comes after it, so errors from both stages become emitted failures.
        return RotationResultFlow(rotations, this, CompleteResult(sourceLanguage, targetLanguage))
            .flatMapConcat { TranslateCompleteFlow(this, sourceLanguage, targetLanguage, metadata)(it) }
            .catch { TranslateErrorHandler()(this, it) }
            .asLiveData(Dispatchers.IO)
    }

    /**
     * Translates the text of the last getImageResult again, into another target language, and
     * draws it over the picture without a new OCR pass.
     */
    fun updateImageResult(
        bitmap: Bitmap,
        sourceLanguage: String,
        targetLanguage: String,
        metadata: CaptureMetadata
    ): LiveData<Result<CompleteResult>> {
        val rotations: Flow<TextRotation> = flow {
            RotationFlowLambda(bitmap, metadata).apply { flowCollector = this@flow }.invokeSuspend()
        }
        return OcrResultFlow(rotations, this, CompleteResult(sourceLanguage, targetLanguage))
            .flatMapConcat { OcrTranslateFlow(this, sourceLanguage, targetLanguage, metadata)(it) }
            .catch { TranslateErrorHandler2()(this, it) }
            .asLiveData(Dispatchers.IO)
    }
}
