// Stand-in for SpinKit's Pulse style (com.github.ybq.android.spinkit), which the registry doesn't
// serve: a disc that grows from the centre while it fades out.
package com.github.ybq.android.spinkit.style

import android.graphics.Canvas
import com.github.ybq.android.spinkit.sprite.Sprite
import kotlin.math.min

class Pulse : Sprite() {
    override fun drawFrame(canvas: Canvas, fraction: Float) {
        val radius = min(bounds.width(), bounds.height()) / 2f
        drawDot(canvas, bounds.exactCenterX(), bounds.exactCenterY(), radius * fraction, 1 - fraction)
    }
}
