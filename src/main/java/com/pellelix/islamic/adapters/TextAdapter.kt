/*
 * A RecyclerView adapter that runs in one of three modes, set by the constructor used: a language
 * list with flags and a check mark, a list of plain texts whose click meaning comes from the type
 * string, or a list of azkar categories. onBindViewHolder and getItemCount pick the mode by
 * testing languages, then texts, then azkarCategoryList or type. Row clicks store the choice on
 * the saved user through PrefUtils, call methods on the host activity cast to a specific class, or
 * move a static Quran pager to a page. Choosing an app language runs fetchOfflineLists, which
 * hands its parsed maps to fetchOfflineMainScreenLists. That second method stores everything as
 * one OfflineLists. Filtering applies only to the language list and keeps languagesList as the
 * unfiltered source.
 */
package com.pellelix.islamic.adapters

import android.app.Dialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.JsonElement
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.MainActivity
import com.pellelix.islamic.activities.media.RepeatActivity
import com.pellelix.islamic.activities.quran_pages.QuranPagesActivity
import com.pellelix.islamic.activities.quran_pages.QuranTransPagesActivity
import com.pellelix.islamic.activities.texts.AzkarActivity
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.models.AzkarCategory
import com.pellelix.islamic.models.Language
import com.pellelix.islamic.models.MainItemTranslate
import com.pellelix.islamic.models.OfflineLists
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools

import java.util.Locale

import org.json.JSONArray
import org.json.JSONException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements Filterable so a search box can narrow the language rows; the other modes do not use
 * the filter.
 */
class TextAdapter : RecyclerView.Adapter<TextAdapter.LanguageHolder>, Filterable {

    /**
     * Rows for azkar mode, read only when languages and texts are both null.
     */
    private var azkarCategoryList: ArrayList<AzkarCategory>? = null
    /**
     * Chooses the row layout ("azkar" uses row_text2) and the action a text row performs when
     * clicked.
     */
    private var type: String? = null
    /**
     * The host activity; clicks cast it to RepeatActivity, AzkarActivity or a Quran pages activity
     * depending on type. If the language constructor receives null it stays unassigned, and any
     * later read throws UninitializedPropertyAccessException.
     */
    lateinit var ctx: BaseActivity
    private var dialog: Dialog? = null
    private var texts: Array<String>? = null
    private var languages: ArrayList<Language>? = null
    private var isSelectAppLanguage = false
    /**
     * The full language list. The constructor stores the same list object here and in languages;
     * the filter then swaps languages for a new list, or back to this one.
     */
    private var languagesList: ArrayList<Language>? = null

    /**
     * Language mode; isSelectAppLanguage picks between the app interface language and the ayah
     * translation language.
     */
    constructor(languages: ArrayList<Language>?, ctx: BaseActivity?, isSelectAppLanguage: Boolean) {
        this.languages = languages
        this.isSelectAppLanguage = isSelectAppLanguage

        this.languagesList = languages

        if (ctx != null) {
            this.ctx = ctx
        }
    }

    /**
     * Text mode; ctx!! throws at once if the host activity is null.
     */
    constructor(dialog: Dialog?, texts: Array<String>?, type: String?, ctx: BaseActivity?) {
        this.texts = texts
        this.type = type
        this.ctx = ctx!!
        this.dialog = dialog
    }

    /**
     * Azkar mode, normally built with type "azkar" so the matching layout and bind branch are
     * used.
     */
    constructor(
        dialog: Dialog?,
        azkarCategoryList: ArrayList<AzkarCategory>?,
        type: String?,
        ctx: BaseActivity?
    ) {
        this.azkarCategoryList = azkarCategoryList
        this.type = type
        this.ctx = ctx!!
        this.dialog = dialog
    }

    /**
     * Both row layouts must contain all four ids, since the properties are non-null and are
     * assigned when the holder is built.
     */
    inner class LanguageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTV: TextView = itemView.findViewById(R.id.titleTV)
        val flagIV: ImageView = itemView.findViewById(R.id.flagIV)
        val textLayout: LinearLayout = itemView.findViewById(R.id.textLayout)
        val correctImg: ImageView = itemView.findViewById(R.id.correctImg)

    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): LanguageHolder {
        val view: View = try {
            if (type == "azkar") {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_text2, parent, false)
            } else {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_text, parent, false)
            }
        } catch (e: NullPointerException) {
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_text, parent, false)
        }

        return LanguageHolder(view)
    }

    /**
     * The selected language gets a check mark by comparing ids with the stored user, and clicks
     * rebind the whole list so the mark moves.
     */
    override fun onBindViewHolder(holder: LanguageHolder, i: Int) {
        if (languages != null) {
            val language = languages!![i]
            try {
                // Translation mode compares against user.ayah.ayahHelper.language, and
                // app-language mode compares against user.appLanguage.
                if (!isSelectAppLanguage) {
                    val user = PrefUtils.getCurrentUser(ctx)
                    if (user?.ayah?.ayahHelper?.language != null && user.ayah?.ayahHelper?.language!!.id == language.id) {
                        holder.correctImg.visibility = View.VISIBLE
                    } else {
                        holder.correctImg.visibility = View.GONE
                    }
                } else if (isSelectAppLanguage) {
                    holder.flagIV.visibility = View.GONE
                    val user = PrefUtils.getCurrentUser(ctx)
                    if (user?.appLanguage != null && user.appLanguage!!.id == language.id) {
                        holder.correctImg.visibility = View.VISIBLE
                    } else {
                        holder.correctImg.visibility = View.GONE
                    }
                }

                // The flag path is appended to a fixed base URL; any NullPointerException in this
                // block hides the check mark instead.
                Glide.with(ctx).load("http://api.app.example/" + language.flagImage)
                    .into(holder.flagIV)
            } catch (e: NullPointerException) {
                holder.correctImg.visibility = View.GONE
            }

            holder.titleTV.text = language.title
            // The click reads the user again at this point, so it saves the latest stored state
            // with only the language changed.
            holder.textLayout.setOnClickListener {
                val user = PrefUtils.getCurrentUser(ctx)
                if (!isSelectAppLanguage) {
                    user?.ayah?.ayahHelper?.language = language

                    PrefUtils.setCurrentUser(user, ctx)
                    val intent = Intent(ctx, QuranTransPagesActivity::class.java)

                    notifyDataSetChanged()
                    // The translated pages screen opens only from MainActivity; from any other
                    // host, the choice is saved and the list is redrawn.
                    if (ctx is MainActivity) {
                        ctx.startActivity(intent)
                    }
                } else if (isSelectAppLanguage) {
                    user?.appLanguage = language
                    PrefUtils.setCurrentUser(user, ctx)
                    notifyDataSetChanged()
                    // Saving the app language also downloads that language's translated lists for
                    // offline use.
                    fetchOfflineLists()
                }

            }
        } else if (texts != null) {
            holder.flagIV.visibility = View.GONE
            // For the repeat-count types, position i stands for i + 1 times. For example, position
            // 0 shows "one_time", position 1 shows "two_times", and position 4 shows the converted
            // digit 5 followed by "times".
            if (type!!.contains("repeat")) {
                if ((type == "repeat_start_ayah") || (type == "repeat_end_ayah")) {
                    holder.titleTV.text =
                        StringUtils.getString(ctx, "ayah") + "  " + texts!![i]
                } else if ((type == "repeat_repeat_number") || (type == "repeat_playlist_repeat_number")) {
                    when (i) {
                        0 -> {
                            holder.titleTV.text =
                                StringUtils.getString(ctx, "one_time")
                        }
                        1 -> {
                            holder.titleTV.text =
                                StringUtils.getString(ctx, "two_times")
                        }
                        else -> {
                            holder.titleTV.text =
                                (Tools.converNumToArabic(
                                    "" + (i + 1),
                                    false
                                ) + " " + StringUtils.getString(ctx, "times"))
                        }
                    }
                }

            } else {
                holder.titleTV.text = texts!![i]
            }
            // Most types turn the zero-based position into a one-based value before passing it on,
            // while "waiting" passes the raw position.
            holder.textLayout.setOnClickListener {
                if (type != null) {
                    when (type) {
                        "waiting" -> {
                            (ctx as RepeatActivity).changeWaiting(i)
                        }
                        "repeat_repeat_number" -> {
                            (ctx as RepeatActivity).changeRep(i + 1)
                        }
                        "repeat_start_ayah" -> {
                            (ctx as RepeatActivity).changeStartAyah(i + 1)
                        }
                        "repeat_end_ayah" -> {
                            (ctx as RepeatActivity).changeEndAyah(i + 1)
                        }
                        "juza_list" -> {
                            // Juz runs 1..30; for example, juz 3 gives (3 - 1) * 20 + 2 = 42, and
                            // juz 30 gives 582.
                            val juz = i + 1
                            if ((juz >= 1) && (juz < 31)) {
                                // Each juz after the first spans 20 pages, starting at page 2
                                val page = if (juz != 1) {
                                    (juz - 1) * 20 + 2
                                } else {
                                    1
                                }
                                moveToPage(page, juz)
                            }
                        }
                        "hizb_list" -> {
                            // For example, hizb 5 gives "4" + "2" = 42, and hizb 60 gives 592. As
                            // a result, hizb 2k+1 opens on the same page as juz k+1, such as hizb
                            // 3 and juz 2 on page 22.
                            val hizb = i + 1
                            if ((hizb in 1..60)) {
                                // Start page is the previous hizb index followed by the digit 2
                                val page = if (hizb != 1) {
                                    Integer.valueOf((hizb - 1).toString() + "2")
                                } else {
                                    1
                                }
                                moveToPage(page, hizb)
                            }
                        }
                        "page_list" -> {
                            val page = i + 1
                            // A page is its own number, so the page number is also passed as the
                            // label for clearAll.
                            moveToPage(page, page)
                        }
                        "repeat_playlist_repeat_number" -> {
                            (ctx as RepeatActivity).changePlaylistRep(i + 1)
                        }
                    }
                }
                // The dialog closes after every text click, including types that match no branch.
                if (dialog != null) {
                    dialog!!.dismiss()
                }
            }
        } else if (type == "azkar") {
            val azkarCategory = azkarCategoryList!![i]
            holder.flagIV.visibility = View.GONE
            holder.titleTV.text = azkarCategory.title
            holder.textLayout.setOnClickListener {

                // If the host already is AzkarActivity, it reloads in place with the new category.
                // If not, the failed cast drops to a fresh AzkarActivity, started with "type" and
                // "name" extras after all audio services stop.
                try {
                    val azkarActivity = ctx as AzkarActivity
                    azkarActivity.type = azkarCategory.id
                    azkarActivity.name = azkarCategory.title
                    azkarActivity.initViews()
                } catch (e: ClassCastException) {
                    ctx.stopAllAudioServices()
                    val intent = Intent(ctx, AzkarActivity::class.java)
                    intent.putExtra("type", azkarCategory.id)
                    intent.putExtra("name", azkarCategory.title)
                    ctx.startActivity(intent)
                }

                if (dialog != null) {
                    dialog!!.dismiss()
                }
            }
        }
    }

    /**
     * This is the second step after fetchOfflineLists. It fetches the main menu items for the
     * language and saves them together with the title maps already parsed.
     */
    private fun fetchOfflineMainScreenLists(
        titlesList: HashMap<String, Array<String>>,
        title: HashMap<String, String>,
        languageId: Int
    ) {

        if (Tools.isNetworkOnline(ctx)) {
            var mainItemsTranslate: Array<MainItemTranslate>? = null
            APIClient.getClient().mainMenuOfflineLists(languageId)
                .enqueue(object : Callback<JsonElement> {
                    override fun onResponse(
                        call: Call<JsonElement>,
                        response: Response<JsonElement>
                    ) {
                        try {
                            if (response.isSuccessful) {
                                // The Gson body is turned back into text and parsed again with
                                // org.json; each element needs translate.isActive, iconId and
                                // translate.nameTranslate.
                                val obj = JSONArray("" + response.body())
                                mainItemsTranslate = Array(obj.length()) {

                                    val isActive =
                                        obj.getJSONObject(it).getJSONObject("translate")
                                            .getBoolean("isActive")
                                    val iconId =
                                        obj.getJSONObject(it).getInt("iconId")
                                    val nameTranslate =
                                        obj.getJSONObject(it).getJSONObject("translate")
                                            .getString("nameTranslate")

                                    MainItemTranslate(isActive, iconId, nameTranslate)
                                }
                            }
                        } catch (e: JSONException) {
                        }

                        // This runs after an unsuccessful response or a JSONException as well,
                        // with mainItemsTranslate still null, so the titles are stored even
                        // without menu items.
                        val offlineLists = OfflineLists(title, titlesList, mainItemsTranslate)
                        PrefUtils.setCurrentOfflineLists(offlineLists, this@TextAdapter.ctx)

                        this@TextAdapter.ctx.cancelProgressDialog()
                    }

                    override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                        this@TextAdapter.ctx.cancelProgressDialog()
                    }
                })
        } else {
            if (dialog != null) {
                dialog!!.dismiss()
            }
        }
    }

    /**
     * A language id of -1 clears the stored lists without any network call. Otherwise a progress
     * dialog stays up through both requests and is cancelled by their success and failure
     * callbacks.
     */
    private fun fetchOfflineLists() {
        val languageId = PrefUtils.getAppLanguageID(ctx)

        if (languageId == -1) {
            PrefUtils.clearCurrentOfflineLists(ctx)
        } else {
            if (Tools.isNetworkOnline(ctx)) {
                ctx.showProgressDialog()
                APIClient.getClient().offlineLists(languageId)
                    .enqueue(object : Callback<JsonElement> {
                        override fun onResponse(
                            call: Call<JsonElement>,
                            response: Response<JsonElement>
                        ) {
                            try {
                                if (response.isSuccessful) {
                                    val obj = JSONArray("" + response.body())
                                    val listsTitles = HashMap<String, Array<String>>()
                                    val title = HashMap<String, String>()
                                    // Each element has a "key" string and a "value" array of
                                    // objects with "valueTranslate". An empty "value" array goes
                                    // into listsTitles as an empty array.
                                    for (i in 0 until obj.length()) {
                                        val jsonObject = obj.getJSONObject(i)
                                        val value = jsonObject.getJSONArray("value")
                                        val key = jsonObject.getString("key")

                                        // A single translated value is a title, several form a list
                                        if (value.length() == 1) {
                                            val valueTranslate =
                                                value.getJSONObject(0).getString("valueTranslate")
                                            title[key] = valueTranslate
                                        } else {
                                            val values = Array(value.length()) {
                                                value.getJSONObject(it).getString("valueTranslate")
                                            }
                                            listsTitles[key] = values
                                        }
                                    }

                                    // The progress dialog is left open here on purpose, since
                                    // fetchOfflineMainScreenLists cancels it when its own request
                                    // ends.
                                    fetchOfflineMainScreenLists(listsTitles, title, languageId)
                                } else this@TextAdapter.ctx.cancelProgressDialog()
                            } catch (e: JSONException) {
                                this@TextAdapter.ctx.cancelProgressDialog()
                            }
                        }

                        override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                            this@TextAdapter.ctx.cancelProgressDialog()
                        }
                    })
            } else {
                if (dialog != null) {
                    dialog!!.dismiss()
                }
            }
        }
    }

    /**
     * Pages outside 1..604 are ignored, and the pager index is page - 1. A host language of "en"
     * selects the translation pager; every other value selects the Arabic pager.
     */
    private fun moveToPage(page: Int, num: Int) {
        if ((page in 1..604)) {
            try {
                val act: BaseActivity
                if (ctx.language == "en") {
                    // The static pager moves before the cast. If the host has a different class,
                    // the pager still changes, but the ClassCastException skips clearAll.
                    QuranTransPagesActivity.mPager?.currentItem = page - 1
                    act = ctx as QuranTransPagesActivity

                    act.searchUI?.clearAll(type, "" + num)
                } else {
                    QuranPagesActivity.mPager?.currentItem = page - 1
                    act = ctx as QuranPagesActivity

                    act.searchUI?.clearAll(type, "" + num)
                }
            } catch (ignored: ClassCastException) {
            } catch (ignored: NullPointerException) {
            }
        }
    }

    /**
     * The checks follow the same order as onBindViewHolder, so a null type with null languages
     * reads texts.
     */
    override fun getItemCount(): Int {
        return when {
            languages != null -> {
                languages!!.size
            }
            type != "azkar" -> {
                texts!!.size
            }
            else -> {
                azkarCategoryList!!.size
            }
        }
    }

    /**
     * This is meant for language mode only. In the other modes languagesList is null, so a
     * non-empty query throws at languagesList!!.
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * An empty query restores the full list. Otherwise it keeps a case-insensitive
             * substring match, using Locale.ROOT. A row with a null title makes !! throw
             * NullPointerException. languages is assigned only in publishResults, on the main
             * thread.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                val filterResults = FilterResults()
                if (charString.isEmpty()) {
                    filterResults.values = languagesList
                } else {
                    val filteredList: ArrayList<Language> = ArrayList()
                    for (row in languagesList!!) {
                        if (row.title?.toLowerCase(Locale.ROOT)
                                ?.contains(charString.toLowerCase(Locale.ROOT))!!
                        ) {
                            filteredList.add(row)
                        }
                    }
                    filterResults.values = filteredList
                }
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // An empty query puts back the original languagesList object, and any other query
                // installs the newly built list.
                languages = filterResults.values as ArrayList<Language>
                notifyDataSetChanged()
            }
        }
    }
}
