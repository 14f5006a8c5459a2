/*
 * Handles a tap on a result row by copying its texts to the clipboard, logging the event and
 * showing a short toast.
 */
package app.translate.core.ui.contrast

import android.view.View
import android.widget.Toast
import com.cylerex.translate.ocr.R
import app.camera.translator.ocr.util.BitmapRotator.copyToClipboard
import app.camera.translator.ocr.util.BitmapRotator.logEventWithParams as trackEvent

internal class CopyClickListener(private val holder: ResultAdapter.ResultViewHolder) :
    View.OnClickListener {
    override fun onClick(v: View) {
        // The texts are read when the tap happens, so the copy matches what the bound row shows.
        copyToClipboard(
            v.context, "Contrast", "${holder.sourceText.text} ${holder.targetText.text}"
        )
        trackEvent("PT_contrast_copy")
        Toast.makeText(v.context, R.string.copy_toast, Toast.LENGTH_SHORT).show()
    }
}
