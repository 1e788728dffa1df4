// Stand-in for the RtlViewPager library (com.duolingo.open.rtlviewpager), which the registry doesn't
// serve: a ViewPager that, under a right-to-left layout direction, shows the adapter's position 0 at
// the right. Callers keep the adapter's positions: currentItem, the page listeners and the adapter
// are mapped both ways.
package com.duolingo.open.rtlviewpager

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

open class RtlViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    private var rtl = false
    private var userAdapter: PagerAdapter? = null

    /** Turns a caller's position into the pager's and back (the mapping is its own inverse). */
    private fun map(position: Int) = if (rtl) (userAdapter?.count ?: 0) - 1 - position else position

    /** The direction is known once the view is attached; the pages are then set out again. */
    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        if (rtl == (layoutDirection == View.LAYOUT_DIRECTION_RTL)) return
        val item = currentItem
        rtl = !rtl
        super.setAdapter(super.getAdapter())
        if (userAdapter != null) currentItem = item
    }

    override fun setAdapter(adapter: PagerAdapter?) {
        userAdapter = adapter
        super.setAdapter(adapter?.let { Reversing(it) })
        if (rtl && adapter != null) currentItem = 0
    }

    override fun getAdapter() = userAdapter

    override fun getCurrentItem() = map(super.getCurrentItem())

    override fun setCurrentItem(item: Int) = super.setCurrentItem(map(item))

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) = super.setCurrentItem(map(item), smoothScroll)

    override fun addOnPageChangeListener(listener: OnPageChangeListener) {
        super.addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {
                // Between the pager's pages p and p + 1 lie the caller's pages map(p) - 1 and map(p).
                if (!rtl || offset == 0f) listener.onPageScrolled(map(position), offset, offsetPixels)
                else listener.onPageScrolled(map(position) - 1, 1 - offset, width - offsetPixels)
            }

            override fun onPageSelected(position: Int) = listener.onPageSelected(map(position))

            override fun onPageScrollStateChanged(state: Int) = listener.onPageScrollStateChanged(state)
        })
    }

    private inner class Reversing(private val adapter: PagerAdapter) : PagerAdapter() {
        /** Its own adapter's positions: an adapter being replaced still has its own count. */
        private fun map(position: Int) = if (rtl) adapter.count - 1 - position else position

        override fun getCount() = adapter.count
        override fun isViewFromObject(view: View, obj: Any) = adapter.isViewFromObject(view, obj)
        override fun startUpdate(container: ViewGroup) = adapter.startUpdate(container)
        override fun instantiateItem(container: ViewGroup, position: Int) = adapter.instantiateItem(container, map(position))
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = adapter.destroyItem(container, map(position), obj)
        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) = adapter.setPrimaryItem(container, map(position), obj)
        override fun finishUpdate(container: ViewGroup) = adapter.finishUpdate(container)
        override fun getItemPosition(obj: Any) = adapter.getItemPosition(obj).let { if (it >= 0) map(it) else it }
        override fun saveState(): Parcelable? = adapter.saveState()
        override fun restoreState(state: Parcelable?, loader: ClassLoader?) = adapter.restoreState(state, loader)
    }
}
