package com.pellelix.islamic.helpers

import android.content.Context
import android.os.Build
import android.text.Layout
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView whose text can be set justified, spreading the words of each line to both edges.
 */
class TextViewEx(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    /**
     * Justification needs API 26; below it the text is set as it is.
     */
    fun setText(text: String, justify: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            justificationMode = if (justify) Layout.JUSTIFICATION_MODE_INTER_WORD else Layout.JUSTIFICATION_MODE_NONE
        }
        setText(text)
    }
}
