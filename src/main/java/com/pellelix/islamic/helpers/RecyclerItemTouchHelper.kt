/*
 * ItemTouchHelper drives this callback: a swipe goes straight to the listener with the row's
 * adapter position, while drawing and reset act on the card view rather than the whole row, so the
 * rest of the row stays in place.
 */
package com.pellelix.islamic.helpers

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.pellelix.islamic.adapters.ConclusionAdapter
import com.pellelix.islamic.adapters.MarkAdapter

/**
 * Swipe callback that hands each swiped row to the listener. While swiping, only the row's card
 * moves: a MarkHolder's card when isMark is true, a ConclusionHolder's card otherwise.
 */
class RecyclerItemTouchHelper(
    private val isMark: Boolean,
    dragDirs: Int,
    swipeDirs: Int,
    private val listener: RecyclerItemTouchHelperListener
) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Dragging is never accepted, so rows cannot be reordered even when dragDirs is not zero.
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // adapterPosition is NO_POSITION (-1) when the row has left the adapter during the swipe,
        // and the listener gets it as is.
        listener.onSwiped(viewHolder, direction, viewHolder.adapterPosition)
    }

    override fun onChildDraw(
        c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
        dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        getDefaultUIUtil().onDraw(c, recyclerView, foreground(viewHolder), dX, dY, actionState, isCurrentlyActive)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        getDefaultUIUtil().clearView(foreground(viewHolder))
    }

    /**
     * The cast follows isMark; a holder from the other adapter throws ClassCastException.
     */
    private fun foreground(viewHolder: RecyclerView.ViewHolder) =
        if (isMark) (viewHolder as MarkAdapter.MarkHolder).card_view
        else (viewHolder as ConclusionAdapter.ConclusionHolder).card_view

    interface RecyclerItemTouchHelperListener {
        fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int, position: Int)
    }
}
