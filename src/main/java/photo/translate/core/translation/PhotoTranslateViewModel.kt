package photo.translate.core.translation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.ocr.PhotoAnalyzer
import photo.translate.core.common.state.TranslateState
import photo.translate.core.render.BlockRenderer
import photo.translate.core.render.RenderBridge

/**
 * Language live data all start as "en"; the renderer choice is fixed once per ViewModel.
 */
class PhotoTranslateViewModel(application: Application) : AndroidViewModel(application) {
    val sourceLanguageLive = MutableLiveData<String>("en")
    val sourceLanguageSelection = MutableLiveData<String>("en")
    val targetLanguageLive = MutableLiveData<String>("en")
    val targetLanguageSelection = MutableLiveData<String>("en")

    /**
     * Must be assigned before any flow uses it to draw or create a render source.
     */
    lateinit var mTranslator: OcrEngine

    val renderSourceFactory: RenderBridge

    init {
        // The controller flag decides which analyzer the renderer is built on.
        val inputSourceFactory = if (PhotoTranslateController.mAnalyzerCompat) {
            CompatAnalyzer(getApplication())
        } else {
            PhotoAnalyzer(getApplication())
        }
        renderSourceFactory = BlockRenderer(getApplication(), inputSourceFactory)
    }
    
    /**
     * For STATE_TAG this returns the source live data; for every other state it returns the target
     * live data.
     */
    fun getSourceLanguageFor(state: TranslateState): MutableLiveData<String> {
        return if (state.kind == TranslateState.STATE_TAG) sourceLanguageLive else targetLanguageLive
    }

    /**
     * Uses the same state split as getSourceLanguageFor, but over the selection live data.
     */
    fun getTargetLanguageFor(state: TranslateState): MutableLiveData<String> {
        return if (state.kind == TranslateState.STATE_TAG) sourceLanguageSelection else targetLanguageSelection
    }
}
