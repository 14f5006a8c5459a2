package app.camera.translator.ocr.state

import android.graphics.Bitmap
import androidx.core.os.LocaleListCompat
import app.camera.translator.ocr.util.LanguageItem

interface TranslateState {
    fun setLoading(isLoading: Boolean)
    fun onImageSaved(bitmap: Bitmap, ocrResult: String, currentParsedText: String)
    fun getCurrentLocales(): LocaleListCompat
    fun getDefaultLocales(): LocaleListCompat
    fun onCancel()
    fun onLanguageSelected(sourceLanguage: LanguageItem, targetLanguage: LanguageItem)
    fun getSelectedIndex(): Int

    companion object {
        /**
         * A const val is inlined into callers at compile time, so changing it requires recompiling
         * the code that uses it.
         */
        const val DEFAULT_FLAG = 0
    }
}
