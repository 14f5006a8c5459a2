/*
 * Swallows every touch on the view it is set on by reporting each event as handled.
 */
package com.cylerex.translate.camera

import android.view.MotionEvent
import android.view.View

internal class NoOpTouchListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true
    }

    companion object {
        val TOUCH_CONSUMER = NoOpTouchListener()
    }
}
