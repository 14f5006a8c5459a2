package app.common.ui.test

import android.view.View
import com.cylerex.translate.test.TestActivity

/**
 * Flips imageView4 of the given activity between shown and hidden; the clicked view itself is
 * never touched.
 */
class ImageToggleClickListener(val activity: TestActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        if (activity.binding.imageView4.visibility == View.VISIBLE) {
            activity.binding.imageView4.visibility = View.INVISIBLE
        } else {
            activity.binding.imageView4.visibility = View.VISIBLE
        }
    }
}
