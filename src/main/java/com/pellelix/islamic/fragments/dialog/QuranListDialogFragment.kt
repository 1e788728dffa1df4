/*
 * Shows a list of suras in a dialog whose behaviour depends on the "type" string passed to
 * newInstance. onCreate reads every row of the bundled moshuf_sura_list.csv into suraList. For
 * "sura_audio" it keeps only the rows whose number appears in the host MediaActivity's tracks.
 * onCreateView binds the views, and initViews either builds the adapter at once or, for
 * "reason_textsura" while online, first asks the server which sura numbers to remove. The search
 * box sends each edit to the adapter's filter, and setSuraAdapter finishes by replacing the header
 * text for some types.
 */
package com.pellelix.islamic.fragments.dialog

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonElement
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.MediaActivity
import com.pellelix.islamic.adapters.SuraAdapter
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.models.SuraModel
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class QuranListDialogFragment : DialogFragment() {
    private var ctx: BaseActivity? = null
    private var searchET: EditText? = null
    private var progressBar: ProgressBar? = null
    private var type: String? = null
    /**
     * Rows parsed from the CSV. Under "reason_textsura", initViews may remove entries from this
     * same list before it reaches the adapter.
     */
    private var suraList: ArrayList<SuraModel>? = null
    private var suraRV: RecyclerView? = null
    private var suraAdapter: SuraAdapter? = null
    private var search: String? = null
    private var headerTV: TextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays "" when the fragment has no arguments. Then no type check below matches, the
        // full-screen theme is applied and the complete list is shown.
        type = ""
        if (arguments != null) {
            type = arguments?.getString("type")
        }
        // Every type except "search" gets the full-screen no-action-bar theme. "search" keeps the
        // default dialog style and is resized in onCreateView.
        if (type != "search") {
            setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar)
        }
        ctx = activity as BaseActivity?
        suraList = ArrayList()
        // Row numbers that have an audio track, filled only for "sura_audio".
        val tracks: ArrayList<Int> = ArrayList()
        if (type == "sura_audio") {
            try {
                val mediaActivity = ctx as MediaActivity
                // If the host's tracks is null, the !! throws and the catch dismisses the dialog.
                // Parsing below still runs with an empty tracks list, so no row passes the
                // "sura_audio" check.
                for (i in mediaActivity.tracks!!) {
                    tracks.add(i.toInt())
                }
            } catch (e: NullPointerException) {
                dismiss()
            }
        }
        try {
            val inputStream = ctx!!.assets.open("moshuf_sura_list.csv")
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            var line: String?
            var lineNo = 1
            while (bufferedReader.readLine().also { line = it } != null) {
                // The first three comma-separated fields are parsed as integers and the running
                // line number is passed as the last argument.
                val tokens = line!!.split(",").toTypedArray()
                val suraModel = SuraModel(
                        tokens[0].toInt(),
                        tokens[1].toInt(),
                        tokens[2].toInt(),
                        lineNo
                )
                if (type == "sura_audio") {
                    // Only suras that have an audio track are listed
                    if (tracks.contains(lineNo)) {
                        suraList!!.add(suraModel)
                    }
                } else {
                    suraList!!.add(suraModel)
                }
                lineNo++
            }
            bufferedReader.close()
        } catch (ex: IOException) {
        } catch (e: NullPointerException) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.activity_quran_list, container, false)
        // Keeps the soft keyboard hidden when the dialog opens, even though the layout contains
        // the search EditText.
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (type == "search") {
            // Only the "search" dialog, which did not get the full-screen theme, is stretched to
            // full width; its height follows the content.
            dialog!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
        // Order matters: bindViews fills the view fields that initViews and handelListener
        // dereference with !!.
        bindViews(view)
        initViews()
        handelListener()
        return view
    }

    private fun handelListener() {
        searchET!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Each change re-filters the adapter with the whole current text; an empty box sends
            // "" to the filter instead.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                search = s.toString()
                if (!TextUtils.isEmpty(search) && suraList != null) {
                    // The try covers edits made before setSuraAdapter has created the adapter,
                    // which for "reason_textsura" waits on the server response.
                    try {
                        suraAdapter!!.filter.filter(search)
                    } catch (e: NullPointerException) {
                    }
                } else {
                    suraAdapter!!.filter.filter("")
                }
            }

            override fun afterTextChanged(mEdit: Editable) {}
        })
    }

    private fun bindViews(view: View) {
        suraRV = view.findViewById(R.id.suraRV)
        searchET = view.findViewById(R.id.searchET)
        progressBar = view.findViewById(R.id.progress)
        headerTV = view.findViewById(R.id.headerSuraNameTV)
    }

    private fun initViews() {
        // Default header; setSuraAdapter overwrites it for the four types listed there.
        headerTV!!.text = StringUtils.getString(requireContext(), "index")
        // The server is asked only when the type is "reason_textsura" and the device is online.
        // Every other path builds the adapter straight from the CSV list.
        if (type == "reason_textsura" && Tools.isNetworkOnline(activity)) {
            APIClient.getClient().getWithoutNzol().enqueue(object : Callback<JsonElement?> {
                override fun onResponse(call: Call<JsonElement?>, response: Response<JsonElement?>) {
                    if (response.isSuccessful) {
                        try {
                            // The server returns sura numbers to drop from the list
                            val jsonArray = JSONArray(response.body().toString())
                            // The matching models are gathered first and removed afterwards by
                            // object, because removing by index inside the first loop would shift
                            // later positions. For example, an answer [2, 5] picks indexes 1 and
                            // 4, which are rows 2 and 5, since this type filtered nothing in
                            // onCreate and list index equals number minus one.
                            val sortSuraList = ArrayList<SuraModel>()
                            var i = 0
                            val length = jsonArray.length()
                            while (i < length) {
                                sortSuraList.add(suraList!![jsonArray.getInt(i) - 1])
                                i++
                            }
                            i = 0
                            val size = sortSuraList.size
                            while (i < size) {
                                suraList!!.remove(sortSuraList[i])
                                i++
                            }
                            setSuraAdapter()
                        } catch (e: JSONException) {
                            Log.d("errornapool", e.toString())
                            e.printStackTrace()
                        }
                    } else {
                        setSuraAdapter()
                    }
                }

                override fun onFailure(call: Call<JsonElement?>, t: Throwable) {
                    setSuraAdapter()
                }
            })
        } else {
            setSuraAdapter()
        }
    }

    private fun setSuraAdapter() {
        // the server's answer can come once the dialog is closed
        if (!isAdded) return
        progressBar!!.visibility = View.GONE
        suraAdapter = SuraAdapter(type, dialog, ctx, suraList)
        val mLayoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
        suraRV!!.layoutManager = mLayoutManager
        suraRV!!.adapter = suraAdapter
        // Types not listed here, including "search" and "reason_textsura", keep the "index" header
        // set in initViews.
        when (type) {
            "sura_audio" -> headerTV!!.text = StringUtils.getString(requireContext(), "choose_sura")
            "tafser" -> headerTV!!.text = StringUtils.getString(requireContext(), "tafser_audio")
            "repeat_start_sura" -> headerTV!!.text = StringUtils.getString(requireContext(), "from_sura")
            "repeat_end_sura" -> headerTV!!.text = StringUtils.getString(requireContext(), "to_sura")
            else -> {
            }
        }
    }

    companion object {
        @JvmField
        var TAG_QURAN_LIST = "QuranListDialogFragment"

        @JvmStatic
        fun newInstance(type: String?): QuranListDialogFragment {
            val fragment = QuranListDialogFragment()
            val args = Bundle()
            args.putString("type", type)
            fragment.arguments = args
            return fragment
        }
    }
}
