package com.pellelix.islamic.helpers

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * A scroll listener that implements pagination for a RecyclerView with a LinearLayoutManager
 * or a StaggeredGridLayoutManager.
 * It handles loading additional items when the user scrolls near the end of the list.
 *
 * @property layoutManager The layout manager used by the RecyclerView.
 */
abstract class PaginationScrollListener(var layoutManager: LinearLayoutManager) :
    RecyclerView.OnScrollListener() {
    /**
     * Called when the RecyclerView is scrolled.
     *
     * @param recyclerView The RecyclerView being scrolled.
     * @param dx The horizontal scroll change since the last time onScrolled was called.
     * @param dy The vertical scroll change since the last time onScrolled was called.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // childCount is the number of laid-out children, used as the visible item count.
        val visibleItemCount = recyclerView.childCount
        // The RecyclerView's current manager is read, not the layoutManager property. Only
        // staggered and linear managers, including subclasses, fit these casts.
        val totalItemCount =
            if (recyclerView.layoutManager is StaggeredGridLayoutManager) (recyclerView.layoutManager as StaggeredGridLayoutManager?)!!.itemCount else (recyclerView.layoutManager as LinearLayoutManager?)!!.itemCount
        val firstVisibleItemPositions =
            if (recyclerView.layoutManager is StaggeredGridLayoutManager) (recyclerView.layoutManager as StaggeredGridLayoutManager?)!!.findFirstVisibleItemPositions(
                null
            ) else null
        // For staggered layouts, the first span's first visible position is used.
        val firstVisibleItemPosition =
            if (recyclerView.layoutManager is StaggeredGridLayoutManager) firstVisibleItemPositions!![0] else (recyclerView.layoutManager as LinearLayoutManager?)!!.findFirstVisibleItemPosition()
        // loadMoreItems runs on every scroll event that meets the condition, so it should set
        // isLoading to true to avoid repeated requests.
        if (!this.isLoading && !this.isLastPage) {
            // For example, 10 children from position 40 in 50 items gives 50 >= 50, so more items
            // load. A position of -1, meaning nothing is laid out, never triggers a load.
            if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0) {
                loadMoreItems()
            }
        }
    }

    /**
     * Called when more items are requested to be loaded.
     */
    protected abstract fun loadMoreItems()

    /**
     * Returns true if the list is in the process of loading new items.
     */
    abstract val isLoading: Boolean

    /**
     * Returns true if the last page of data has been loaded.
     */
    abstract val isLastPage: Boolean

    /**
     * Returns the total number of pages to be loaded.
     */
    abstract val totalPageCount: Int

    /**
     * Sets the loading state to true or false.
     *
     * @param loading true if the list is currently loading new items, false otherwise.
     */
    abstract fun setLoading(loading: Boolean)
}
