/*
 * Shows a floating overlay and, when capture is requested, asks the user for screen-capture
 * consent, then hands the result to PhotoTranslateController.captureManager. Every path ends in
 * finish(), which fades out. Each call on the capture manager is skipped when it is null.
 */
package com.cylerex.translate.activity

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.translate.core.base.widget.overlay.OverlayListener
import app.translate.core.base.widget.overlay.OverlayView
import com.cylerex.PhotoTranslateController

public class ScreenRecordActivity : AppCompatActivity() {
  companion object

  protected override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    var overlayListener: OverlayListener = object : OverlayListener() {
      public override fun onCaptureRequested(overlayView: OverlayView) {
        // The overlay is removed before the consent dialog opens, so it does not cover that
        // dialog.
        overlayView.container.removeView(overlayView.overlayRoot)
        overlayView.isShowing = false
        val mediaProjectionManager = getSystemService(
          Context.MEDIA_PROJECTION_SERVICE
        ) as MediaProjectionManager
        // Uses request code 100, but onActivityResult does not check the request code.
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 100)
      }

      public override fun onDismiss(overlayView: OverlayView) {
        overlayView.exitAnimation.setAnimationListener(overlayView.animationListener)
        overlayView.contentView.startAnimation(overlayView.exitAnimation)
        // Orientation 0 is set on dismissal, as when consent returns no data; a successful result
        // sets 2.
        PhotoTranslateController.captureManager?.setOrientation(0)
        finish()
      }
    }
    val overlayView: OverlayView = OverlayView(this@ScreenRecordActivity, overlayListener)
    // Adds the overlay only if it is not already attached and showing, so the same root is never
    // added twice.
    if (overlayView.overlayRoot.getParent() != null && overlayView.isShowing) {
      return
    }
    overlayView.isShowing = true
    overlayView.container.addView(overlayView.overlayRoot)
    overlayView.contentView.startAnimation(overlayView.enterAnimation)
  }

  public override fun finish() {
    super.finish()
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
  }

  public override fun onBackPressed() {
    super.onBackPressed()
  }

  protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // With no data returned, there is no projection to pass on; orientation is reset and the
    // activity closes.
    if (data == null) {
      PhotoTranslateController.captureManager?.setOrientation(0)
      finish()
      return
    }
    // The result code and data go to the capture manager before its orientation is set to 2.
    PhotoTranslateController.captureManager?.onProjectionResult(this, resultCode, data)
    PhotoTranslateController.captureManager?.setOrientation(2)
    finish()
  }
}
