package app.translate.core.base.widget.overlay

/**
 * What the screen-capture prompt's buttons do.
 */
abstract class OverlayListener {
    /**
     * Both callbacks get the prompt itself, so one listener can serve several prompts.
     */
    abstract fun onCaptureRequested(overlayView: OverlayView)

    abstract fun onDismiss(overlayView: OverlayView)
}
