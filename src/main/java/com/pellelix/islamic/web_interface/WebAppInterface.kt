package com.pellelix.islamic.web_interface

import android.webkit.JavascriptInterface
import com.pellelix.islamic.activities.quran_pages.QuranPagesActivity
import com.pellelix.islamic.utils.Constants

class WebAppInterface
/** Instantiate the interface and set the context  */
    (internal var ctx: QuranPagesActivity) {

    /** Called from the web page; stores the given text as the current highlight. */
    @JavascriptInterface
    fun showToast(toast: String) {
        // WebView calls this on a background thread; each call replaces the previous highlight.
        Constants.CURRENT_HIGHLIGHT = toast
    }

    // Page scripts read this; it always returns the same fixed hex color.
    @JavascriptInterface
    fun getBackgroundColor(): String {
        return "#FDF9F1"
    }
}
