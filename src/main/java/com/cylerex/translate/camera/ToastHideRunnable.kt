package com.cylerex.translate.camera

import android.view.View

/**
 * Posted by PreviewImageListener to hide the failure toast after its delay.
 */
internal class ToastHideRunnable(val it: PreviewImageListener) : Runnable {
    override fun run() {
        it.fragment.binding.failToast.visibility = View.GONE
    }
}
