/*
 * Extends the base audio controls for ayah playback by adding the menu play button, showing the
 * reciter name and opening the recitation dialog. Its constructor binds views, fills them and
 * wires listeners in that order, since the later steps dereference the bound views. showProgress
 * and hideProgress put up a blocking overlay and mute the reciter button. activateClick and
 * deActivateClick toggle the main controls.
 */
package com.pellelix.islamic.helpers.quran_pages.menu.audio

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.fragments.dialog.RecDialogFragment
import com.pellelix.islamic.models.Recitation
import com.pellelix.islamic.models.User
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.CommonClass
import com.pellelix.islamic.utils.StringUtils

class AyahAudioOption(ctx: BaseActivity, user: User?) : AudioOption(ctx, user) {
    private var playMenuImg: ImageView? = null
    override fun bindViews() {
        super.bindViews()
        playMenuImg = ctx.findViewById(R.id.playMenuImg)
    }

    /**
     * Reads the reciter from the stored user, and recType 3 shows the teacher recitation instead.
     * If any link in that chain is null, preferences are initialized and the method calls itself
     * again.
     */
    fun initViews() {
        Glide.with(ctx).load(R.drawable.stop_play_ic).into(stopPlayImg!!)
        Glide.with(ctx).load(R.drawable.ic_ellipse).fitCenter().into(repeatIV!!)
        Glide.with(ctx).load(R.drawable.ic_loop).fitCenter().into(loopAyahImg!!)
        moqrieTV!!.text = StringUtils.getString(ctx, "moqrie_name")
        ctx.findViewById<TextView>(R.id.chooseMoqrie).text =
            StringUtils.getString(ctx, "moqrie_choose")
        try {
            user = PrefUtils.getCurrentUser(ctx)
            var rec: Recitation? = user!!.ayah!!.ayahHelper!!.recitation
            if (recType == 3) rec = user!!.ayah!!.ayahHelper!!.recitationTeacher
            Glide.with(ctx).load(R.drawable.ic_user).into(MoqrieImg!!)
            moqrieTV!!.text = rec!!.sheikhName
        } catch (e: NullPointerException) {
            CommonClass().initPref(ctx)
            initViews()
        }
    }

    override fun handelListener() {
        super.handelListener()
        playImg!!.setOnClickListener { playPause("ayah") }
        // The menu play button also closes the menu and shows the header.
        playMenuImg!!.setOnClickListener {
            playPause("ayah")
            ctx.closeMoshufMenu()
            ctx.showHeader()
        }
        enableMoqrieClick()
    }

    private fun enableMoqrieClick() {
        // The dialog receives recType as its rec_type argument.
        changeMoqrieLayout!!.setOnClickListener {
            val changeRecDialog = RecDialogFragment()
            val bundle = Bundle()
            bundle.putInt("rec_type", recType)
            changeRecDialog.arguments = bundle
            changeRecDialog.show(ctx.supportFragmentManager, RecDialogFragment.TAG_RECITATIONS)
        }
    }

    private fun disableMoqrieClick() {
        // An empty listener rather than none keeps the layout clickable but inert until
        // hideProgress restores the dialog.
        changeMoqrieLayout!!.setOnClickListener { }
    }

    fun showProgress() {
        blockPlayer!!.visibility = View.VISIBLE
        playerProgress!!.visibility = View.VISIBLE
        disableMoqrieClick()
    }

    fun hideProgress() {
        blockPlayer!!.visibility = View.GONE
        playerProgress!!.visibility = View.GONE
        enableMoqrieClick()
    }

    /**
     * playMenuImg is not covered by this or by deActivateClick.
     */
    fun activateClick() {
        playImg!!.isClickable = true
        changeMoqrieLayout!!.isClickable = true
        loopLayout!!.isClickable = true
        stopPlayImg!!.isClickable = true
    }

    fun deActivateClick() {
        playImg!!.isClickable = false
        changeMoqrieLayout!!.isClickable = false
        loopLayout!!.isClickable = false
        stopPlayImg!!.isClickable = false
    }

    /**
     * Runs after the base init, so recType and databaseAccess are already set.
     */
    init {
        bindViews()
        initViews()
        handelListener()
    }
}
