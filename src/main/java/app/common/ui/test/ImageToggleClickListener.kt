package app.common.ui.test

import android.view.View
import com.cylerex.translate.test.TestActivity

/**
 * Flips rightIcon of the given activity between shown and hidden; the clicked view itself is
 * never touched.
 */
class ImageToggleClickListener(val activity: TestActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        if (activity.binding.rightIcon.visibility == View.VISIBLE) {
            activity.binding.rightIcon.visibility = View.INVISIBLE
        } else {
            activity.binding.rightIcon.visibility = View.VISIBLE
        }
    }
}
