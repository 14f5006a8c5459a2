package app.translate.ocr.contrast.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Makes the contrast screens' view models, which take no arguments.
 */
class ContrastViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Every model class made here needs an accessible no-argument constructor, or newInstance
        // throws.
        return modelClass.getDeclaredConstructor().newInstance()
    }
}
