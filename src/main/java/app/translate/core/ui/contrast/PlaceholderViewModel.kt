package app.translate.core.ui.contrast

import androidx.lifecycle.ViewModel

/**
 * Holds no state.
 */
class PlaceholderViewModel : ViewModel() {

}
