/*
 * Holds a list of LanguageItem rows and a pixel offset that says how far the wheel has turned, and
 * drawing, touch handling and the OverScroller all work on that one offset. A drag moves the
 * offset directly. A release either flings it through the scroller or snaps it. computeScroll
 * feeds scroller positions back until a snap lands exactly on a row, and only then is
 * selectedItemPosition set, which is the one place the listener is called. While the wheel moves,
 * centered tracks the nearest row for colouring and vibration.
 */
package com.cylerex.translate.base.view.wheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Vibrator
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.OverScroller
import androidx.core.content.ContextCompat
import app.camera.translator.ocr.util.LanguageItem
import com.photo.translation.R
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * A vertical wheel of items. Dragging and flinging turn it; it always comes to rest with one item
 * in its middle row, which is the selected item, and then tells its listener.
 */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Called with the wheel, the chosen item and its index each time a selection is set. That
     * includes setData and a wheel settling again on the same row.
     */
    interface OnItemSelectedListener<T> {
        fun onItemSelected(wheelView: WheelView, data: T, position: Int)
    }

    private var items: List<LanguageItem> = emptyList()
    val data: List<LanguageItem>
        get() = items

    private var listener: OnItemSelectedListener<LanguageItem>? = null
    private var vibrate = false
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    /**
     * Row height is 40 dp converted to pixels, so 80 px at a density of 2. At rest the offset is
     * always a multiple of it.
     */
    private val itemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, resources.displayMetrics)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics)
    }
    private val scroller = OverScroller(context)
    private var velocityTracker: VelocityTracker? = null
    private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    private var lastY = 0f

    /** How far the wheel has turned, in pixels; item i is in the middle at i * itemHeight. */
    private var offset = 0f
    /**
     * Index of the row nearest the middle while the wheel moves. It can differ from
     * selectedItemPosition until the wheel settles.
     */
    private var centered = 0

    var selectedItemPosition = 0
        set(value) {
            // Clamps into the list, so with three items 7 becomes 2 and -1 becomes 0. An empty
            // list gives 0 and no callback.
            field = value.coerceIn(0, (items.size - 1).coerceAtLeast(0))
            // A running fling or snap is stopped, so the jump to the new row happens at once,
            // without animation.
            scroller.forceFinished(true)
            offset = field * itemHeight
            centered = field
            invalidate()
            if (items.isNotEmpty()) listener?.onItemSelected(this, items[field], field)
        }

    fun setData(data: List<LanguageItem>) {
        items = data
        // A new list always restarts at the first row and reports it to the listener when the list
        // is not empty.
        selectedItemPosition = 0
    }

    fun getItem(position: Int): LanguageItem = items[position]

    fun setSelectedItem(item: LanguageItem) {
        // indexOf matches by equals and takes the first match. An item not in the list leaves the
        // selection as it is.
        val position = items.indexOf(item)
        if (position >= 0) selectedItemPosition = position
    }

    fun setOnItemSelectedListener(listener: OnItemSelectedListener<LanguageItem>) {
        this.listener = listener
    }

    /** With it on, each item passing the middle row vibrates. */
    fun setVibratorEnable(enable: Boolean) {
        vibrate = enable
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width follows the parent. Height asks for VISIBLE_ITEMS rows, e.g. 200 dp, but
        // resolveSize keeps it within what the parent allows.
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize((itemHeight * VISIBLE_ITEMS).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val middle = height / 2f
        val selectedColor = ContextCompat.getColor(context, R.color.main_selected_color)
        // Setting color also replaces the alpha. So the divider lines use the resource colour as
        // it is, and each row sets its alpha only after its colour.
        paint.color = selectedColor
        canvas.drawLine(0f, middle - itemHeight / 2, width.toFloat(), middle - itemHeight / 2, paint)
        canvas.drawLine(0f, middle + itemHeight / 2, width.toFloat(), middle + itemHeight / 2, paint)
        // Each row sits at its index's offset minus the current offset, measured from the middle.
        // With middle 200, rows of 80 and offset 80, row 1 is at 200 and row 0 at 120.
        items.forEachIndexed { index, item ->
            val y = middle + index * itemHeight - offset
            // Rows lying more than one row beyond either edge are not drawn.
            if (y < -itemHeight || y > height + itemHeight) return@forEachIndexed
            paint.color = if (index == centered) selectedColor else Color.GRAY
            // Fades with distance from the middle. With height 400 and rows of 80, a row 160 px
            // away gets 255 * (1 - 160/280) = 109, and no row goes below 40.
            paint.alpha = (255 * (1 - abs(y - middle) / (height / 2f + itemHeight))).toInt().coerceIn(40, 255)
            // Subtracting half of ascent plus descent puts the text's vertical centre on y.
            canvas.drawText(item.toString(), width / 2f, y - (paint.ascent() + paint.descent()) / 2, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no items the touch is not consumed, so it goes on to the views beneath.
        if (items.isEmpty()) return false
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        tracker.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                scroller.forceFinished(true)
                lastY = event.y
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Moving the finger up by 10 px adds 10 to the offset, bringing later rows towards
                // the middle.
                scrollTo(offset + lastY - event.y)
                lastY = event.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                tracker.computeCurrentVelocity(1000)
                val velocity = tracker.yVelocity.toInt()
                if (abs(velocity) > minFlingVelocity) {
                    // yVelocity is in pixels per second and negative for an upward swipe, so it is
                    // negated to turn the wheel the same way as a drag. The fling is bounded to
                    // 0..maxOffset.
                    scroller.fling(0, offset.toInt(), 0, -velocity, 0, 0, 0, maxOffset().toInt())
                    postInvalidateOnAnimation()
                } else {
                    snap()
                }
                // The tracker is recycled and cleared, so the next touch obtains a fresh one.
                tracker.recycle()
                velocityTracker = null
            }
        }
        return true
    }

    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.currY.toFloat())
            // A fling stops at any offset, so snap aligns it. A snap scroll that ends here calls
            // snap again, which then finds a distance of 0 and selects the row.
            if (scroller.isFinished) snap() else postInvalidateOnAnimation()
        }
    }

    /**
     * Offset of the last row, which is 0 for zero or one item.
     */
    private fun maxOffset() = (items.size - 1).coerceAtLeast(0) * itemHeight

    private fun scrollTo(newOffset: Float) {
        offset = newOffset.coerceIn(0f, maxOffset())
        // Nearest row: an offset of 130 with rows of 80 gives 1.625, which rounds to 2.
        val position = (offset / itemHeight).roundToInt()
        if (position != centered) {
            centered = position
            if (vibrate) vibrate(position)
        }
        invalidate()
    }

    /** Moves the nearest item into the middle row, then selects it. */
    private fun snap() {
        val position = (offset / itemHeight).roundToInt()
        // Continuing that example, the distance is 160 - 130 = 30, so a 30 px scroll starts. At
        // offset 160 the distance is 0 and row 2 is selected.
        val distance = (position * itemHeight - offset).roundToInt()
        if (distance != 0) {
            scroller.startScroll(0, offset.roundToInt(), 0, distance)
            postInvalidateOnAnimation()
        } else {
            selectedItemPosition = position
        }
    }

    /**
     * Each row change launches its own one-element flow on the main dispatcher, which vibrates for
     * 20 ms. Without a vibrator nothing happens.
     */
    private fun vibrate(position: Int) {
        @Suppress("DEPRECATION")
        flowOf(position).onEach { vibrator?.vibrate(20L) }
            .catch(errorLoggingCollector)
            .launchIn(CoroutineScope(Dispatchers.Main.immediate))
    }

    companion object {
        /**
         * Number of rows whose height the wheel requests when measured.
         */
        private const val VISIBLE_ITEMS = 5
    }
}
