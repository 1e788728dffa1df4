// Stand-in for the IndefinitePagerIndicator library (com.rbrooks.indefinitepagerindicator), which the
// registry doesn't serve: one dot per page of the attached ViewPager, the current one larger and
// coloured, following page changes; the dots run from the right under a right-to-left layout.
package com.rbrooks.indefinitepagerindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.min

class IndefinitePagerIndicator(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val dp = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var pager: ViewPager? = null
    private var selected = 0

    fun attachToViewPager(viewPager: ViewPager?) {
        pager = viewPager
        selected = viewPager?.currentItem ?: 0
        viewPager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selected = position
                invalidate()
            }
        })
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, resolveSize((16 * dp).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val count = pager?.adapter?.count ?: return
        // Dots come closer together when all of them would not fit.
        val step = min(12 * dp, (width - paddingLeft - paddingRight) / count.toFloat())
        val first = (width - step * (count - 1)) / 2
        for (i in 0 until count) {
            val x = first + step * i
            paint.color = if (i == selected) 0xFF00796B.toInt() else 0xFFBDBDBD.toInt()
            canvas.drawCircle(if (layoutDirection == LAYOUT_DIRECTION_RTL) width - x else x, height / 2f,
                    step / if (i == selected) 3 else 4, paint)
        }
    }
}
