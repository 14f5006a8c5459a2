/*
 * Hosts ContrastSentenceFragment full-screen under a transparent status bar. It first fills the
 * activity-scoped ContrastViewModel with a result handed over as a binder in the launching intent.
 * The view model is written before the fragment transaction, so the result is in place when the
 * fragment is created.
 */
package com.cylerex.translate.ocr.result

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import app.translate.core.ui.contrast.ContrastSentenceFragment
import app.translate.core.ui.contrast.ContrastViewModel
import app.translate.ocr.contrast.ui.ContrastViewModelFactory

class ContrastActivity : AppCompatActivity(0) {

    val viewModel by viewModels<ContrastViewModel> { ContrastViewModelFactory() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dark status bar icons only when night mode is explicitly off
        val isLight = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                Configuration.UI_MODE_NIGHT_NO
        // fitsSystemWindows keeps content below the status bar even though the bar itself is
        // transparent.
        ImmersionBar.with(this).apply {
            fitsSystemWindows(true)
            statusBarDarkFont(isLight)
            statusBarColorInt(Color.TRANSPARENT)
        }.init()
        // The result travels as an IBinder extra under "complete_result" and is used only when
        // that binder is a CompleteTransfer object; a missing or foreign binder leaves the view
        // model untouched.
        val complete = intent.extras?.getBinder("complete_result")
        if (complete is CompleteTransfer) {
            // A null completeResult is skipped, so any value already in the view model is kept.
            complete.completeResult?.let { viewModel.completeResult.value = it }
        }
        // commitNow runs the replace synchronously, so the fragment is attached to the content
        // root before onCreate returns.
        supportFragmentManager.beginTransaction()
            .replace(
                android.R.id.content,
                supportFragmentManager.fragmentFactory.instantiate(
                    classLoader,
                    ContrastSentenceFragment::class.java.name
                )
            )
            .commitNow()
    }
}
