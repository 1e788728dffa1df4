/*
 * Shows a full-screen dialog offering two searches, ayah and sura, for a search type read from the
 * "type" argument in onCreate. onCreateView inflates the layout, binds its views, sets the button
 * texts and the header image from the type, then wires the buttons. The ayah button opens
 * ResultActivity, and the sura button asks the host BaseActivity for its Quran list dialog. Both
 * pass on the type with a suffix appended.
 */
package com.pellelix.islamic.fragments.dialog

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.ResultActivity
import com.pellelix.islamic.utils.StringUtils

class SearchOptionFragment : DialogFragment() {


    /**
     * Host activity, cast in onCreate; the sura button and the Glide loads depend on it being set.
     */
    private var ctx: BaseActivity? = null
    private var ayahSearchBtn: Button? = null
    private var suraSearchBtn: Button? = null
    private var closeImg: ImageView? = null
    private var iconImg: ImageView? = null
    private var TxtImg:ImageView? = null
    /**
     * Search type from the arguments, or null if none was passed.
     */
    private var type: String? = null

    companion object {
        var TAG_SEARCH_OPTION: String = "SearchOptionFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar)
        ctx = activity as BaseActivity?
        type = arguments?.getString("type")
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view: View = inflater.inflate(R.layout.fragment_start, container, false)
        super.onCreate(savedInstanceState)
        // Binding must come first, because initViews and handelListener dereference the bound
        // fields with !!, which would throw on null.
        bindViews(view)
        initViews()
        handelListener()
        return view
    }

    private fun handelListener() {
        ayahSearchBtn!!.setOnClickListener {
            val intent = Intent(ctx, ResultActivity::class.java)
            // A suffix is appended, so "reason_text" is sent as "reason_textayah"; a missing type
            // yields "nullayah" through string concatenation.
            intent.putExtra("type", type + "ayah")
            startActivity(intent)
        }
        suraSearchBtn!!.setOnClickListener {
            ctx!!.showQuranListDialog(type + "sura")
        }
        closeImg!!.setOnClickListener {
            dialog!!.dismiss()
        }
    }

    private fun initViews() {
        iconImg!!.visibility = View.GONE
        suraSearchBtn!!.visibility = View.VISIBLE
        ayahSearchBtn!!.text = StringUtils.getString(requireContext(), "ayah_search")
        suraSearchBtn!!.text = StringUtils.getString(requireContext(), "sura_search")
        val options = RequestOptions()
        options.centerInside()
      // For "reason_text" only the sura search remains, with the reasons image. "meaning_text"
      // keeps both buttons and shows the meaning image. Any other type loads no image and shows
      // both buttons.
      if(type=="reason_text"){
          Glide.with(ctx!!).load(R.drawable.reasons)
              .apply(options).into(TxtImg!!)
          ayahSearchBtn!!.visibility = View.GONE
      }else if(type=="meaning_text"){
          Glide.with(ctx!!).load(R.drawable.meaning)
              .apply(options).into(TxtImg!!)

      }

    }

    private fun bindViews(view: View) {
        iconImg = view.findViewById(R.id.iconImg)
        closeImg = view.findViewById(R.id.closeImg)
        TxtImg = view.findViewById(R.id.TxtImg)
        ayahSearchBtn = view.findViewById(R.id.startBtn)
        suraSearchBtn = view.findViewById(R.id.startBtn2)
    }


}
