/*
 * Supplies the fragment-scoped translation view model, built by the Android view model factory
 * from the activity's application.
 */
package com.cylerex.translate.camera

import androidx.lifecycle.ViewModelProvider
import photo.translate.core.translation.PhotoTranslateViewModel

internal class TranslateViewModelInitializer(val fragment: CameraFragment) :
    Function0<PhotoTranslateViewModel> {
    override fun invoke(): PhotoTranslateViewModel {
        // Repeated calls yield the same instance for the fragment's view model store.
        return ViewModelProvider(
            fragment,
            ViewModelProvider.AndroidViewModelFactory.getInstance(fragment.activity?.application!!)
        ).get(
            PhotoTranslateViewModel::class.java
        )
    }
}
