/*
 * Shows one page of a story, with its image and its HTML text, taken from the host StoryActivity's
 * page list at the index given in the arguments. The image loads from the downloaded file if one
 * exists and from the server otherwise. While the fragment is started, TextSizeEvents from
 * EventBus resize the text.
 */
package com.pellelix.islamic.fragments

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.texts.StoryActivity
import com.pellelix.islamic.events.TextSizeEvents
import com.pellelix.islamic.utils.DownloadUtils

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class StoryPageFragment : Fragment() {

    private var fragVal: Int = 0
    private var ctx: Context? = null
    private var storyIV: ImageView? = null
    private var storyTV: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Index into the host's storyPages; it defaults to 0 when no arguments are set.
        fragVal = if (arguments != null) arguments!!.getInt("val") else 0
        ctx = activity
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_story_page, container, false)
        bindViews(root)
        // A NullPointerException while filling the views, for example from a missing page list or
        // view, is caught, so the page is returned without content.
        try {
            initViews()
        } catch (ex: NullPointerException) {
        }

        handelListener()
        return root
    }

    private fun initViews() {
        // An index past the end of storyPages throws an out-of-bounds exception, which the catch
        // above does not handle.
        val story = (ctx as StoryActivity?)?.storyPages!![fragVal]
        val storyImagePath = story.imageStoragePath
        // The downloaded copy is used when it exists; otherwise the image is loaded from the
        // server using the story's relative path.
        if (DownloadUtils.isFileExists(storyImagePath, requireActivity())) {
            val uri = Uri.fromFile(File(storyImagePath))
            // Skipping the memory cache makes Glide read the file again rather than reuse a bitmap
            // cached for the same uri.
            Glide.with(ctx!!)
                    .load(uri)
                    .skipMemoryCache(true)
                    .into(storyIV!!)
        } else {
            Glide.with(ctx!!)
                    .load("http://api.app-backend.example/" + story.imagePath)
                    .into(storyIV!!)
        }

        // API 24 and later use the flag form of fromHtml; older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storyTV?.text = Html.fromHtml(story.text, Html.FROM_HTML_MODE_LEGACY)
        } else {
            storyTV?.text = Html.fromHtml(story.text)
        }
    }

    private fun bindViews(v: View) {
        storyIV = v.findViewById(R.id.storyIV)
        storyTV = v.findViewById(R.id.storyTV)
    }

    private fun handelListener() {

    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(textSizeEvents: TextSizeEvents) {
        // The event's size is applied in sp, so it scales with the user's system font setting.
        storyTV?.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeEvents.size.toFloat())
    }

    companion object {

        @JvmStatic
        fun init(fragVal: Int): StoryPageFragment {
            val qStory = StoryPageFragment()

            val args = Bundle()
            args.putInt("val", fragVal)
            qStory.arguments = args
            return qStory
        }
    }

}
