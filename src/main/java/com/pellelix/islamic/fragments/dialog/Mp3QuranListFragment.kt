/*
 * Shows a full-screen, searchable list of recitation media that arrive in the "sura_audio"
 * argument and are rendered by RecitationsAdapter. The list is set up once in initViews. Every
 * edit of the search field then runs the adapter's filter. Clearing the field, or having no media,
 * passes an empty string to the filter instead. The host must be a MediaActivity, whose image
 * options style the close icon.
 */
package com.pellelix.islamic.fragments.dialog

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.MediaActivity
import com.pellelix.islamic.adapters.RecitationsAdapter
import com.pellelix.islamic.models.Media
import com.pellelix.islamic.utils.StringUtils
import java.util.ArrayList

class Mp3QuranListFragment : DialogFragment() {

    var mp3QuranAdapter: RecitationsAdapter? = null
    var mp3QuranRV: RecyclerView? = null
    private var progress: ProgressBar? = null
    private var filterIcon: ImageView? = null
    private var headerTV: TextView? = null
    private var closeImg: ImageView? = null
    var medias: ArrayList<Media>? = null
    /**
     * Host activity, cast in onCreate. initViews relies on it for the Glide options and for the
     * adapter.
     */
    private var ctx: MediaActivity? = null
    var layoutManager: LinearLayoutManager? = null
    private var search: String? = null
    private var searchET: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar)

        ctx = activity as MediaActivity?
        medias = arguments?.getParcelableArrayList("sura_audio")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view: View = inflater.inflate(R.layout.content_list, container, false)
        // Keeps the soft keyboard hidden when the dialog opens, even though the view holds a
        // search field.
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        bindViews(view)
        initViews()
        handelListener()
        return view
    }

    private fun handelListener() {
        closeImg!!.setOnClickListener { dialog!!.dismiss() }

        searchET!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                search = s.toString()
                // Text is filtered only when it is non-empty and media exist; otherwise an empty
                // string goes to the filter. For example, deleting the last letter of "ab" sends
                // "".
                if (!TextUtils.isEmpty(search) && medias != null) {
                    mp3QuranAdapter!!.filter.filter(search)
                } else
                    mp3QuranAdapter!!.filter.filter("")
            }

            override fun afterTextChanged(mEdit: Editable) {
            }
        })
    }

    private fun initViews() {
        progress!!.visibility = View.GONE
        Glide.with(closeImg!!).load(R.drawable.moushaf_back_icon).apply(ctx!!.options).into(closeImg!!)
        // The layout's filter icon and progress bar are both hidden, since the media arrive with
        // the arguments rather than through a fetch.
        filterIcon!!.visibility = View.GONE
        headerTV!!.text = StringUtils.getString(requireContext(), "quraa")
        // The keyboard shows a done action; no editor action listener is attached here.
        searchET!!.imeOptions = EditorInfo.IME_ACTION_DONE
        // The adapter gets the host activity, the possibly null media list and this dialog.
        mp3QuranAdapter = RecitationsAdapter(ctx!!, medias, dialog!!)
        layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
        mp3QuranRV!!.layoutManager = layoutManager
        mp3QuranRV!!.adapter = mp3QuranAdapter

    }

    private fun bindViews(view: View) {
        mp3QuranRV = view.findViewById(R.id.recyclerView)
        progress = view.findViewById(R.id.progress)
        filterIcon = view.findViewById(R.id.filterIcon)
        headerTV = view.findViewById(R.id.headerTV)
        closeImg = view.findViewById(R.id.closeImg)
        searchET = view.findViewById(R.id.searchET)
    }

    companion object {
        var TAG_MP3QURAN_DIALOG = "Mp3QuranListFragment"
    }
}
