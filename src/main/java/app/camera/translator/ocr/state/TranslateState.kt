/*
 * Declares what a translation step must offer: start translating a bitmap between two language
 * tags, toggle result observation, report and apply source and target languages, reset, and report
 * a type number.
 */
package app.camera.translator.ocr.state

import android.graphics.Bitmap
import androidx.core.os.LocaleListCompat
import app.camera.translator.ocr.util.LanguageItem

interface TranslateState {
    fun observeTranslateData(observe: Boolean)
    fun startTranslate(bitmap: Bitmap, sourceLanguage: String, targetLanguage: String)
    fun getSourceLanguages(): LocaleListCompat
    fun getTargetLanguages(): LocaleListCompat
    fun reset()
    fun applyLanguages(sourceLocale: LanguageItem, targetLocale: LanguageItem)
    fun getType(): Int

    companion object {
        const val DEFAULT_FLAG = 0
    }
}
