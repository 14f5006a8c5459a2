/*
 * On click, moves the source and target language wheels back to the items whose language tags
 * match the held source and target items.
 */
package com.cylerex.translate.camera

import android.view.View
import com.cylerex.translate.base.view.wheel.WheelView
import kotlin.jvm.internal.Ref
import app.camera.translator.ocr.util.LanguageItem

internal class WheelSelectionClickListener(
    val sourceLanguageWheel: WheelView,
    val sourceItem: Ref.ObjectRef<LanguageItem>,
    val targetLanguageWheel: WheelView,
    val targetItem: Ref.ObjectRef<LanguageItem>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Finds the first entry with the same tag and takes its index. If none matches, the wheel
        // goes to position 0.
        val sourceIndex = sourceLanguageWheel.data.find {
            it.languageTag == sourceItem.element.languageTag
        }?.let {
            sourceLanguageWheel.data.indexOf(it)
        }
        val targetIndex = targetLanguageWheel.data.find {
            it.languageTag == targetItem.element.languageTag
        }?.let {
            targetLanguageWheel.data.indexOf(it)
        }
        sourceLanguageWheel.selectedItemPosition = sourceIndex ?: 0
        targetLanguageWheel.selectedItemPosition = targetIndex ?: 0
    }

}
