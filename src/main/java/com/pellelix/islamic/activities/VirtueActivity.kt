/*
 * Shows one virtue text chosen by the "type" extra. onCreate picks the header title from a string
 * array, binds the views, loads the icons and starts a fetch through ItemController, with this
 * activity as the FetchItemListener. The fetch callbacks show or hide the progress bar. On
 * completion, the JSON field named by the stored text key is rendered as HTML. Three menu icons
 * toggle a font panel, copy the shown text or share it, and the font panel changes the text size
 * in sp.
 */
package com.pellelix.islamic.activities

import android.os.Bundle
import android.text.Html
import android.util.TypedValue
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.pellelix.islamic.R
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.controller.FetchItemListener
import com.pellelix.islamic.controller.ItemController
import com.pellelix.islamic.helpers.UpDownAnimation
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.Tools

import org.json.JSONException
import org.json.JSONObject

class VirtueActivity : BaseActivity(), FetchItemListener {

    private var menuImg: Array<ImageView>? = null
    private var contentTV: TextView? = null
    private var progress: ProgressBar? = null
    private var headerTxt: TextView? = null
    private var closeImg: ImageView? = null
    private var title: String? = null
    /**
     * Key passed to getVirtue. onFetchItemComplete reads the JSON field of this name, or "result"
     * when it is "sura", so it must be set before the fetch completes.
     */
    private var text: String = ""
    private var fontLayout: LinearLayout? = null
    private var increaseFontIV: ImageView? = null
    private var decreaseFontIV: ImageView? = null
    private var ctx: BaseActivity?=null

    private var isFontOpen: Boolean = false
    private var type = 1
    private var upDownAnimation: UpDownAnimation? = null
    /**
     * Current text size in sp. The font buttons change it by one with no bound here, so three
     * decrease taps give 16.
     */
    private var size = 19

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_virtue)

        type = intent.getIntExtra("type", 1)
        ctx=this
        val items = resources.getStringArray(R.array.virtue_items)
        // type is a 1-based index, so type 2 selects the second array entry. Newlines are
        // flattened to spaces for the header, and a type outside the array's range throws here.
        title = items[type - 1].replace("\n", " ")
        bindViews()
        initViews()
        handelListener()
    }

    private fun initViews() {
        val options: RequestOptions = RequestOptions()
            .centerInside()

        Glide.with(act).load(R.drawable.moushaf_back_icon)
            .apply(options)
            .into(closeImg!!)

        upDownAnimation = UpDownAnimation()

        val images = intArrayOf(
            R.drawable.ic_font_size,
            R.drawable.moushaf_sub_menu_copy,
            R.drawable.moushaf_sub_menu_share
        )

        // Icon indices match the listeners in handelListener: 0 is the font panel, 1 is copy and 2
        // is share.
        for (i in 0..2) {
            Glide.with(act).load(images[i]).into(menuImg!![i])
        }

        headerTxt?.text = title

        // The keys do not follow type order: 3 and 4 map to text2 and text3, and 2 loads a sura's
        // virtue. Any other type starts no fetch, which leaves the content empty.
        if (type == 1) {
            getVirtue("text1")

        } else if (type == 3) {
            getVirtue("text2")
        } else if (type == 4) {
            getVirtue("text3")
        } else if (type == 2) {
            getVirtue("sura")
        }
    }

    private fun getVirtue(text: String) {
        this.text = text
        var call = APIClient.getClient().getVirtue(text)
        var file = text
        var ver = 1
        if (text == "sura") {
            // For suras the version argument carries the sura number from the "sura" extra,
            // default 1, and a different endpoint and file name are used.
            ver = intent.getIntExtra("sura", 1)
            call = APIClient.getClient().getSuraVirtue(ver)
            file = "1.db"
        }
        // This activity serves both as the context and as the listener that receives progress,
        // error and completion.
        ItemController(this)
            .fetch(this, call, DownloadUtils.VIRTUE_STORAGE_PATH, file, ver, 0)
    }

    override fun bindViews() {

        contentTV = findViewById(R.id.contentTV)
        progress = findViewById(R.id.progress)
        headerTxt = findViewById(R.id.headerTxt)
        closeImg = findViewById(R.id.closeImg)
        fontLayout = findViewById(R.id.fontLayout)
        increaseFontIV = findViewById(R.id.increaseFontIV)
        decreaseFontIV = findViewById(R.id.decreaseFontIV)

        menuImg = arrayOf(findViewById(R.id.iconIV1), findViewById(R.id.iconIV2), findViewById(R.id.iconIV3))
    }

    private fun closeFont() {
        isFontOpen = false
        upDownAnimation?.bottomSlideDown(fontLayout)
        // Clickability follows the panel state, so the hidden buttons ignore taps.
        increaseFontIV?.isClickable = false
        decreaseFontIV?.isClickable = false
    }

    private fun openFont() {
        isFontOpen = true
        upDownAnimation?.bottomSlideUp(fontLayout!!)
        increaseFontIV?.isClickable = true
        decreaseFontIV?.isClickable = true
    }

    override fun handelListener() {

        closeImg!!.setOnClickListener {
            finish()
        }

        menuImg!![2].setOnClickListener {
            Tools.shareText(contentTV!!.text.toString(),act)
        }

        menuImg!![1].setOnClickListener {
            Tools.copyText(contentTV!!.text.toString(), title!!, act)
        }

        // isFontOpen starts false, so the first tap opens the panel and the next closes it.
        menuImg!![0].setOnClickListener {
            if (isFontOpen) closeFont() else openFont()
        }

        increaseFontIV!!.setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(act,R.anim.image_click))
            size += 1
            contentTV?.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
        }

        decreaseFontIV?.setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(act,R.anim.image_click))
            size -= 1
            contentTV?.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
        }
    }

    override fun onFetchItemProgress() {
        progress?.visibility = View.VISIBLE
    }

    override fun onFetchItemError(errorMsg: String) {
        // The error message is not shown, so the content keeps whatever it showed before.
        progress?.visibility = View.GONE
    }

    override fun onFetchItemComplete(item: JSONObject) {
        progress?.visibility = View.GONE

        try {
            // Sura responses carry their text under "result"; the other keys are read under their
            // own names.
            if (text == "sura") {
                contentTV?.text = Html.fromHtml(item.getString("result").replace("r", "ﷺ") )
            } else {
                contentTV?.text = Html.fromHtml(item.getString(text))
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
