/*
 * Pairs a language tag with its label; toString returns only the label.
 */
package app.camera.translator.ocr.util

data class LanguageItem(
    val languageTag: String,
    val displayString: String
) {
    override fun toString(): String {
        return displayString
    }
}
