/*
 * Slides views vertically: the bottom pair run a fixed 100 ms TranslateAnimation, and the header
 * pair animate translationY over a caller-given duration. Visibility is set before each slide
 * starts, so hiding takes effect at once.
 */
package com.pellelix.islamic.helpers

import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation

class UpDownAnimation {
    fun bottomSlideUp(view: View) {
        view.visibility = View.VISIBLE
        // Starts one view-height below the laid-out position and ends on it; before layout the
        // height is 0, so nothing moves.
        val animate: TranslateAnimation = TranslateAnimation(
            0f,
            0f, (view.height).toFloat(),
            0f
        )

        animate.duration = 100
        // Keeps the end offset drawn after finishing.
        animate.fillAfter = true
        view.startAnimation(animate)
    }

    fun bottomSlideDown(view: View?) {
        if (view != null) {
            view.visibility = View.INVISIBLE
        }

        val animate: TranslateAnimation = TranslateAnimation(
            0f,
            0f, 0f,
            (view?.height)!!.toFloat()
        )
        animate.duration = 100
        animate.fillAfter = true
        view?.startAnimation(animate)
    }

    fun headerSlideDown(view: View?, duration: Int) {
        if (view != null) {
            view.visibility = View.VISIBLE
        }

        if (view != null) {
            // Zero translation undoes headerSlideUp's offset.
            view.animate().translationY(0f).setDuration(duration.toLong())
                .setInterpolator(DecelerateInterpolator()).start()
        }
    }

    fun headerSlideUp(view: View, duration: Int) {
        view.visibility = View.INVISIBLE

        // With top 0 and bottom 120, the view ends at -120 to 0, just above the parent.
        view.animate().translationY(-view.bottom.toFloat()).setDuration(duration.toLong())
            .setInterpolator(AccelerateInterpolator()).start()
    }
}
