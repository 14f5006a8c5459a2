/*
 * Hides the clicked view when visible, leaving invisible or gone views unchanged.
 */
package app.common.ui.test

import android.view.View

object HideOnClickListener : View.OnClickListener {

    override fun onClick(view: View) {
        if (view.visibility == View.VISIBLE) {
            view.visibility = View.INVISIBLE
        }
    }
}
