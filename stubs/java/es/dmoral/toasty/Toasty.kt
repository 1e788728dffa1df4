// Stand-in for the Toasty library (es.dmoral.toasty), which the registry doesn't serve: toasts that
// show their text on a background of the kind's colour, with the colours kept by Config.
package es.dmoral.toasty

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import android.widget.Toast

/**
 * Builds, but does not show, a short toast of padded white text on a rounded box in the kind's
 * colour, without the icon Toasty adds; Config.apply() copies chosen info and error colours.
 */
object Toasty {
    private var infoColor = 0xFF3F51B5.toInt()
    private var errorColor = 0xFFD32F2F.toInt()
    private var successColor = 0xFF388E3C.toInt()

    fun info(context: Context, message: CharSequence) = toast(context, message, infoColor)

    fun error(context: Context, message: CharSequence) = toast(context, message, errorColor)

    fun success(context: Context, message: CharSequence) = toast(context, message, successColor)

    @Suppress("DEPRECATION")
    private fun toast(context: Context, message: CharSequence, color: Int): Toast {
        val toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
        val padding = (12 * context.resources.displayMetrics.density).toInt()
        toast.view = TextView(context).apply {
            text = message
            setTextColor(Color.WHITE)
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                setColor(color)
                cornerRadius = padding.toFloat()
            }
        }
        return toast
    }

    /** Colours set here take effect on apply(). */
    class Config private constructor() {
        private var infoColor = Toasty.infoColor
        private var errorColor = Toasty.errorColor

        fun setInfoColor(color: Int): Config {
            infoColor = color
            return this
        }

        fun setErrorColor(color: Int): Config {
            errorColor = color
            return this
        }

        fun apply() {
            Toasty.infoColor = infoColor
            Toasty.errorColor = errorColor
        }

        companion object {
            fun getInstance() = Config()
        }
    }
}
