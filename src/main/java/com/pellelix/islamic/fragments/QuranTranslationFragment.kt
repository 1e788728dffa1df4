/*
 * Shows one page of Quran translation as a scrolling list, and keeps it in step with the audio
 * player, search and theme changes. onCreate reads the page index from the arguments and takes the
 * host activity. onViewCreated binds the views, paints the theme background and starts a
 * PageController fetch. The controller reports back through the FetchDataListener callbacks:
 * progress shows the spinner, error hides it, and complete builds the adapter and scrolls to the
 * selected ayah. Between onStart and onStop, ThemeEvents from EventBus change the selection,
 * refresh the list or repaint the background.
 */
package com.pellelix.islamic.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.reflect.TypeToken
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.quran_pages.QuranTransPagesActivity
import com.pellelix.islamic.adapters.TranslationAdapter
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.controller.FetchDataListener
import com.pellelix.islamic.controller.PageController
import com.pellelix.islamic.events.ThemeEvents
import com.pellelix.islamic.models.Translation
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.DownloadUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class QuranTranslationFragment : Fragment(), FetchDataListener<Translation> {

    /**
     * Zero-based page index taken from the "val" argument; fetch adds one to get the page number
     * sent to the API.
     */
    private var fragVal: Int = 0
    private var transRV: RecyclerView? = null
    private var progress: ProgressBar? = null
    private var quranTransLayout: LinearLayout? = null
    private var translationAdapter: TranslationAdapter? = null
    /**
     * Empty until onFetchDataComplete replaces it with the fetched list, so a type 4 event before
     * loading finds nothing to select.
     */
    private var translations: ArrayList<Translation>? = null
    private var ctx: QuranTransPagesActivity? = null
    private var pageController: PageController<Translation>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragVal = if (arguments != null) arguments!!.getInt("val") else 0
        // The cast throws if the fragment is hosted by any other activity type; a null activity
        // gives a null ctx instead.
        ctx = activity as QuranTransPagesActivity?
        pageController = PageController<Translation>(this)
        translations = ArrayList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_quran_translation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        val user = PrefUtils.getCurrentUser(ctx)
        val theme = user!!.theme
        // The current user and its theme must be non-null, or the !! throws; the background string
        // must be a colour format that Color.parseColor accepts.
        quranTransLayout?.setBackgroundColor(Color.parseColor(theme!!.background))
        fetch()
    }

    private fun bindViews(view: View) {
        transRV = view.findViewById(R.id.transRV)
        progress = view.findViewById(R.id.progress)
        quranTransLayout = view.findViewById(R.id.quranTransLayout)

    }

    private fun fetch() {
        // For example, fragVal 0 requests translation page 1.
        val transPage = fragVal + 1
        // Throws if the host has no selected translation language, because the result is forced
        // non-null.
        val transId = ctx?.languageTrans?.id!!
        // Passes the storage path, the Gson list type used to decode the result, the API call, and
        // the page and translation id.
        pageController?.fetch(activity!!,
                DownloadUtils.TRANSLATION_STORAGE_PATH,
                object : TypeToken<List<Translation>>() {}.type,
                APIClient.getClient().getTarjem(transId, transPage),
                transPage,
                transId)
    }


    override fun onStart() {
        super.onStart()
        // Registration in onStart is paired with unregistration in onStop, so events are delivered
        // only while the fragment is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(themeEvents: ThemeEvents) {
        val type = themeEvents.type
        val user = PrefUtils.getCurrentUser(ctx)
        val ayah = user!!.ayah
        val theme = user.theme
        when (type) {
            // highlight and scroll to the ayah being played
            4 -> for (i in translations!!.indices) {
                val tempAyah = translations!![i]
                // A row matches only when both the ayah number and the sura number agree; the
                // selection is cleared before marking the row, so at most one row stays selected.
                if (ayah!!.ayahNum == tempAyah.ayaNumber && ayah.suraNum == tempAyah.suraNumber) {
                    translationAdapter!!.clearSelection()
                    translations!![i].isSelected = true
                    translationAdapter!!.notifyDataSetChanged()
                    transRV!!.scrollToPosition(i)
                }
            }
            // no adapter yet while the page has not loaded
            5 -> translationAdapter?.clearSelection()
            // Type 7 only redraws the rows; any type other than 4, 5 or 7 also repaints the
            // background from the current theme.
            7 -> translationAdapter?.notifyDataSetChanged()
            else -> {
                quranTransLayout!!.setBackgroundColor(Color.parseColor(theme!!.background))
                translationAdapter?.notifyDataSetChanged()

            }
        }
    }

    override fun onFetchDataProgress() {
        progress?.visibility = View.VISIBLE
    }

    override fun onFetchDataError() {
        progress?.visibility = View.GONE
    }

    override fun onFetchDataComplete(data: ArrayList<Translation>?, page: Int) {
        var openPage = 0
        translations = data
        progress?.visibility = View.GONE
        // Both flags must be non-null or the !! throws; selection happens only while audio plays
        // or a search result is being opened.
        if (ctx?.ayahAudioOption?.isPlay!! || ctx?.searchUI?.isSearch!!) {
            val user = PrefUtils.getCurrentUser(ctx)
            val ayah = user?.ayah
            for (i in translations!!.indices) {
                val translation = translations!![i]
                // If several rows match, the last match decides openPage; with no match, openPage
                // stays 0 and the list opens at the top.
                if (ayah!!.ayahNum == translation.ayaNumber && ayah.suraNum == translation.suraNumber) {
                    translations!![i].isSelected = true
                    openPage = i
                }
            }
            // Resetting the search flag keeps the next loaded page from reselecting the ayah.
            ctx?.searchUI?.isSearch = false
        }

        // Each completed fetch creates a new adapter and layout manager over the new list.
        translationAdapter = TranslationAdapter(ctx, translations)
        val mLayoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
        transRV?.layoutManager = mLayoutManager
        transRV?.adapter = translationAdapter
        transRV?.scrollToPosition(openPage)
    }

    companion object {

        @JvmStatic
        fun init(fragVal: Int): QuranTranslationFragment {
            val qTrans = QuranTranslationFragment()

            val args = Bundle()
            args.putInt("val", fragVal)
            qTrans.arguments = args
            return qTrans
        }
    }


}
