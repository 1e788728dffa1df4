package com.pellelix.islamic.helpers

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.GridView

/**
 * A GridView that, once isExpanded is set, measures to the full height of all its rows, so it can
 * sit inside a scrolling parent.
 */
class ExpandableHeightGridView(context: Context, attrs: AttributeSet?) : GridView(context, attrs) {

    var isExpanded = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (isExpanded) {
            // The largest size the spec can carry, so every row is measured.
            val expandSpec = MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, MeasureSpec.AT_MOST)
            super.onMeasure(widthMeasureSpec, expandSpec)
            layoutParams.height = measuredHeight
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
