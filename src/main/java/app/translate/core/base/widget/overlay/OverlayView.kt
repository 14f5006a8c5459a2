package app.translate.core.base.widget.overlay

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import com.photo.translation.R

/**
 * The prompt shown over an activity before the screen-capture consent: its start button asks for
 * the capture, its dismiss button declines. The owner adds overlayRoot to container and starts
 * the animations; animationListener takes the prompt away when the exit animation ends.
 */
class OverlayView(activity: Activity, listener: OverlayListener) {
    val container: ViewGroup = activity.findViewById(android.R.id.content)
    /**
     * With attachToRoot false, container only supplies layout params; the owner adds overlayRoot
     * itself.
     */
    val overlayRoot: ViewGroup = LayoutInflater.from(activity).inflate(R.layout.layout_record_overlay, container, false) as ViewGroup
    val contentView: View = overlayRoot.findViewById(R.id.overlay_content)
    var isShowing = false
    val enterAnimation: Animation = AlphaAnimation(0f, 1f).apply { duration = 200 }
    val exitAnimation: Animation = AlphaAnimation(1f, 0f).apply { duration = 200 }
    val animationListener = object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationRepeat(animation: Animation) {}

        // Attach this listener to the exit animation only, since whichever animation ends runs the
        // removal.
        override fun onAnimationEnd(animation: Animation) {
            container.removeView(overlayRoot)
            // isShowing turns false only once the prompt is off screen, not when the exit starts.
            isShowing = false
        }
    }

    init {
        // Each callback passes this prompt, so the listener can act on the right one.
        overlayRoot.findViewById<View>(R.id.overlay_start).setOnClickListener { listener.onCaptureRequested(this) }
        overlayRoot.findViewById<View>(R.id.overlay_dismiss).setOnClickListener { listener.onDismiss(this) }
    }
}
