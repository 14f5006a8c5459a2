/*
 * Holds the CompleteResult that fragments of the same activity observe and read.
 */
package app.translate.core.ui.contrast

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.cylerex.translate.ocr.datasource.CompleteResult

class ContrastViewModel : ViewModel() {
    val completeResult = MutableLiveData<CompleteResult>()
}
