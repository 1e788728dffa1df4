// Stand-in for SpinKit's FadingCircle style (com.github.ybq.android.spinkit), which the registry
// doesn't serve: twelve dots in a ring that fade one after another.
package com.github.ybq.android.spinkit.style

import android.graphics.Canvas
import com.github.ybq.android.spinkit.sprite.Sprite
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class FadingCircle : Sprite() {
    override fun drawFrame(canvas: Canvas, fraction: Float) {
        val ring = min(bounds.width(), bounds.height()) / 2f
        val dot = ring / 8
        for (i in 0 until 12) {
            val angle = Math.PI * i / 6
            val age = (fraction * 12 - i + 12) % 12 / 12
            drawDot(canvas, bounds.exactCenterX() + (ring - dot) * sin(angle).toFloat(),
                    bounds.exactCenterY() - (ring - dot) * cos(angle).toFloat(), dot, 1 - age)
        }
    }
}
