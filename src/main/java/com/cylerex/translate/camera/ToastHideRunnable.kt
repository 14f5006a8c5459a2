/*
 * Hides the fragment's failure toast when posted after a failed image load.
 */
package com.cylerex.translate.camera

import android.view.View

internal class ToastHideRunnable(val listener: PreviewImageListener) : Runnable {
    override fun run() {
        listener.fragment.binding.failToast.visibility = View.GONE
    }
}
