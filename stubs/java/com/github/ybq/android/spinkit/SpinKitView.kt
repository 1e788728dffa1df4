// Stand-in for SpinKit's SpinKitView (com.github.ybq.android.spinkit), which the registry doesn't
// serve: an indeterminate ProgressBar that spins a FadingCircle.
package com.github.ybq.android.spinkit

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import com.github.ybq.android.spinkit.style.FadingCircle

class SpinKitView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs) {
    init {
        isIndeterminate = true
        indeterminateDrawable = FadingCircle()
    }
}
