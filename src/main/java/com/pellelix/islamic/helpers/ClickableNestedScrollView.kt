package com.pellelix.islamic.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.widget.NestedScrollView

/**
 * A custom [NestedScrollView] that supports click events.
 * This class extends the standard [NestedScrollView] functionality by intercepting single tap events
 * and invoking a custom click listener if set.
 */
@SuppressLint("ClickableViewAccessibility")
class ClickableNestedScrollView : androidx.core.widget.NestedScrollView {

    // Custom click listener for handling click events.
    private var onClickListener: View.OnClickListener? = null

    /**
     * This constructor attaches no gesture detector, so a view created in code never calls a
     * listener set with setOnClickListener.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Attach a gesture detector to handle custom single tap gestures.
        val gestureDetector =
            GestureDetector(context, OnSingleTapConfirmedGestureListener(this))
        // The detector only observes touches. Returning false leaves scrolling and flinging to
        // NestedScrollView.
        setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            false // Let the view handle the touch event as usual.
        }
    }

    /**
     * Sets a click listener to handle click events.
     *
     * @param l The click listener to be invoked on single tap.
     */
    override fun setOnClickListener(l: View.OnClickListener?) {
        // The listener is kept here and not passed to super. It is called only from the gesture
        // detector, never by standard click handling.
        onClickListener = l
    }

    /**
     * A custom gesture listener to handle single tap events.
     *
     * @param view The view that received the tap event.
     */
    private inner class OnSingleTapConfirmedGestureListener(private val view: View) :
        GestureDetector.SimpleOnGestureListener() {
        /**
         * Called when a single tap is detected and confirmed.
         * It checks if a click listener is set and invokes its onClick method.
         *
         * @param e The MotionEvent associated with the tap.
         * @return always true.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // A tap is confirmed only after the double-tap timeout passes, so a double tap
            // produces no click and the callback is slightly delayed.
            onClickListener?.onClick(view)
            return true
        }
    }
}
