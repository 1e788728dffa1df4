/*
 * Lists clips as either video rows or audio rows, chosen by the type string that both the adapter
 * and its holder read. Binding fills each row and wires its click to record the clip as listened
 * and open a player screen. isListenedRecitations is the caller's list. It is updated in place
 * after each database insert and drives the "new" marker on audio rows.
 */
package com.pellelix.islamic.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.media.Mp3ClipActivity
import com.pellelix.islamic.activities.media.VideoActivity
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.models.Clip
import com.pellelix.islamic.utils.StringUtils

class ClipAdapter : RecyclerView.Adapter<ClipAdapter.ClipHolder> {

    private val clips: ArrayList<Clip>
    private val type: String
    private val ctx: BaseActivity
    /**
     * Ids of clips already listened to; they hide the new marker and prevent repeat database
     * inserts.
     */
    private val isListenedRecitations: ArrayList<Int>
    val database: DatabaseAccess


    constructor(clips: ArrayList<Clip>, type: String, isListenedRecitations: ArrayList<Int>, ctx: BaseActivity) {
        this.clips = clips
        this.type = type
        this.ctx = ctx
        this.isListenedRecitations = isListenedRecitations
        database = DatabaseAccess.getInstance(ctx, null)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClipHolder {

        // Any type other than "video" is treated as audio.
        val v: View = if (type == "video") {
            LayoutInflater.from(parent.context).inflate(R.layout.row_vedio, parent, false)
        } else {
            var itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_audio, parent, false)
            // The listen label is set once at inflate time because it is the same on every audio
            // row.
            itemView.findViewById<TextView>(R.id.listenTV).text = StringUtils.getString(ctx, "listen")
            itemView
        }
        return ClipHolder(v)
    }

    override fun onBindViewHolder(clipHolder: ClipHolder, position: Int) {
        val clip = clips[position]
        clipHolder.titleTV.text = clip.title
        if (type == "video") {

            // The youtube icon serves as both placeholder and error image, and every image form is
            // cached on disk at high priority.
            val options = RequestOptions()
                    .placeholder(R.drawable.ic_youtube)
                    .error(R.drawable.ic_youtube)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)

            clipHolder.videoIV?.let { Glide.with(ctx).load("http://api.clips.example/" + clip.videoPath).apply(options).into(it) }

            clipHolder.startAyahTV?.text = clip.fromAya.toString()
            clipHolder.endAyahTV?.text = clip.toAya.toString()

            clipHolder.detailsTV.text = clip.description

            // Audio services are stopped before VideoActivity opens, and the full video address
            // goes in the "url" extra.
            clipHolder.containerLayout?.setOnClickListener {
                insertListenedRecitationToDB(clip.id)
                ctx.stopAllAudioServices()

                val intent = Intent(ctx, VideoActivity::class.java)
                intent.putExtra("url", "http://api.clips.example/" + clip.videoPath)
                ctx.startActivity(intent)

            }
        } else {//mp3

            // The marker shows only for clips whose id is not yet in isListenedRecitations.
            if (isListenedRecitations.contains(clip.id)) {
                clipHolder.newTV?.visibility = View.GONE
            } else {
                clipHolder.newTV?.visibility = View.VISIBLE
            }
            clipHolder.detailsTV.text = clip.description

            clipHolder.listenLayout?.setOnClickListener {
                insertListenedRecitationToDB(clip.id)
                ctx.stopAllAudioServices()
                val intent = Intent(ctx, Mp3ClipActivity::class.java)
                // The whole list and the tapped index go to Mp3ClipActivity, and position is the
                // value captured when the row was bound.
                intent.putExtra("clips", clips)
                intent.putExtra("position", position)
                ctx.startActivity(intent)

                // Rebinding every row hides the new marker of the clip just recorded.
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The database row takes its sheikhId from the first clip, so every clip in this list is
     * treated as sharing one sheikh. The id is then cached so later taps skip the insert.
     */
    private fun insertListenedRecitationToDB(clipId: Int) {
        if (!isListenedRecitations.contains(clipId)) {
            database.insertListenedRecitationValue(clips[0].sheikhId, clipId)
            isListenedRecitations.add(clipId)
        }
    }

    override fun getItemCount(): Int {
        return clips.size
    }

    inner class ClipHolder(v: View) : RecyclerView.ViewHolder(v) {
        var titleTV: TextView = v.findViewById(R.id.titleTV)
        var detailsTV: TextView = v.findViewById(R.id.detailsTV)
        var videoIV: ImageView? = null
        var durationTV: TextView? = null
        var endAyahTV: TextView? = null
        var startAyahTV: TextView? = null
        var containerLayout: LinearLayout? = null
        var listenLayout: ConstraintLayout? = null
        var newTV: View? = null

        /**
         * The holder looks up only the views of the inflated row kind. The rest stay null, which
         * is why onBindViewHolder reaches them through safe calls.
         */
        init {

            if (type == "video") {
                videoIV = v.findViewById(R.id.youtubeIV)
                durationTV = v.findViewById(R.id.durationTV)
                endAyahTV = v.findViewById(R.id.endAyahTV)
                startAyahTV = v.findViewById(R.id.startAyahTV)
                containerLayout = v.findViewById(R.id.containerLayout)
            } else {
                listenLayout = v.findViewById(R.id.listenLayout)
                newTV = v.findViewById(R.id.newTV)
            }
        }
    }

}
