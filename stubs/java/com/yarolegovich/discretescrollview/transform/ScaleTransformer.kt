// Stand-in for the DiscreteScrollView library's transformers (com.yarolegovich.discretescrollview),
// which the registry doesn't serve: scales each item between minScale and maxScale by its distance
// from the centre, about the given pivot.
package com.yarolegovich.discretescrollview.transform

import android.view.View
import kotlin.math.abs

class Pivot {
    enum class X {
        CENTER;

        fun setOn(view: View) {
            view.pivotX = view.width / 2f
        }
    }

    enum class Y {
        CENTER;

        fun setOn(view: View) {
            view.pivotY = view.height / 2f
        }
    }
}

class ScaleTransformer private constructor() {
    private var maxScale = 1f
    private var minScale = 0.8f
    private var pivotX = Pivot.X.CENTER
    private var pivotY = Pivot.Y.CENTER

    /** position: the item's distance from the centre in item widths. */
    fun transformItem(item: View, position: Float) {
        pivotX.setOn(item)
        pivotY.setOn(item)
        val scale = maxScale - (maxScale - minScale) * abs(position).coerceAtMost(1f)
        item.scaleX = scale
        item.scaleY = scale
    }

    class Builder {
        private val transformer = ScaleTransformer()

        fun setMaxScale(scale: Float) = apply { transformer.maxScale = scale }
        fun setMinScale(scale: Float) = apply { transformer.minScale = scale }
        fun setPivotX(pivot: Pivot.X) = apply { transformer.pivotX = pivot }
        fun setPivotY(pivot: Pivot.Y) = apply { transformer.pivotY = pivot }
        fun build() = transformer
    }
}
