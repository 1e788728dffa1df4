// Stand-in for the ColorPicker library (com.flask.colorpicker), which the registry doesn't serve: a
// grid of colour swatches (a grey column and `density` hues, light to dark) above a strip that shows
// the chosen colour; a touch on a swatch chooses it.
package com.flask.colorpicker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

fun interface OnColorSelectedListener {
    fun onColorSelected(selectedColor: Int)
}

@SuppressLint("ViewConstructor")
class ColorPickerView(context: Context) : View(context) {

    /** The grid has one look, whatever the type. */
    enum class WHEEL_TYPE { FLOWER }

    private val paint = Paint()
    private val rows = 6
    var density = 10
    var color = Color.WHITE
    var listener: OnColorSelectedListener? = null

    private fun swatch(column: Int, row: Int): Int {
        if (column == density) return Color.HSVToColor(floatArrayOf(0f, 0f, 1f - row / (rows - 1f)))
        val t = (row + 1f) / (rows + 1)
        return Color.HSVToColor(floatArrayOf(360f * column / density, minOf(1f, 2 * t), minOf(1f, 2 - 2 * t)))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, width / (density + 1) * (rows + 1))
    }

    override fun onDraw(canvas: Canvas) {
        val cell = width / (density + 1f)
        for (column in 0..density) for (row in 0 until rows) {
            paint.color = swatch(column, row)
            canvas.drawRect(column * cell, row * cell, (column + 1) * cell, (row + 1) * cell, paint)
        }
        paint.color = color
        canvas.drawRect(0f, rows * cell, width.toFloat(), (rows + 1) * cell, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val cell = width / (density + 1f)
        val column = (event.x / cell).toInt()
        val row = (event.y / cell).toInt()
        if (column in 0..density && row in 0 until rows && event.actionMasked == MotionEvent.ACTION_UP) {
            color = swatch(column, row)
            invalidate()
            listener?.onColorSelected(color)
        }
        return true
    }
}
