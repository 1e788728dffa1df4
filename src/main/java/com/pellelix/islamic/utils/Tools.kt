package com.pellelix.islamic.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.InputMethodManager

import es.dmoral.toasty.Toasty

/**
 * Small helpers shared by the screens: digits, network, running services, share, copy and the
 * keyboard.
 */
object Tools {

    /**
     * Western digits become Arabic-Indic ones, so "12" gives "١٢". With ayahMark the number is led
     * by the end-of-ayah sign, which draws it inside the ayah ornament.
     */
    fun converNumToArabic(num: String, ayahMark: Boolean): String {
        val arabic = StringBuilder()
        for (c in num) {
            arabic.append(if (c in '0'..'9') '\u0660' + (c - '0') else c)
        }
        return if (ayahMark) "\u06DD$arabic" else arabic.toString()
    }

    fun isNetworkOnline(ctx: Context?): Boolean {
        val manager = ctx?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }

    /**
     * True when a service of this class runs in the app's process.
     */
    fun isAudioServiceRunning(ctx: Context, serviceClass: Class<*>): Boolean {
        val manager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) return true
        }
        return false
    }

    fun shareText(text: String, ctx: Context) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        val chooser = Intent.createChooser(intent, null)
        if (ctx !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(chooser)
    }

    fun copyText(text: String, label: String, ctx: Context) {
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        Toasty.success(ctx, StringUtils.getString(ctx, "copy_done")).show()
    }

    fun hideKeyBoard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = activity.currentFocus ?: View(activity)
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Two digits at least: 1 gives "01", 12 gives "12".
     */
    fun getNum(num: Int): String {
        return if (num < 10) "0$num" else "$num"
    }
}
