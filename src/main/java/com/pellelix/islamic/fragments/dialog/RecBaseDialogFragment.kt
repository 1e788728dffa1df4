/*
 * Base dialog for recitation lists: onCreate applies the full-screen theme and creates the empty
 * shared recitations list and a vertical layout manager. Subclasses bind recitationsRV and
 * progress before calling getRecitations. That method builds a RecitationsAdapter over the list
 * and hands a Retrofit call to ListController, which reports back through the FetchDataListener
 * callbacks below. Progress shows during the fetch and hides on error or success.
 */
package com.pellelix.islamic.fragments.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.adapters.RecitationsAdapter
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.controller.FetchDataListener
import com.pellelix.islamic.controller.ListController
import com.pellelix.islamic.models.Recitation
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.DownloadUtils
import retrofit2.Call

open class RecBaseDialogFragment : DialogFragment(), FetchDataListener<Recitation> {
    @JvmField
    var recitationsRV: RecyclerView? = null
    @JvmField
    var recitations: ArrayList<Recitation>? = null
    @JvmField
    var recitationsAdapter: RecitationsAdapter? = null
    @JvmField
    var ctx: BaseActivity? = null
    @JvmField
    var progress: ProgressBar? = null
    var layoutManager: LinearLayoutManager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar)
        ctx = activity as BaseActivity?
        recitations = ArrayList()
        layoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
    }

    fun getRecitations(ui: Int, type: Int, buttonDialog: Dialog?) {
        // The adapter gets this fragment's dialog plus the optional buttonDialog, and it is built
        // over the same recitations list that onFetchDataComplete later fills.
        recitationsAdapter = RecitationsAdapter(ui, type, dialog, buttonDialog, ctx!!, recitations)
        val controller = ListController(this)
        val appLanguageID: Int = PrefUtils.getAppLanguageID(ctx)
        // A type of 3 selects the teacher recitation endpoint and any other value the general one;
        // both are keyed by the app language ID from preferences.
        val call: Call<JsonElement> = if (type != 3) APIClient.getClient().recitationByAyah(appLanguageID) else (APIClient.getClient().recitationByAyahTeacher(appLanguageID))
        val context = requireContext()
        val listType = object : TypeToken<List<Recitation?>?>() {}.type
        controller.fetch(context, listType, call, DownloadUtils.AYAH_STORAGE_PATH)
    }

    override fun onFetchDataProgress() {
        if (progress != null) progress!!.visibility = View.VISIBLE
    }

    override fun onFetchDataError() {
        if (progress != null) progress!!.visibility = View.GONE
    }

    override fun onFetchDataComplete(recitors: ArrayList<Recitation>?, page: Int) {
        if (recitors != null) {
            // Results are appended, not replacing earlier items, and the adapter is attached only
            // here. The RecyclerView therefore stays empty until the first non-null result, and a
            // null result leaves the progress bar as it was.
            recitations?.addAll(recitors)
            recitationsRV?.layoutManager = layoutManager
            recitationsRV?.adapter = recitationsAdapter
            if (progress != null) progress!!.visibility = View.GONE
        }
    }

}
