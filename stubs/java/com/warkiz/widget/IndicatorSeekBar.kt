// Stand-in for the IndicatorSeekBar library (com.warkiz.widget), which the registry doesn't serve:
// a seek bar drawn as a track and a thumb, with the members the app calls.
package com.warkiz.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import kotlin.math.roundToInt

interface OnSeekChangeListener {
    fun onSeeking(seekParams: SeekParams)
    fun onStartTrackingTouch(seekBar: IndicatorSeekBar)
    fun onStopTrackingTouch(seekBar: IndicatorSeekBar)
}

/**
 * Holds only the progress here; the library's SeekParams also carries the seek bar, the float
 * progress and whether the user made the change.
 */
class SeekParams(val progress: Int)

/** The layout that holds the seek bar. */
class IndicatorStayLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs)

/**
 * This stub reads none of the library's own layout attributes, so the range stays 0 to 100
 * whatever the layout sets.
 */
class IndicatorSeekBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val dp = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 3 * dp }
    private var value = 0f
    private var listener: OnSeekChangeListener? = null

    var max = 100f
        set(max) {
            field = max
            setProgress(value)
        }
    var min = 0f
        set(min) {
            field = min
            setProgress(value)
        }

    /** The progress rounded to a whole number. */
    val progress: Int
        @JvmName("progress") get() = value.roundToInt()

    @JvmName("setMaxValue")
    fun setMax(max: Float) {
        this.max = max
    }

    fun getProgress(): Int = progress

    /** Moves the thumb; the listener hears each change of the progress, the code's as the user's. */
    fun setProgress(progress: Float) {
        val before = this.progress
        value = progress.coerceAtMost(max).coerceAtLeast(min)
        invalidate()
        if (this.progress != before) listener?.onSeeking(SeekParams(this.progress))
    }

    fun setOnSeekChangeListener(listener: OnSeekChangeListener) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, resolveSize((32 * dp).toInt(), heightMeasureSpec))
    }

    /**
     * Only a track and a thumb are drawn, with no indicator or tick marks, unlike the library.
     */
    override fun onDraw(canvas: Canvas) {
        val radius = 8 * dp
        val left = paddingLeft + radius
        val right = width - paddingRight - radius
        val y = height / 2f
        val x = if (max > min) left + (right - left) * (value - min) / (max - min) else left
        paint.color = 0xFFBDBDBD.toInt()
        canvas.drawLine(left, y, right, y, paint)
        paint.color = 0xFF00796B.toInt()
        canvas.drawLine(left, y, x, y, paint)
        canvas.drawCircle(x, y, radius, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onStartTrackingTouch(this)
                seekTo(event.x)
            }
            MotionEvent.ACTION_MOVE -> seekTo(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                seekTo(event.x)
                listener?.onStopTrackingTouch(this)
            }
        }
        return true
    }

    private fun seekTo(x: Float) {
        val radius = 8 * dp
        val left = paddingLeft + radius
        val fraction = ((x - left) / (width - paddingRight - radius - left)).coerceIn(0f, 1f)
        setProgress(min + (max - min) * fraction)
    }
}
