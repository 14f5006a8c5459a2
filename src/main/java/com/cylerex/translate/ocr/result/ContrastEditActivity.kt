/*
 * Shows ContrastEditFragment full-screen under a white status bar and passes all intent extras to
 * it as fragment arguments. The status bar icon style follows night mode through the window's
 * system UI visibility flags. The fragment is committed only after these window settings are
 * applied.
 */
package com.cylerex.translate.ocr.result

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.translate.core.ui.contrast.ContrastEditFragment

class ContrastEditActivity : AppCompatActivity(0) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val statusBarColor = R.color.white
        // The color resource is resolved through ContextCompat against this activity's current
        // configuration.
        window.statusBarColor = ContextCompat.getColor(this, statusBarColor)
        // Light status bar only when night mode is explicitly off
        val isLight = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                Configuration.UI_MODE_NIGHT_NO
        val decorView = window.decorView
        var vis = decorView.systemUiVisibility
        // The light-status-bar flag exists only from API 23 (M); on older versions the visibility
        // is written back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Sets the flag in light mode and clears it otherwise, leaving every other visibility
            // bit as it was.
            vis = if (isLight) vis or SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else (vis and SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv())
        }
        decorView.systemUiVisibility = vis
        supportFragmentManager.beginTransaction()
            .replace(
                android.R.id.content,
                supportFragmentManager.fragmentFactory.instantiate(
                    classLoader,
                    ContrastEditFragment::class.java.name
                ).apply { arguments = intent.extras }
            )
            .commitNow()
    }
}
