// Stand-in for the AdvancedWebView library (im.delight.android.webview), which the registry doesn't
// serve: a WebView with JavaScript and DOM storage enabled.
package im.delight.android.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

@SuppressLint("SetJavaScriptEnabled")
open class AdvancedWebView : WebView {

    constructor(context: Context?) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }
}
