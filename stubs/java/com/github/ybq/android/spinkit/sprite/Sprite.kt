// Stand-in for the SpinKit library (com.github.ybq.android.spinkit), which the registry doesn't
// serve: a spinner drawable that a ProgressBar starts and stops; each style draws one frame.
package com.github.ybq.android.spinkit.sprite

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock

abstract class Sprite : Drawable(), Animatable {

    /** Grey by default, which shows on light and dark backgrounds. */
    var color = Color.GRAY
        set(color) {
            field = color
            invalidateSelf()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var spriteAlpha = 255
    private var running = false

    /** Draws the frame at fraction (0..1) of the animation's cycle. */
    protected abstract fun drawFrame(canvas: Canvas, fraction: Float)

    /** A dot in the sprite's colour, opacity (0..1) on top of the drawable's alpha. */
    protected fun drawDot(canvas: Canvas, x: Float, y: Float, radius: Float, opacity: Float) {
        paint.color = color
        paint.alpha = (Color.alpha(color) * spriteAlpha / 255 * opacity).toInt()
        canvas.drawCircle(x, y, radius, paint)
    }

    /** One cycle takes 1.2 s; while running, each frame asks for the next one. */
    override fun draw(canvas: Canvas) {
        drawFrame(canvas, SystemClock.uptimeMillis() % 1200 / 1200f)
        if (running) invalidateSelf()
    }

    override fun start() {
        running = true
        invalidateSelf()
    }

    override fun stop() {
        running = false
    }

    override fun isRunning() = running
    override fun getAlpha() = spriteAlpha

    override fun setAlpha(alpha: Int) {
        spriteAlpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
