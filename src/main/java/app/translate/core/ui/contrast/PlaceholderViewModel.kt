/*
 * Exposes a one-shot translation as LiveData. Each translate call builds a new translateFlow,
 * which is collected on the IO dispatcher while the returned LiveData has an active observer.
 */
package app.translate.core.ui.contrast

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import com.cylerex.translate.network.TransResponse
import kotlinx.coroutines.Dispatchers

class PlaceholderViewModel : ViewModel() {

    /**
     * The one result of translateFlow, as LiveData.
     */
    fun translate(context: Context, from: String, to: String, texts: List<String>): LiveData<Result<TransResponse?>> {
        return translateFlow(context, from, to, texts).asLiveData(Dispatchers.IO)
    }
}
