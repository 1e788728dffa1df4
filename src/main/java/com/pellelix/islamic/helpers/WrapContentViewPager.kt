/*
 * onMeasure measures each attached page with no height limit, then hands the largest height to
 * ViewPager as an exact spec.
 */
package com.pellelix.islamic.helpers

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager as tall as its tallest page, so it can wrap its content.
 */
class WrapContentViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            if (child.measuredHeight > height) height = child.measuredHeight
        }
        // Pages of 120 and 300 px give exactly 300; with no pages, or only zero-height ones, the
        // parent's spec is kept.
        super.onMeasure(
            widthMeasureSpec,
            if (height != 0) MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) else heightMeasureSpec
        )
    }
}
