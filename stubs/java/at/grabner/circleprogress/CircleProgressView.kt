// Stand-in for the CircleProgressView library (at.grabner.circleprogress), which the registry doesn't
// serve: a ring whose bar fills value out of maxValue, with the value or percent written inside.
package at.grabner.circleprogress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min
import kotlin.math.roundToInt

enum class TextMode { PERCENT, VALUE }

class CircleProgressView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val dp = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val oval = RectF()
    private var textMode = TextMode.PERCENT
    private var barColor = 0xFF00796B.toInt()
    private var rimColor = 0xFFD0D0D0.toInt()
    private var textColor = Color.BLACK
    private var unitColor = Color.BLACK
    private var barWidth = 10 * dp
    private var rimWidth = 10 * dp
    private var textSize = 24 * dp
    private var unitSize = 16 * dp
    private var unit = ""
    private var unitVisible = false
    private var blockCount = 1

    var maxValue = 100f
        set(maxValue) {
            field = maxValue
            invalidate()
        }
    var value = 0f
        set(value) {
            field = value
            invalidate()
        }

    @JvmName("setMaxValueF")
    fun setMaxValue(maxValue: Float) {
        this.maxValue = maxValue
    }

    @JvmName("setValueF")
    fun setValue(value: Float) {
        this.value = value
    }

    fun setTextMode(textMode: TextMode) = update { this.textMode = textMode }
    fun setBarColor(color: Int) = update { barColor = color }
    fun setRimColor(color: Int) = update { rimColor = color }
    fun setTextColor(color: Int) = update { textColor = color }
    fun setUnitColor(color: Int) = update { unitColor = color }
    fun setTextSize(size: Int) = update { textSize = size.toFloat() }
    fun setUnitSize(size: Int) = update { unitSize = size.toFloat() }
    fun setUnit(unit: String) = update { this.unit = unit }
    fun setUnitVisible(visible: Boolean) = update { unitVisible = visible }
    fun setBarWidth(width: Int) = update { barWidth = width.toFloat() }
    fun setRimWidth(width: Int) = update { rimWidth = width.toFloat() }

    /** Splits the bar into this many blocks with gaps between them. */
    fun setBlockCount(count: Int) = update { blockCount = count.coerceAtLeast(1) }

    /** Seeking by touch isn't provided; the app only turns it off. */
    fun setSeekModeEnabled(enabled: Boolean) {}

    private fun update(change: () -> Unit) {
        change()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val inset = maxOf(barWidth, rimWidth) / 2
        val size = min(width, height) - 2 * inset
        oval.set((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = rimWidth
        paint.color = rimColor
        canvas.drawArc(oval, 0f, 360f, false, paint)
        paint.strokeWidth = barWidth
        paint.color = barColor
        val sweep = if (maxValue > 0) 360 * (value / maxValue).coerceIn(0f, 1f) else 0f
        val block = 360f / blockCount
        val gap = if (blockCount > 1) block / 5 else 0f
        for (i in 0 until blockCount) {
            val length = min(block - gap, sweep - i * block)
            if (length > 0) canvas.drawArc(oval, -90 + i * block, length, false, paint)
        }
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.LEFT
        val text = if (textMode == TextMode.VALUE) value.roundToInt().toString()
        else (if (maxValue > 0) 100 * value / maxValue else 0f).roundToInt().toString()
        val shownUnit = if (unitVisible) unit else ""
        paint.textSize = unitSize
        val unitWidth = paint.measureText(shownUnit)
        paint.textSize = textSize
        val textWidth = paint.measureText(text)
        val x = (width - textWidth - unitWidth) / 2
        val y = (height - paint.ascent() - paint.descent()) / 2
        paint.color = textColor
        canvas.drawText(text, x, y, paint)
        paint.textSize = unitSize
        paint.color = unitColor
        canvas.drawText(shownUnit, x + textWidth, y, paint)
    }
}
