/*
 * Shows one Quran page from a bundled HTML asset in a WebView and restyles it by calling
 * JavaScript functions by name inside the loaded page. The page index comes from the argument set
 * by init. onCreateView builds the asset name, configures the WebView, and on the first load
 * applies sizes, theme colours and any highlight. Taps and long presses coordinate with the host
 * QuranPagesActivity's header and menu. Theme and highlight changes arrive as ThemeEvents over
 * EventBus between onStart and onStop and go through doEvent, which showHighlight also calls
 * directly.
 */
package com.pellelix.islamic.fragments

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.fragment.app.Fragment

import com.pellelix.islamic.R
import com.pellelix.islamic.activities.quran_pages.QuranPagesActivity
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.events.ThemeEvents
import com.pellelix.islamic.helpers.MyWebView
import com.pellelix.islamic.models.Ayah
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.Constants
import com.pellelix.islamic.web_interface.WebAppInterface
import com.pellelix.islamic.models.User

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class QuranPageFragment : Fragment() {
    /**
     * Zero-based page index read from the "val" argument; the shown page is fragVal + 1, and
     * indices 0 and 1 get different sizing in onPageFinished.
     */
    private var fragVal: Int = 0
    /**
     * Host activity; many calls apply !! to it or its fields, so the fragment must be attached to
     * a QuranPagesActivity.
     */
    private var ctx: QuranPagesActivity? = null
    var tabletSize: Boolean = false
    private var user: User? = null
    private var quranWebView: MyWebView? = null
    private var databaseAccess: DatabaseAccess? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments bundle the index falls back to 0, the first page.
        fragVal = if (arguments != null) arguments?.getInt("val")!! else 0
        // A host of another activity type makes this cast throw.
        ctx = activity as QuranPagesActivity?
        tabletSize = resources.getBoolean(R.bool.isTablet)
        databaseAccess = DatabaseAccess.getInstance(ctx!!, null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_quran_page, container, false)
        val orientation = resources.configuration.orientation
        user = PrefUtils.getCurrentUser(ctx)
        quranWebView = view.findViewById(R.id.quranWebView)
        quranWebView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Painted before the page loads so the view matches the theme while loading.
        quranWebView?.setBackgroundColor(Color.parseColor(user?.theme?.background))
        val pdView = view.findViewById<ProgressBar>(R.id.pd)

        // Zero-pads to three digits, e.g. fragVal 4 gives page 5, which is neither >= 100 nor >=
        // 10, so "page00" + 5 = "page005"; page 42 gives "page042" and page 604 gives "page604".
        val page = fragVal + 1
        val pageNum = ("page".takeIf { page >= 100 }
            ?: "page0".takeIf { page >= 10 }
            ?: "page00") + page

        // Page scripts can reach WebAppInterface under the name AndroidInterface.
        quranWebView?.addJavascriptInterface(WebAppInterface(ctx!!), "AndroidInterface")
        val webSettings = quranWebView?.settings
        webSettings?.displayZoomControls = false
        webSettings?.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings?.loadWithOverviewMode = true
        webSettings?.useWideViewPort = true
        quranWebView?.isVerticalScrollBarEnabled = true
        webSettings?.domStorageEnabled = true
        webSettings?.databaseEnabled = true
        // This second assignment replaces the LOAD_NO_CACHE set above, so LOAD_DEFAULT is the mode
        // in effect when loading starts.
        webSettings?.cacheMode = WebSettings.LOAD_DEFAULT
        // Fixes text scaling at 100% so the vmin sizes set below are not scaled by the system font
        // setting.
        webSettings?.textZoom = 100
        // Ensures the page is styled only on its first load
        val loaded = HashMap<Int, Boolean>()
        // Seeds the entry so the !! lookup in onPageFinished finds a value on the first load.
        loaded[fragVal] = false
        quranWebView?.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                quranWebView?.onResume()
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Later finishes of the same view return early, so styles and highlight are
                // applied once.
                if (loaded[fragVal]!!) return
                // Re-reads the user so colours reflect theme changes made since onCreateView.
                user = PrefUtils.getCurrentUser(ctx)
                val theme = user?.theme
                val hSize = "130vmin"
                val firstRowSize = "20vmin"
                val secondRowRect = "11vmin"
                val secondRowSize = "99%"
                val firstRowRect = "20vmin"
                // Tablets use one size set for pages other than the first two in any orientation;
                // phones in landscape get landscape sizes; phones in portrait get no size calls
                // and keep the page's own CSS. Example: a phone in landscape on fragVal 0 gets
                // only the setHeaderSizes('100vmin',...) call.
                if (tabletSize) {
                    if (fragVal != 0 && fragVal != 1) {
                        // Each call is wrapped in alert(...), so its result reaches
                        // MyWebChromeClient, which confirms it without a dialog.
                        quranWebView?.evaluateJavascript("javascript:alert(setSizes ('7.7vmin','99%','5.5vmin', ''))", null)
                        quranWebView?.evaluateJavascript("javascript:alert(setContentSize ('auto','99%'))", null)
                        quranWebView?.evaluateJavascript("javascript:alert(setHeaderSizes('50vmin','7vmin','5vmin','4vmin'))", null)
                    }
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (fragVal != 0 && fragVal != 1) {
                        quranWebView?.evaluateJavascript("javascript:alert(setHeaderSizes('$hSize','$firstRowSize','15vmin','10vmin'))", null)
                        quranWebView?.evaluateJavascript("javascript:alert(setSuraNameFontSizes('5vmin'))", null)
                        quranWebView?.evaluateJavascript("javascript:alert(setSizes ('$firstRowRect','$secondRowSize','$secondRowRect', ''))", null)
                        quranWebView?.evaluateJavascript("javascript:alert(setContentSize ('auto','$secondRowSize'))", null)
                    } else
                        quranWebView?.evaluateJavascript("javascript:alert(setHeaderSizes('100vmin','15vmin','10vmin','8vmin'))", null)
                }
                // Theme values are concatenated as text, so a null colour is passed to the page as
                // the string 'null'.
                quranWebView?.evaluateJavascript("javascript:alert(changeBackgroundColor('" + theme?.background + "'))", null)
                quranWebView?.evaluateJavascript("javascript:alert(changeAyaNumbersColor('" + theme?.number + "'))", null)
                quranWebView?.evaluateJavascript("javascript:alert(changeAyatColor('" + theme?.title + "'))", null)
                quranWebView?.evaluateJavascript("javascript:alert(changeSymbolsColor('" + theme?.sign + "'))", null)
                quranWebView?.evaluateJavascript("javascript:alert(removeHighlight ())", null)
                // When audio is playing or a search led here, the user's stored ayah is
                // highlighted by an id of the form "sura-ayah", e.g. "2-255". Resetting isSearch
                // means only the first page finished after a search gets this highlight.
                if (ctx?.ayahAudioOption?.isPlay!! || ctx?.searchUI?.isSearch!!) {
                    val ayah: Ayah? = user?.ayah
                    quranWebView?.evaluateJavascript("javascript:alert(removeHighlight ())", null)
                    quranWebView?.evaluateJavascript("javascript:alert(hightLightColor('" + ayah?.suraNum + "-" + ayah?.ayahNum + "'))", null)
                    ctx?.searchUI?.isSearch = false
                }
                // Marks styling as done and hides the progress spinner.
                loaded[fragVal] = true
                pdView.visibility = View.GONE
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning true blocks every navigation away from the asset page inside this
                // WebView.
                return true
            }
        }
        quranWebView?.webChromeClient = MyWebChromeClient()
        quranWebView?.isLongClickable = true
        // A long press closes an open header, then turns the page's current selection into the
        // user's ayah; returning false leaves the press unconsumed for the WebView.
        quranWebView?.setOnLongClickListener {
            if (ctx?.pageDetailsVisible!!) ctx?.closeHeader()
            showHighlight(true)
            false
        }
        // A tap closes the menu if it is open, else closes the header, else shows the header and
        // processes any selection without opening the menu.
        quranWebView?.setOnClickListener {
            if (ctx?.moshufMenuVisible!!) ctx?.closeMoshufMenu()
            else if (ctx?.pageDetailsVisible!!) ctx?.closeHeader()
            else if (!ctx?.pageDetailsVisible!!) {
                ctx?.showHeader()
                showHighlight(false)
            }
        }

        quranWebView?.loadUrl("file:///android_asset/moshuf/$pageNum.html")

        return view
    }

    /**
     * Acts only when Constants.CURRENT_HIGHLIGHT holds a "sura-ayah" string. showMoshuf is true
     * for a long press, which also opens the menu.
     */
    private fun showHighlight(showMoshuf: Boolean) {
        val user = PrefUtils.getCurrentUser(ctx)
        val ayah = user?.ayah
        if (!TextUtils.isEmpty(Constants.CURRENT_HIGHLIGHT)) {
            if (!ctx?.moshufMenuVisible!! && showMoshuf) ctx?.showMoshufMenu()
            // Sura comes first, then ayah: "3-7" gives sura 3 and ayah 7. A value without "-"
            // makes split[1] throw.
            val split = Constants.CURRENT_HIGHLIGHT.split("-".toRegex()).toTypedArray()
            val ayahNum = split[1].toInt()
            val sura = split[0].toInt()
            // The database is opened only around this single lookup.
            databaseAccess?.open()
            // The lookup passes the current ayah's ayahHelper, so the user must already hold an
            // ayah.
            val ayahNew = databaseAccess?.getAyah(ayah?.ayahHelper!!, ayahNum, sura)
            databaseAccess?.close()
            val event = ThemeEvents()
            event.type = 5
            doEvent(event)
            // The same event object is reused; type 5 has already cleared the old highlight.
            event.type = 4
            user?.ayah = ayahNew
            // Saved before the type 4 dispatch because doEvent reloads the user from PrefUtils and
            // highlights the ayah it finds there.
            PrefUtils.setCurrentUser(user, ctx)
            doEvent(event)
            if (ctx?.ayahAudioOption?.isPlay!!) {
                // Restarts ayah playback so audio follows the new selection.
                ctx?.ayahAudioOption?.play("ayah")
            }
            // Cleared so the same selection is not processed again on the next tap or long press.
            Constants.CURRENT_HIGHLIGHT = ""
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null)
            quranWebView?.restoreState(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Events are received only while the fragment is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ThemeEvents) {
        doEvent(event)
    }

    /**
     * Reloads the user on every call so the latest saved theme and ayah are used. Types 0 to 3
     * each recolour one part, 4 moves the highlight to the user's ayah, 5 removes it, and other
     * values do nothing.
     */
    private fun doEvent(event: ThemeEvents) {
        user = PrefUtils.getCurrentUser(ctx)
        val ayah = user?.ayah
        val theme = user?.theme
        when (event.type) {
            0 -> quranWebView?.evaluateJavascript("javascript:alert(changeBackgroundColor('" + theme?.background + "'))", null)
            1 -> quranWebView?.evaluateJavascript("javascript:alert(changeSymbolsColor('" + theme?.sign + "'))", null)
            2 -> quranWebView?.evaluateJavascript("javascript:alert(changeAyaNumbersColor('" + theme?.number + "'))", null)
            3 -> quranWebView?.evaluateJavascript("javascript:alert(changeAyatColor('" + theme?.title + "'))", null)
            4 -> {
                quranWebView?.evaluateJavascript("javascript:alert(removeHighlight ())", null)
                quranWebView?.evaluateJavascript("javascript:alert(hightLightColor('" + ayah?.suraNum + "-" + ayah?.ayahNum + "'))", null)
            }
            5 -> quranWebView?.evaluateJavascript("javascript:alert(removeHighlight ())", null)
        }
    }

    private class MyWebChromeClient : WebChromeClient() {
        /**
         * Confirming and returning true suppresses the dialog for every alert(...) wrapper used
         * above.
         */
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            result.confirm()
            return true
        }
    }

    companion object {

        /**
         * Stores the zero-based page index under "val", which onCreate reads back.
         */
        fun init(page: Int): QuranPageFragment {
            val pageFragment = QuranPageFragment()

            // Supply num input as an argument.
            val args = Bundle(1)
            args.putInt("val", page)
            pageFragment.arguments = args
            return pageFragment
        }
    }


}
