package com.pellelix.islamic.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import im.delight.android.webview.AdvancedWebView

/**
 * A custom WebView that supports click events.
 * This class extends the functionality of [AdvancedWebView] to include support for a custom click listener
 * and handles single tap gestures.
 */
@SuppressLint("ClickableViewAccessibility")
class MyWebView : AdvancedWebView {

    // Custom click listener for handling click events.
    private var onClickListener: View.OnClickListener? = null

    /**
     * No gesture detector is attached here, so a listener set through setOnClickListener is never
     * called for views made with this constructor.
     */
    constructor(context: Context?) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Attach a gesture detector to handle custom single tap gestures.
        val gestureDetector =
            GestureDetector(context, OnSingleTapConfirmedGestureListener(this))
        // Returning false lets AdvancedWebView keep handling scrolling, links and text selection.
        // The detector just watches the same events.
        setOnTouchListener { v: View, event: MotionEvent ->
            gestureDetector.onTouchEvent(event)
            false // Let the view handle the touch event as usual.
        }
    }

    /**
     * Sets a click listener to handle click events.
     *
     * @param l The click listener to be invoked on single tap.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        // Storing the listener instead of calling super means only confirmed single taps reach it,
        // not every touch the web view counts as a click.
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
            // Confirmation waits out the double-tap timeout, so double taps, for example to zoom,
            // do not trigger this listener.
            onClickListener?.onClick(view)
            return true
        }
    }
}
