// Stand-in for the DiscreteScrollView library (com.yarolegovich.discretescrollview), which the
// registry doesn't serve: a RecyclerView that lays its items in a horizontal row, snaps the nearest
// item to the centre and applies the item transformer as the row scrolls.
package com.yarolegovich.discretescrollview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

class DiscreteScrollView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    private var transformer: ScaleTransformer? = null
    private var pendingCenter = NO_POSITION

    init {
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        LinearSnapHelper().attachToRecyclerView(this)
    }

    fun setItemTransformer(transformer: ScaleTransformer) {
        this.transformer = transformer
        applyTransformer()
    }

    /** Brings the item to the centre once it is laid out. */
    override fun scrollToPosition(position: Int) {
        super.scrollToPosition(position)
        pendingCenter = position
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (pendingCenter != NO_POSITION) layoutManager?.findViewByPosition(pendingCenter)?.let {
            pendingCenter = NO_POSITION
            scrollBy(it.left + it.width / 2 - width / 2, 0)
        }
        applyTransformer()
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        applyTransformer()
    }

    /** Each item gets its distance from the centre in item widths: 0 in the centre, -1/1 beside it. */
    private fun applyTransformer() {
        val transformer = transformer ?: return
        for (i in 0 until childCount) {
            val item = getChildAt(i)
            if (item.width > 0) transformer.transformItem(item, (item.left + item.width / 2f - width / 2f) / item.width)
        }
    }

    /** While disabled, touches don't reach the row or its items. */
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean = !isEnabled || super.onInterceptTouchEvent(e)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean = isEnabled && super.onTouchEvent(e)
}
