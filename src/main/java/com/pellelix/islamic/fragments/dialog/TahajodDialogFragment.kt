/*
 * Shows a full-screen dialog with two images and action buttons, hosted by a BaseActivity.
 * onCreate sets the style and caches the host activity. onCreateView then inflates the layout and
 * runs bindViews, initViews and handelListener in that order, because the later two dereference
 * the view fields that bindViews fills. The images button opens TahajudImagesAct, the other button
 * asks the host activity to run its moshuf action, and the close icon dismisses the dialog.
 */
package com.pellelix.islamic.fragments.dialog

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.TahajudImagesAct
import com.pellelix.islamic.utils.StringUtils

class TahajodDialogFragment :DialogFragment() {
    /**
     * Host activity cached in onCreate; the listeners and the Glide loads dereference it with !!,
     * so it must be set before the view is created.
     */
    private var ctx: BaseActivity?=null
    private var tahjodImg: ImageView? = null
    private var tahjodTxtImg: ImageView? = null
    private var imagesBtn: Button? = null
    private var moshufBtn: Button? = null
    private var closeImg: ImageView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_NoActionBar)
        // The host must be a BaseActivity, otherwise this cast throws.
        ctx = activity as BaseActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view: View = inflater.inflate(R.layout.fragment_start, container, false)
        super.onCreate(savedInstanceState)
        bindViews(view)
        initViews()
        handelListener()
        // This runs after initViews, which made the button visible, so the button ends up hidden
        // and cannot be tapped.
        moshufBtn!!.setVisibility(View.GONE)
        return view
    }

    private fun handelListener() {
        closeImg!!.setOnClickListener { dialog!!.dismiss() }
         moshufBtn!!.setOnClickListener {
             ctx!!.runTahajudMoshuf(2)
         }
        imagesBtn!!.setOnClickListener {
            val intent: Intent = Intent(ctx,TahajudImagesAct::class.java)
            intent.putExtra("type",3)
            startActivity(intent)
        }
    }

    /**
     * Builds the image URL of a mushaf page, with the page number zero-padded to three digits.
     */
    private fun getImageUrl(pageNumber: Int): String {
        return "http://api.mushaf-pages.example/images/mushaf/1200/" + (if (pageNumber < 10) "page00" else if (pageNumber < 100) "page0" else "page") + pageNumber + ".png"

    }

    private fun initViews() {
        // Lets the dialog window extend past the screen bounds, for example behind the system
        // bars.
        dialog!!.window!!.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        imagesBtn!!.setText(StringUtils.getString(requireContext(), "start_"))
        moshufBtn!!.visibility = View.VISIBLE
        moshufBtn!!.setText(StringUtils.getString(requireContext(), "start_"))

        // One centerInside options object is reused for both image loads.
        val options: RequestOptions = RequestOptions()
        options.centerInside()
        Glide.with(ctx!!)
            .load(R.drawable.tahajod_moshuf)
            .apply(options)
            .into(tahjodTxtImg!!)
        // paramsTxt goes to the icon image and paramsImg to the text image. Both have zero height
        // and a weight, so inside a vertical LinearLayout they split the leftover height 2 : 0.6.
        // That gives the icon about 77% (2 / 2.6) and the text image about 23%.
        val paramsTxt: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            2.0f
        )
        val paramsImg: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            0,
            0.6f
        )
        tahjodImg!!.setLayoutParams(paramsTxt)
        tahjodTxtImg!!.setLayoutParams(paramsImg)
        Glide.with(ctx!!)
            .load(R.drawable.tahajod)
            .apply(options)
            .into(tahjodImg!!)



    }

    private fun bindViews(view: View) {
        imagesBtn = view.findViewById(R.id.startBtn)
        moshufBtn = view.findViewById(R.id.startBtn2)
        closeImg = view.findViewById(R.id.closeImg)
        tahjodTxtImg = view.findViewById(R.id.TxtImg)
        tahjodImg = view.findViewById(R.id.iconImg)

    }


    companion object {
        var TAG_TAHAJOD: String = "TahajodDialogFragment"
    }
}
