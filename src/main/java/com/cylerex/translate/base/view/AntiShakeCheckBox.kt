/*
 * Checkbox whose performClick returns true without toggling or running listeners when isFastClick
 * reports this view.
 */
package com.cylerex.translate.base.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox
import app.camera.translator.ocr.util.BitmapRotator.isFastClick

class AntiShakeCheckBox @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppCompatCheckBox(context, attrs, defStyleAttr) {

    override fun performClick(): Boolean {
        if (isFastClick(this)) {
            return true
        }
        return super.performClick()
    }
}
