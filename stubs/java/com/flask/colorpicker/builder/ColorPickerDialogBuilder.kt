// Stand-in for the ColorPicker library's dialog builder (com.flask.colorpicker), which the registry
// doesn't serve: an AlertDialog around a ColorPickerView that hands the chosen colour to the positive
// button's listener.
package com.flask.colorpicker.builder

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.OnColorSelectedListener

fun interface ColorPickerClickListener {
    fun onClick(dialog: DialogInterface, lastSelectedColor: Int, allColors: Array<Int>)
}

class ColorPickerDialogBuilder private constructor(context: Context) {
    private val builder = AlertDialog.Builder(context)
    private val picker = ColorPickerView(context)

    fun setTitle(title: String) = apply { builder.setTitle(title) }
    fun initialColor(color: Int) = apply { picker.color = color }
    /**
     * The type is ignored in this stub, which always draws the same swatch grid, unlike the
     * library, which draws its wheel in the chosen type.
     */
    fun wheelType(type: ColorPickerView.WHEEL_TYPE) = this
    fun density(density: Int) = apply { picker.density = density }
    fun setOnColorSelectedListener(listener: OnColorSelectedListener) = apply { picker.listener = listener }

    fun setPositiveButton(text: CharSequence, listener: ColorPickerClickListener) = apply {
        builder.setPositiveButton(text) { dialog, _ -> listener.onClick(dialog, picker.color, arrayOf(picker.color)) }
    }

    fun setNegativeButton(text: CharSequence, listener: DialogInterface.OnClickListener) = apply {
        builder.setNegativeButton(text, listener)
    }

    fun build(): AlertDialog = builder.setView(picker).create()

    companion object {
        fun with(context: Context) = ColorPickerDialogBuilder(context)
    }
}
