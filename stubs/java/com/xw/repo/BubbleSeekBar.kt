// Stand-in for the BubbleSeekBar library (com.xw.repo), which the registry doesn't serve: a seek bar
// from 0 to 100 drawn as a track and a thumb, with the members the app calls.
package com.xw.repo

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * The range is fixed at 0 to 100 in this stub, and the library's own layout attributes are
 * ignored.
 */
class BubbleSeekBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface OnProgressChangedListener {
        fun onProgressChanged(bubbleSeekBar: BubbleSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean)
        fun getProgressOnActionUp(bubbleSeekBar: BubbleSeekBar, progress: Int, progressFloat: Float)
        fun getProgressOnFinally(bubbleSeekBar: BubbleSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean)
    }

    private val dp = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 3 * dp }
    private var value = 0f

    var onProgressChangedListener: OnProgressChangedListener? = null

    val progress: Int
        get() = value.toInt()

    fun setProgress(progress: Float) {
        value = progress.coerceIn(0f, 100f)
        invalidate()
        onProgressChangedListener?.onProgressChanged(this, this.progress, value, false)
        onProgressChangedListener?.getProgressOnFinally(this, this.progress, value, false)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, resolveSize((32 * dp).toInt(), heightMeasureSpec))
    }

    /**
     * No bubble is drawn over the thumb here, unlike the library, which shows one with the
     * progress while the thumb is dragged.
     */
    override fun onDraw(canvas: Canvas) {
        val radius = 8 * dp
        val left = paddingLeft + radius
        val x = left + (width - paddingRight - radius - left) * value / 100
        val y = height / 2f
        paint.color = 0xFFBDBDBD.toInt()
        canvas.drawLine(left, y, width - paddingRight - radius, y, paint)
        paint.color = 0xFF00796B.toInt()
        canvas.drawLine(left, y, x, y, paint)
        canvas.drawCircle(x, y, radius, paint)
    }

    /** A touch counts as a click when it starts, so the click listener hears it before the drag. */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val radius = 8 * dp
        val left = paddingLeft + radius
        // Any touch on the track jumps the thumb there in this stub, while the library by default
        // moves it only when the thumb itself is dragged.
        value = (100 * (event.x - left) / (width - paddingRight - radius - left)).coerceIn(0f, 100f)
        invalidate()
        val listener = onProgressChangedListener
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                performClick()
                listener?.onProgressChanged(this, progress, value, true)
            }
            MotionEvent.ACTION_MOVE -> listener?.onProgressChanged(this, progress, value, true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                listener?.getProgressOnActionUp(this, progress, value)
                listener?.getProgressOnFinally(this, progress, value, true)
            }
        }
        return true
    }
}
