/*
 * Custom round capture button that draws itself through one of two states. onDraw and onMeasure
 * hand off to the current CaptureState, which is cameraState at start or resultState once set.
 * ShrinkAnimation writes the shared alpha and scale fields that both states read and asks for a
 * redraw on each frame. setState requests a layout because the two states measure from different
 * dimension resources.
 */
package com.cylerex.translate.base.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.Transformation
import androidx.core.content.ContextCompat
import app.translate.core.base.widget.CaptureState
import com.photo.translation.R

class CaptureButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {
    private var paint: Paint = Paint()
    val cameraState: CameraState = CameraState()
    val resultState: ResultState = ResultState()
    internal val loadingAnimation: ShrinkAnimation = ShrinkAnimation()

    private var alpha = 255 // 255 -> 128
    private var scale = 1f // 1f -> 0.75f
    private var state: CaptureState? = cameraState
    init {
        paint.isAntiAlias = true
        // The existing background becomes the ripple's content, with no mask, so the ripple draws
        // over what was there.
        val drawable = RippleDrawable(
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.ripple_color_invite)),
                    background, null)
        background = drawable
    }

    private val restartBitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_restart)

    /**
     * A null state leaves onDraw and onMeasure doing nothing.
     */
    fun setState(state: CaptureState?) {
        this.state = state
        requestLayout()
    }

    override fun onDraw(canvas: Canvas) {
        state?.let {
            it.drawButton(canvas)
        }
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        state?.let {
            it.measureButton(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * Over 50 ms, linear: at t = 0.5, alpha is 255 - 63 = 192 and scale is 0.875; at t = 1, alpha
     * is 255 - 127 = 128 and scale is 0.75.
     */
    internal inner class ShrinkAnimation : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            super.applyTransformation(interpolatedTime, t)
            alpha = 255 - (interpolatedTime * 0.5 * 255).toInt()
            scale = 1f - 1f * interpolatedTime * 0.25f
            postInvalidate()
        }

        override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
            super.initialize(width, height, parentWidth, parentHeight)
            duration = 50
            // Keeps the final shrunken values after the animation ends.
            fillAfter = true
            interpolator = LinearInterpolator()
        }
    }

    inner class CameraState : CaptureState {
        /**
         * Three concentric filled circles, white, then the selected colour, then white, each 8 *
         * scale smaller in radius; for a height of 200 at scale 1 the radii are 100, 92 and 84,
         * and at scale 0.75 they are 75, 69 and 63. The x centre also uses measuredHeight.
         */
        override fun drawButton(canvas: Canvas) {
            paint.color = Color.WHITE
            paint.alpha = alpha
            canvas.drawCircle(
                measuredHeight / 2f,
                measuredHeight / 2f,
                measuredHeight / 2f * scale,
                paint
            )
            paint.color = ContextCompat.getColor(context, R.color.main_selected_color)
            paint.alpha = alpha
            canvas.drawCircle(
                measuredHeight / 2f,
                measuredHeight / 2f,
                measuredHeight / 2f * scale - 8 * scale,
                paint
            )
            paint.color = Color.WHITE
            paint.alpha = alpha
            canvas.drawCircle(
                measuredHeight / 2f,
                measuredHeight / 2f,
                measuredHeight / 2f * scale - 8 * scale - 8 * scale,
                paint
            )
        }

        /**
         * Ignores the parent's specs and always uses the capture_button size resources.
         */
        override fun measureButton(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(R.dimen.capture_button_size_width),
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(R.dimen.capture_button_size_height),
                    MeasureSpec.EXACTLY
                )
            )
        }

    }

    inner class ResultState : CaptureState {
        override fun drawButton(canvas: Canvas) {
            // Only alpha applies here: the bitmap is drawn at its own size from the top-left, and
            // scale is not used.
            paint.alpha = alpha
            canvas.drawBitmap(restartBitmap, 0f, 0f, paint)
        }

        /**
         * Uses the camera_button size resources, which differ from CameraState, hence the
         * requestLayout in setState.
         */
        override fun measureButton(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(R.dimen.camera_button_size_width),
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(R.dimen.camera_button_size_height),
                    MeasureSpec.EXACTLY
                )
            )
        }

    }
}
