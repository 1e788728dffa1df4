/*
 * Lists suras in a RecyclerView shown inside a dialog, with each row giving a sura's name, ayah
 * count and page. A tap on a row triggers an action chosen by the `type` string and the UI
 * language, and then the dialog is dismissed. Names come from one string array, picked once at
 * construction by language. Rows read from `suras`, which starts as the full list and is replaced
 * by the filter. Most click branches cast the context to a specific activity class, so `type` must
 * match the activity hosting the dialog.
 */
package com.pellelix.islamic.adapters

import android.app.Dialog
import android.content.Intent
import android.view.Gravity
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
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.MediaActivity
import com.pellelix.islamic.activities.ResultActivity
import com.pellelix.islamic.activities.TafserActivity
import com.pellelix.islamic.activities.TahajudImagesAct
import com.pellelix.islamic.activities.VirtueActivity
import com.pellelix.islamic.activities.media.RepeatActivity
import com.pellelix.islamic.activities.quran_pages.QuranPagesActivity
import com.pellelix.islamic.activities.quran_pages.QuranTransPagesActivity
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.events.AudioEvents
import com.pellelix.islamic.models.SuraModel
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.services.audios.NormalAudioService
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus

/**
 * `suraList` and `dialog` are forced non-null, so passing null for either throws during
 * construction. A null context also throws, because the names array is then read through `!!`.
 */
class SuraAdapter(
    private val type: String?,
    dialog: Dialog?,
    private val context: BaseActivity?,
    suraList: ArrayList<SuraModel>?
) : RecyclerView.Adapter<SuraAdapter.SuraHolder>(), Filterable {

    /**
     * Indexed by `sura.name - 1`, both when binding a row and when filtering.
     */
    private val suraNames: Array<String>
    /**
     * Read once. Only "ar" and "en" are tested: "ar" selects the Arabic names and the Arabic click
     * branch, and "en" selects plain digits and LTR row layout.
     */
    private val language = context?.language

    private val suraList: ArrayList<SuraModel> = suraList!!
    /**
     * Starts as the same list object as `suraList`. The filter swaps this reference and never
     * modifies `suraList`, so an empty query restores the full list.
     */
    private var suras: ArrayList<SuraModel> = this.suraList
    private val dialog: Dialog = dialog!!


    init {
        // For Arabic, the array is looked up by the resource name through StringUtils. Every other
        // language uses `sura_names_en`.
        suraNames = if (language == "ar")
            StringUtils.getStringArray(context!!, "sura_names")
        else context?.resources?.getStringArray(R.array.sura_names_en)!!
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuraHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_sura, parent, false)
        return SuraHolder(view)
    }


    override fun onBindViewHolder(holder: SuraHolder, index: Int) {
        val sura = suras[index]

        // `sura.name` is 1-based: sura.name 1 reads suraNames[0]. A value outside 1..suraNames.size
        // throws.
        val suraName = suraNames[sura.name - 1]

        holder.suraNameTV.text = suraName
        // Both numbers go through `Tools.converNumToArabic` first. Only for "en" are they replaced
        // by plain strings, so an ayahNum of 286 shows as "286".
        var ayahNum = Tools.converNumToArabic(sura.ayahNum.toString(), false)
        var page = Tools.converNumToArabic(sura.page.toString(), false)

        if (language == "en") {
            ayahNum = sura.ayahNum.toString()
            page = sura.page.toString()
        }
        holder.ayahNumbersTV.text = ayahNum
        holder.pageTV.text = page

        // The listener captures this row's `sura` and `suraName`. Only `ayahLayout` reacts to
        // taps.
        holder.ayahLayout.setOnClickListener {

            val suraNum = sura.number

            // When the language is "ar", the action is chosen by `type`. In every other language,
            // all types jump the translation pager, and "search" also updates its search UI.
            when {
                language == "ar" -> {
                    // For the text types, work happens only when the stored ayah is in a different
                    // sura. Ayah 1 of the tapped sura is then fetched, saved as the current user's
                    // ayah, and the TafserActivity is reset. Tapping the current sura only
                    // dismisses the dialog.
                    if (type == "tafser_text" || type == "erab_text") {
                        val user = PrefUtils.getCurrentUser(context)
                        var ayah = user!!.ayah
                        if (ayah!!.suraNum != sura.number) {
                            val database = DatabaseAccess.getInstance(context!!, null)
                            database.open()

                            // `getAyah` gets the stored ayah's `ayahHelper`, ayah 1, and the
                            // tapped sura number.
                            ayah = database.getAyah(
                                ayah.ayahHelper!!,
                                1,
                                sura.number
                            )
                            database.close()

                            user.ayah = ayah


                            // The new ayah is persisted before `initViews` runs on the activity.
                            PrefUtils.setCurrentUser(user, context)
                            (context as TafserActivity).apply {
                                clearET()
                                search = "0"
                                initViews()
                            }

                        }
                    } else
                        if (type == "search")
                            // A ClassCastException or NullPointerException is swallowed, so a host
                            // that is not QuranPagesActivity or has no searchUI just dismisses. If
                            // `setSura` succeeds but `mPager` is null, the search UI is updated
                            // without any page jump.
                            try {
                                (context as QuranPagesActivity).searchUI!!
                                    .setSura(suraName, suraNum, false)
                                // Pager items are 0-based, so page 1 maps to item 0 and page 50 to
                                // item 49.
                                QuranPagesActivity.mPager!!.currentItem = sura.page - 1

                            } catch (e: ClassCastException) {
                            } catch (e: NullPointerException) {
                            }
                        else {
                            // The "main" type jumps directly only while the static pager exists.
                            // With a null pager, "main" falls through to the `when` below and
                            // reaches its `else`, which calls `goMoshufPage`.
                            if (QuranPagesActivity.mPager != null && type == "main") {
                                QuranPagesActivity.mPager!!.currentItem = sura.page - 1

                            } else {


                                when (type) {
                                    "tafser" -> {

                                        // If the audio service is already running, the request is
                                        // posted on EventBus. Otherwise the service is started
                                        // with the same three values ("play", type, sura) as
                                        // intent extras.
                                        if (Tools.isAudioServiceRunning(
                                                context!!,
                                                NormalAudioService::class.java
                                            )
                                        ) {
                                            val audioEvents = AudioEvents()
                                            audioEvents.play = "play"
                                            audioEvents.type = type
                                            audioEvents.suraNumber = suraNum
                                            EventBus.getDefault().post(audioEvents)
                                        } else {
                                            val intent =
                                                Intent(
                                                    context,
                                                    NormalAudioService::class.java
                                                )
                                            intent.putExtra("play", "play")

                                            intent.putExtra("type", type)
                                            intent.putExtra("sura", suraNum)
                                            context?.startService(intent)
                                        }


                                    }
                                    "tahajud" -> {
                                    }
                                    "tahajud_img" -> {
                                        // Ayah 1 of the tapped sura is fetched only for its
                                        // `pageNum`, which the TahajudImagesAct scrolls to. Unlike
                                        // the tafser text branch, nothing is saved to preferences.
                                        val user = PrefUtils.getCurrentUser(context)
                                        var ayah = user!!.ayah
                                        val database = DatabaseAccess.getInstance(context!!, null)
                                        database.open()
                                        ayah = database.getAyah(
                                            ayah!!.ayahHelper!!,
                                            1,
                                            sura.number
                                        )
                                        database.close()

                                        context?.apply {
                                            (this as TahajudImagesAct).scrollToPosition(ayah.pageNum)
                                        }
                                    }
                                    "meaning_textsura", "reason_textsura" -> {
                                        // Inside ResultActivity, the sura is added in place, with
                                        // its number passed as a String. Anywhere else, a new
                                        // ResultActivity starts with the type and an Int sura
                                        // extra.
                                        var currentActivity = context?.current_activity
                                        if (currentActivity == ResultActivity.TAG_RESULTS_ACT)
                                        {
                                            (context as ResultActivity).addItem(sura.number.toString(), true)
                                        }
                                        else   {val intent = Intent(context, ResultActivity::class.java)
                                            intent.putExtra("type", type)
                                            intent.putExtra("sura", sura.number)
                                            context?.startActivity(intent)
                                        }
                                    }

                                    "sura_audio", "tafser_audio" -> {


                                        (context as MediaActivity).changeTrack(suraNum)
                                    }
                                    "virtue" -> {
                                        val intent = Intent(context, VirtueActivity::class.java)
                                        // Here the "type" extra is the Int 2, not the adapter's
                                        // type string.
                                        intent.putExtra("type", 2)
                                        intent.putExtra("sura", suraNum)
                                        context?.startActivity(intent)
                                    }
                                    "repeat_start_sura" -> {
                                        (context as RepeatActivity).changeStartSura(sura)
                                    }
                                    "repeat_end_sura" -> {
                                        (context as RepeatActivity).changeEndSura(sura)
                                    }
                                    else -> context?.goMoshufPage(sura.page - 1, false, 0)
                                }

                            }
                        }
                }

                (type == "search") -> {
                    (context as QuranTransPagesActivity).searchUI!!
                        .setSura(suraName, suraNum, false)
                    // Unlike the Arabic search branch, no exception is caught here. The host must
                    // be QuranTransPagesActivity with a non-null searchUI. Only the pager is
                    // null-checked.
                    if (QuranTransPagesActivity.mPager != null)
                        QuranTransPagesActivity.mPager!!.currentItem = sura.page - 1
                }


                else -> {
                    if (QuranTransPagesActivity.mPager != null)
                        QuranTransPagesActivity.mPager!!.currentItem = sura.page - 1
                }
            }

            // Runs after every branch that completes, including the empty "tahajud" case and the
            // no-op tafser case.
            dialog.dismiss()
        }

    }


    /**
     * Counts the filtered list, not `suraList`.
     */
    override fun getItemCount(): Int {
        return suras.size
    }

    /**
     * Inner class, so it can read the adapter's `language` and `context`.
     */
    inner class SuraHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var suraNameTV: TextView = itemView.findViewById(R.id.suraNameTV)
        var ayahNumbersTV: TextView = itemView.findViewById(R.id.ayahNumbersTV)
        var pageTV: TextView = itemView.findViewById(R.id.pageTV)

        var ayahNumbersTV1: TextView = itemView.findViewById(R.id.ayahNumbersTV1)
        var pageTV1: TextView = itemView.findViewById(R.id.pageTV1)

        var ayahLayout: LinearLayout = itemView.findViewById(R.id.ayahLayout)
        var pageLayout: LinearLayout = itemView.findViewById(R.id.pageLayout)

        var arrowImg: ImageView = itemView.findViewById(R.id.arrowImg)


        init {

            // Only English changes the inflated layout: LTR direction, right-aligned page layout,
            // English labels and a right arrow. Arabic keeps the XML defaults.
            if (language == "en") {
                ayahLayout.layoutDirection = View.LAYOUT_DIRECTION_LTR


                pageLayout.gravity = Gravity.RIGHT
                ayahNumbersTV1.text = "Number Of Ayah"
                pageTV1.text = "Page"


                // `context!!` holds here because the constructor has already thrown for a null
                // context.
                Glide.with(context!!).load(R.drawable.right_arrow).into(arrowImg)

            }
        }

    }

    /**
     * Android runs `performFiltering` on a worker thread and `publishResults` on the UI thread.
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                // An empty query returns `suraList` itself, not a copy.
                val filtered = if (charString.isEmpty()) {
                    suraList
                } else {
                    val filteredList = ArrayList<SuraModel>()
                    for (sura in suraList) {

                        // Matching uses the same names array as the display, lowercased in the
                        // default locale. For example, the query "AL" keeps every sura whose
                        // displayed name contains "al" in any case, and list order is preserved.
                        if (suraNames[sura.name - 1].toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(sura)
                        }
                    }
                    filteredList
                }

                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // The cast relies on `performFiltering` always storing an ArrayList of SuraModel.
                // `notifyDataSetChanged` then rebinds every visible row against the new list.
                suras = filterResults.values as ArrayList<SuraModel>
                notifyDataSetChanged()
            }
        }
    }


}
