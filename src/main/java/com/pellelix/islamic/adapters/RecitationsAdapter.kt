/*
 * Binds either a list of recitations or a list of media items into RecyclerView rows, picking the
 * row layout and click behaviour from the type and recUi values set by one of two constructors. In
 * recitation mode a click stores the chosen recitation in the current user's saved ayah helper,
 * using the teacher slot when type is 3. It then rebinds every row so the check mark follows the
 * new choice, and lets the hosting activity react according to its current_activity name. In media
 * mode a click passes the media to MediaActivity. The filter searches the full list kept at
 * construction and swaps only the displayed list, so an empty query brings every row back.
 */
package com.pellelix.islamic.adapters

import android.app.Dialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import com.pellelix.islamic.activities.media.RepeatActivity
import com.pellelix.islamic.activities.quran_pages.QuranPagesActivity
import com.pellelix.islamic.activities.quran_pages.QuranTransPagesActivity
import com.pellelix.islamic.models.Media
import com.pellelix.islamic.models.Recitation
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.MoshufUtils

import de.hdodenhof.circleimageview.CircleImageView

class RecitationsAdapter: RecyclerView.Adapter<RecitationsAdapter.RecitationsHolder>, Filterable {
    private lateinit var ctx: BaseActivity
    /**
     * Rows currently displayed. The filter replaces this with its results, while recitationsList
     * keeps the full list from the constructor.
     */
    private var recitations: ArrayList<Recitation>? = null
    private var dialog: Dialog? = null
    /**
     * 2 means media mode and 3 means the teacher recitation slot. Any other value writes the main
     * recitation slot, and the value is also passed on to goMoshauf.
     */
    private var type = 0
    private var recUi = 0 // 1 button ui 2 recitation UI
    private var recitationsList: ArrayList<Recitation>? = null
    private var buttonDialog: Dialog? = null
    private var medias: ArrayList<Media>? = null
    private var mediaList: ArrayList<Media>? = null

    /**
     * Constructor for recitation mode. If the list is empty, the index exception from the debug
     * log is caught, so only the log line is skipped.
     */
    constructor(recUi: Int, type: Int, dialog: Dialog?, buttonDialog: Dialog?, ctx: BaseActivity, recitations: ArrayList<Recitation>?) {
        this.recitations = recitations
        recitationsList = recitations
        this.ctx = ctx
        if (dialog != null) {
            this.dialog = dialog
        }
        this.type = type
        this.recUi = recUi
        this.buttonDialog = buttonDialog
        try {
            val rec = recitations!![0]
            Log.d("complete444", "adapter   " + rec.sheikhName)
        } catch (e: IndexOutOfBoundsException) {
        }
    }

    /**
     * Constructor for media mode. recUi stays 0, so the row_recitation layout is chosen because
     * type is 2.
     */
    constructor(ctx:BaseActivity, media:ArrayList<Media>?, dialog: Dialog){
        this.ctx = ctx
        medias = media
        mediaList = media
        type = 2
        this.dialog = dialog
    }

    /**
     * type 2 or recUi 2 selects row_recitation and recUi 1 selects row_button. Any other
     * combination leaves view null, so the non-null assertion throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecitationsHolder {
        var view: View? = null
        if (recUi == 2 || type == 2) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.row_recitation, parent, false)
        } else if (recUi == 1) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.row_button, parent, false)
        }
        return RecitationsHolder(view!!)
    }

    override fun onBindViewHolder(holder:RecitationsHolder, position: Int) {
        if (type == 2){
            val media: Media = medias!![position]
            val name = media.name
            val rawia = media.rewaya

            holder.itemView.findViewById<TextView>(R.id.nameTV)!!.setText(name)
            holder.itemView.findViewById<TextView>(R.id.rewaiaTV)!!.setText("- $rawia")
            val image = R.drawable.ic_user
            Glide.with(ctx).load(image).apply(ctx.options)
                .into(holder.itemView.findViewById<CircleImageView>(R.id.profileIV))
            holder.itemView.findViewById<LinearLayout>(R.id.recitationLayout)!!.setOnClickListener{
                (ctx as MediaActivity).changePlayList(media)
                if (dialog != null)
                    dialog!!.dismiss()
            }
        }else {
            val recitation = recitations!![position]
            // Any language id other than -1 shows the translated fields and -1 shows the original
            // ones. The filter applies the same rule, so a search matches the name the user
            // actually sees.
            val currentLangId = PrefUtils.getAppLanguageID(ctx)
            val name: String? =
                if (currentLangId != -1) recitation.sheikhNameTranslate else recitation.sheikhName
            val rawia: String? =
                if (currentLangId != -1) recitation.rewaiaTranslate else recitation.rewaia
            val category: String? =
                if (currentLangId != -1) recitation.categoryTranslate else recitation.category
            if (recUi == 2) {
                val user = PrefUtils.getCurrentUser(ctx)
                // In the teacher slot case (type 3), the saved teacher recitation replaces the
                // main one as the value to compare against.
                var res = user!!.ayah!!.ayahHelper!!.recitation
                if (type == 3)
                    res = PrefUtils.getCurrentUser(ctx)!!.ayah!!.ayahHelper!!.recitationTeacher
                // A row is checked only when sheikhId, category and rewaia all equal the saved
                // recitation. If nothing is saved, the NullPointerException is caught and the
                // recycled row keeps whatever check mark visibility it had before.
                try {
                    if (res!!.sheikhId == recitation.sheikhId && res.category == recitation.category && res.rewaia == recitation.rewaia)
                            holder.itemView.findViewById<ImageView>(R.id.correctImg).visibility = View.VISIBLE

                        else
                            holder.itemView.findViewById<ImageView>(R.id.correctImg).visibility = View.GONE

                } catch (e: NullPointerException) {
                }
                holder.itemView.findViewById<TextView>(R.id.nameTV)!!.text = name
                holder.itemView.findViewById<TextView>(R.id.rewaiaTV)!!.text = " - $rawia - $category"
                val image = R.drawable.ic_user
                Glide.with(ctx).load(image).into(holder.itemView.findViewById<CircleImageView>(R.id.profileIV))
                holder.itemView.findViewById<LinearLayout>(R.id.recitationLayout)!!.setOnClickListener {
                    recClickResult(recitation)
                }
            } else if (recUi == 1) {
                holder.itemView.findViewById<Button>(R.id.rowBtn).text = name
                holder.itemView.findViewById<Button>(R.id.rowBtn).setOnClickListener {
                    recClickResult(recitation)
                    // The button UI also closes buttonDialog, which must therefore be set in this
                    // mode.
                    buttonDialog!!.dismiss()
                }
            }
        }

    }

    /**
     * Saves the choice into the current user and writes it back through PrefUtils, then acts based
     * on the host activity.
     */
    private fun recClickResult(recitation: Recitation?) {
        val user = PrefUtils.getCurrentUser(ctx)
        if (type == 3) user!!.ayah!!.ayahHelper!!.recitationTeacher = recitation else user!!.ayah!!.ayahHelper!!.recitation = recitation
        PrefUtils.setCurrentUser(user, ctx)
        // Rebinds every row so onBindViewHolder moves the check mark to the recitation just saved.
        notifyDataSetChanged()
        // The branch is chosen by comparing the current_activity string. An activity name matching
        // none of these branches only saves the choice and leaves the dialog open.
        if (ctx.current_activity == "MainActivity") {
            ctx.goMoshauf(true, type, MoshufUtils.HAFS)
            if (dialog != null) dialog!!.dismiss()
        } else if (ctx.current_activity == "QuranPagesActivity") {
            // ayahAudioOption may be null, so play and initViews run only when it exists.
            if ((ctx as QuranPagesActivity).ayahAudioOption != null) (ctx as QuranPagesActivity).ayahAudioOption!!.play("ayah")
            if ((ctx as QuranPagesActivity).ayahAudioOption != null) (ctx as QuranPagesActivity).ayahAudioOption!!.initViews()
            if (dialog != null) dialog!!.dismiss()
        } else if (ctx.current_activity == "QuranTransPagesActivity") {
            if ((ctx as QuranTransPagesActivity).ayahAudioOption != null) (ctx as QuranTransPagesActivity).ayahAudioOption!!.play(
                "ayah"
            )
            if ((ctx as QuranTransPagesActivity).ayahAudioOption != null) (ctx as QuranTransPagesActivity).ayahAudioOption!!.initViews()
            if (dialog != null) dialog!!.dismiss()
        } else if (ctx.current_activity == "RepeatActivity") {
            (ctx as RepeatActivity).changeRec(recitation!!)
            if (dialog != null) {
                dialog!!.dismiss()
            }
        }
    }

    /**
     * Counts the list for the current mode, and a null list counts as 0. After filtering, this is
     * the size of the filtered list.
     */
    override fun getItemCount(): Int {
        return if (type == 2)
            if (medias != null) medias!!.size else 0
        else
            if (recitations != null) recitations!!.size else 0
    }

    inner class RecitationsHolder(itemView:View): RecyclerView.ViewHolder(itemView) {}

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * An empty query returns the full list. Otherwise each row is kept when its lowercased
             * name contains the lowercased query; for example, the query "ab" keeps a row named
             * "Abdul" because "abdul" contains "ab".
             */
            protected override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                val filterResults: FilterResults = FilterResults()
                if (charString.length == 0) {
                  if (type==2) filterResults.values = mediaList else filterResults.values = recitationsList
                } else {
                    if (type == 2){
                        val filteredList: ArrayList<Media> = ArrayList()
                        for (row in mediaList!!) {
                            if (row.name!!.toLowerCase().contains(charString.toLowerCase()))
                                filteredList.add(row)
                        }
                        filterResults.values = filteredList
                    }
                    else {
                        val filteredList: ArrayList<Recitation> = ArrayList()
                        val currentLangId = PrefUtils.getAppLanguageID(ctx)
                        for (row in recitationsList!!) {
                            // name match condition, on the name the row shows
                            if ((if (currentLangId != -1) row.sheikhNameTranslate else row.sheikhName)!!.toLowerCase().contains(charString.toLowerCase()))
                                filteredList.add(row)
                        }
                        filterResults.values = filteredList
                    }
                }
                return filterResults
            }

            /**
             * Casts the values back to the list type of the current mode, makes that the displayed
             * list and rebinds all rows.
             */
            protected override fun publishResults(
                charSequence: CharSequence,
                filterResults: FilterResults
            ) {
                try {
                    if (type == 2) medias = filterResults.values as ArrayList<Media> else recitations = filterResults.values as ArrayList<Recitation>
                    notifyDataSetChanged()
                } catch (e: TypeCastException) {
                }
            }
        }
    }
}
