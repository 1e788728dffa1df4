/*
 * Lists tafsir authors (Mofser) and marks the saved choice with a check image read from the stored
 * current user. A tap notifies the optional listener and saves the choice into the user's
 * ayahHelper through PrefUtils. When the host is TafserActivity, the tap also pushes the choice
 * into that activity and reloads its views. In SettingActivity the list is redrawn so the check
 * mark moves; in any other host the dialog is dismissed.
 */
package com.pellelix.islamic.adapters

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.SettingActivity
import com.pellelix.islamic.activities.TafserActivity
import com.pellelix.islamic.fragments.dialog.MofserDialogFragment
import com.pellelix.islamic.models.Mofser
import com.pellelix.islamic.preferences.PrefUtils

class MofsersAdapter(
    sendMofser: MofserDialogFragment.SendMofser?,
    private val mofsers: ArrayList<Mofser>,
    private val ctx: BaseActivity,
    private val dialog: Dialog?
) : RecyclerView.Adapter<MofsersAdapter.MofsersHolder>(), Filterable {

    // listener notified when a mofser is picked
    var sendMofser: MofserDialogFragment.SendMofser? = sendMofser

    /**
     * Reread from preferences on every bind, so the check mark follows the saved choice rather
     * than state kept in the adapter.
     */
    private var currentMofser: Mofser? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MofsersHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_mofser, parent, false)
        return MofsersHolder(view)
    }

    override fun onBindViewHolder(holder: MofsersHolder, position: Int) {
        val mofser = mofsers[position]
        val currentUser = PrefUtils.getCurrentUser(ctx)
        currentMofser = currentUser?.ayah?.ayahHelper?.mofser
        // Visibility is set on every path because holders are recycled; with no saved mofser, or a
        // different id, the check is hidden.
        if (currentMofser != null)
            if (currentMofser!!.id == mofser.id)
                holder.correctImg.visibility = View.VISIBLE
            else
                holder.correctImg.visibility = View.GONE
        else
            holder.correctImg.visibility = View.GONE

        holder.nameTV.text = mofser.title
        holder.itemView.setOnClickListener {
            sendMofser?.sendData(mofser)
            val currentUser = PrefUtils.getCurrentUser(ctx)

            val ayahHelper = currentUser?.ayah?.ayahHelper
            ayahHelper?.mofser = mofser

            PrefUtils.setCurrentUser(currentUser, ctx)

            // The cast fails in any host other than TafserActivity; the ClassCastException is
            // caught so the rest of the tap still runs.
            try {
                val tafserActivity = ctx as TafserActivity
                tafserActivity.mofser = mofser
                tafserActivity.mofserTV?.text = mofser.title
                tafserActivity.clearET()
                tafserActivity.search = "0"
                tafserActivity.initViews()
            } catch (e: ClassCastException) {
            }

            // notifyDataSetChanged rebinds every row, and each bind rereads the saved mofser,
            // which moves the check to the new choice.
            if (ctx is SettingActivity) {
                notifyDataSetChanged()
            } else
                dialog?.dismiss()

        }
    }

    override fun getItemCount(): Int {
        return mofsers.size
    }

    inner class MofsersHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameTV: TextView = itemView.findViewById(R.id.nameTV)
        var correctImg: ImageView = itemView.findViewById(R.id.correctImg)

    }

    /**
     * No filter is provided, so callers asking for one get null.
     */
    override fun getFilter(): Filter? {
        return null
    }
}
