/*
 * Renders an edit-screen translation result on ContrastEditFragment's views and logs a success or
 * failure event for it. It first hides the progress bar and clears the image. Then, while the
 * fragment still has a context, it warns if the network is down and branches on the Result. A
 * non-null response has its texts written into resultText. A null response or a failure shows the
 * network toast and logs a failure event.
 */
package app.translate.core.ui.contrast

import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import com.cylerex.translate.network.TransResponse
import app.camera.translator.ocr.util.BitmapRotator

class TranslateResultObserver(private val owner: ContrastEditFragment) : Observer<Result<TransResponse?>> {
    override fun onChanged(result: Result<TransResponse?>) {
        owner.binding.progressBar.visibility = View.GONE
        owner.binding.contrastEdit.setImageResource(0)
        // A detached fragment has no context, so after hiding the views nothing else runs.
        owner.context?.let {
            if (!BitmapRotator.isNetworkConnected(it)) {
                Toast.makeText(it, R.string.network_connection_disabled, Toast.LENGTH_SHORT).show()
            }

            result.onSuccess { response ->
                // Show response's texts on screen, and send event statistics
                response?.let {
                    val sb = StringBuilder()

                    // convert texts from api response
                    it.result?.texts?.let { texts ->
                        for ((index, text) in texts.withIndex()) {
                            sb.append(text)
                            if (index < texts.size - 1) {
                                sb.append("\n")
                            }
                        }
                    }
                    owner.binding.resultText.text = sb

                    // Statistic translate success event
                    val language = owner.sourceLanguage.value + "-" + owner.targetLanguage.value
                    BitmapRotator.logEventWithParams("PT_edit_translate_success", hashMapOf("language" to language))
                } ?: run {
                    Toast.makeText(it, R.string.network_connection_disabled, Toast.LENGTH_SHORT).show()
                    val language = owner.sourceLanguage.value + "-" + owner.targetLanguage.value
                    BitmapRotator.logEventWithParams("PT_edit_translate_failure", hashMapOf("language" to language))
                }
            }.onFailure { _ ->
                Toast.makeText(it, R.string.network_connection_disabled, Toast.LENGTH_SHORT).show()
                val language = owner.sourceLanguage.value + "-" + owner.targetLanguage.value
                BitmapRotator.logEventWithParams("PT_edit_translate_failure", hashMapOf("language" to language))
            }
        }
    }

}
