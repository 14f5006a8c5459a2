package app.translate.core.base.widget

import android.graphics.Canvas

/**
 * How the capture button looks and measures in one of its states.
 */
interface CaptureState {
    fun drawButton(canvas: Canvas)

    /**
     * Takes the same two measure specs a View's onMeasure receives.
     */
    fun measureButton(widthMeasureSpec: Int, heightMeasureSpec: Int)
}
