package com.cylerex.translate.base.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import com.photo.translation.R

class MaxHeightScrollView : ScrollView {
    // The same 200 px default as a missing attribute, for a view built in code.
    private var maxHeight = 200
    private fun setMaxHeight(maxHeight: Int) {
        this.maxHeight = maxHeight
    }

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        readStyledAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        readStyledAttributes(context, attrs)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is always replaced with AT_MOST maxHeight, so taller content
        // scrolls. A view built with the single-argument constructor keeps the 200 px default.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST))
    }

    fun readStyledAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs == null) {
            return
        }

        val ta = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView_1)

        try {
            // The default of 200 is in pixels, not dp, and applies when the attribute is absent.
            setMaxHeight(ta.getDimensionPixelSize(
                    R.styleable.MaxHeightScrollView_1_max_height_scroll_view, 200))
        } finally {
            // Recycled in finally, so a failed read still releases the TypedArray.
            ta.recycle()
        }
    }
}
