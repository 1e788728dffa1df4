/*
 * Shows each stored Quran-completion plan as a card: its name, verse, start date, duration, a
 * progress circle of the current page out of 604, and the next and previous portion numbers. A
 * click opens the reader at the plan's page, and a swipe-style removeItem deletes the plan from
 * the database and cancels its reminder. `conclusions` is the list on screen, while
 * `conclusionList` keeps the full set the filter searches. Both start as the same ArrayList
 * object. The filter swaps `conclusions` for a new list, so removals must update both.
 */
package com.pellelix.islamic.adapters

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import at.grabner.circleprogress.CircleProgressView

import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.models.Conclusion
import com.pellelix.islamic.notification.NotificationScheduler
import com.pellelix.islamic.receiver.AlarmReceiver
import com.pellelix.islamic.utils.ConclusionUtils
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools

class ConclusionAdapter(private val ctx: BaseActivity?, private var conclusions: ArrayList<Conclusion>) : RecyclerView.Adapter<ConclusionAdapter.ConclusionHolder>(), Filterable {

    /**
     * Loaded once in init and reused for every ayah row, so the font asset is not read again on
     * each bind.
     */
    private val face: Typeface
    /**
     * Full unfiltered list. It stays the same object, and only removeItem changes its contents.
     */
    private val conclusionList : ArrayList<Conclusion>
    private val databaseAccess: DatabaseAccess
    private val conclusionUtils: ConclusionUtils

    init {
        this.conclusionList = conclusions
        // `ctx` is nullable in the signature, but a null value throws here, so the adapter cannot
        // be built without an activity.
        face = Typeface.createFromAsset(ctx!!.assets, "Fonts/UthmanicHafs1B Ver12.otf")

        databaseAccess = DatabaseAccess.getInstance(ctx, null)
        conclusionUtils = ConclusionUtils()
    }

    /**
     * The fixed labels are filled here once per created view rather than per bind, because their
     * text does not depend on the row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ConclusionHolder {
        val ll = LayoutInflater.from(parent.context).inflate(R.layout.row_conclusion, parent, false)

        val durationTVV = ll.findViewById<TextView>(R.id.durationTVV)
        durationTVV.text = StringUtils.getString(ctx!!, "duration")

        val startFromTV = ll.findViewById<TextView>(R.id.startFromTV)
        startFromTV.text = StringUtils.getString(ctx!!, "start_from")

        val currentConclusionTV = ll.findViewById<TextView>(R.id.currentConclusionTV)
        currentConclusionTV.text = StringUtils.getString(ctx!!, "current_conclusion")

        val previousWerdTV = ll.findViewById<TextView>(R.id.previousWerdTV)
        previousWerdTV.text = StringUtils.getString(ctx!!, "previous_werd")

        val nextWerdTVV = ll.findViewById<TextView>(R.id.nextWerdTVV)
        nextWerdTVV.text = StringUtils.getString(ctx!!, "next_werd")

        return ConclusionHolder(ll)
    }

    override fun onBindViewHolder(holder: ConclusionHolder, position: Int) {
        val conclusion = conclusions[position]

        holder.nameTV.text = conclusion.name
        holder.ayahTV.text = conclusion.ayah
        holder.ayahTV.typeface = face
        holder.createDateTV.text = conclusion.createDate
        holder.durationTV.text = conclusion.totalDays.toString() + " " + StringUtils.getString(ctx!!, "day")
        // The holder sets the maximum to 604, so the bar fills in proportion to pages read; for
        // example, page 302 shows half the circle.
        holder.progressCircle.setValue(conclusion.currentPage.toFloat())
        // The page passed is one less than `currentPage`, so a plan at page 10 opens with 9.
        holder.conLayout.setOnClickListener { ctx!!.goMoshufPage(conclusion.currentPage - 1, true, conclusion.id) }


        // This sets the colour on every bind, so a recycled card that was late turns green again
        // when the current plan is on time.
        if (conclusionUtils.isUserConLate(conclusion)) {
            holder.progressCircle.setBarColor(Color.parseColor("#840f3d"))
        } else {
            holder.progressCircle.setBarColor(Color.parseColor("#5D906B"))
        }

        // Finished reading the whole mushaf (604 pages): hide progress rows and stop reminders
        if (conclusion.currentPage == 604) {
            holder.nextPrevLyt.visibility = View.GONE
            holder.currentLyt.visibility = View.GONE
            NotificationScheduler.cancelReminder(ctx!!, AlarmReceiver::class.java, conclusion.id)
        } else if (!conclusionUtils.isUserConNormal(conclusion)) {
            holder.nextPrevLyt.visibility = View.VISIBLE
            holder.currentLyt.visibility = View.VISIBLE

            if (conclusionUtils.isUserConLate(conclusion)) {
                val late = conclusionUtils.getUserConLate(conclusion)
                // The message is shown only for a gap of 1 to totalDays-1 days. For other values,
                // curConTV keeps whatever text it already had.
                if (late > 0 && late < conclusion.totalDays) {
                    holder.curConTV.text = StringUtils.getString(ctx!!, "current_conclusion_late") + " " + late + " " + StringUtils.getString(ctx!!, "day")
                }
            }

            // This is checked after the late case, so if both hold, the forward message overwrites
            // the late one.
            if (conclusionUtils.isUserConForward(conclusion)) {
                val forward = conclusionUtils.getUserConForward(conclusion)
                if (forward > 0 && forward < conclusion.totalDays) {
                    holder.curConTV.text = StringUtils.getString(ctx!!, "current_conclusion_forward") + " " + forward + " " + StringUtils.getString(ctx!!, "day")
                }
            }
        }

        val nextWerd = conclusionUtils.getNextWerd(conclusion)
        holder.nextWerdTV.text = Tools.converNumToArabic("" + nextWerd, false)

        val prevWerd = conclusionUtils.getPrevWerd(conclusion)
        holder.prevWerdTV.text = Tools.converNumToArabic("" + prevWerd, false)
    }

    override fun getItemCount(): Int {
        return conclusions.size
    }

    /**
     * `pos` indexes the visible (possibly filtered) list. The database row is deleted and its
     * reminder cancelled before the in-memory lists change.
     */
    fun removeItem(pos: Int) {
        val conId = conclusions[pos].id

        databaseAccess.open()
        databaseAccess.deleteConclusionItem(conId)
        NotificationScheduler.cancelReminder(ctx!!, AlarmReceiver::class.java, conId)
        databaseAccess.close()

        // removeAt returns the removed object, which is then removed from the full list as well,
        // so it does not return when the filter is cleared.
        conclusionList.remove(conclusions.removeAt(pos))
        notifyItemRemoved(pos)
    }

    override fun getFilter(): Filter {
        return object : Filter() {

            /**
             * Matching is a case-insensitive substring test on the name, and a null name throws.
             * An empty query returns the full list object itself.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                val filtered = if (charString.isEmpty()) {
                    conclusionList
                } else {
                    val filteredList = ArrayList<Conclusion>()
                    for (item in conclusionList) {
                        if (item.name!!.toLowerCase().contains(charString.toLowerCase()) ) {
                            filteredList.add(item)
                        }
                    }
                    filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // After this, `conclusions` may be a separate filtered copy rather than the full
                // list.
                conclusions = filterResults.values as ArrayList<Conclusion>
                notifyDataSetChanged()
            }
        }
    }

    inner class ConclusionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val conLayout : LinearLayout = itemView.findViewById(R.id.conLayout)
        val nextPrevLyt : LinearLayout = itemView.findViewById(R.id.nextPrevLyt)
        val currentLyt : LinearLayout = itemView.findViewById(R.id.currentLyt)

        val nameTV : TextView = itemView.findViewById(R.id.nameTV)
        val ayahTV : TextView = itemView.findViewById(R.id.ayahTV)
        val createDateTV : TextView = itemView.findViewById(R.id.createDateTV)
        val durationTV : TextView = itemView.findViewById(R.id.durationTV)
        val curConTV : TextView = itemView.findViewById(R.id.curConTV)
        val nextWerdTV : TextView = itemView.findViewById(R.id.nextWerdTV)
        val prevWerdTV : TextView = itemView.findViewById(R.id.prevWerdTV)

        var card_view : CardView = itemView.findViewById(R.id.card_view)
        val progressCircle : CircleProgressView =  itemView.findViewById(R.id.circleView)


        init {
            // 604 is the same page count the bind step uses to detect a finished plan.
            progressCircle.setMaxValue(604f)

            progressCircle.setTextSize(30)
            progressCircle.setUnitSize(30)
            progressCircle.setUnit("%")
            progressCircle.setUnitVisible(true)

            val color = ctx!!.resources.getColor(R.color.text_red)
            progressCircle.setTextColor(color)
            progressCircle.setUnitColor(color)

            progressCircle.setRimColor(Color.parseColor("#D0D0D0"))
            progressCircle.setBarColor(Color.parseColor("#5D906B"))

            progressCircle.setSeekModeEnabled(false)
            progressCircle.setBlockCount(10)

            progressCircle.setRimWidth(25)
            progressCircle.setBarWidth(25)
        }

    }
}
