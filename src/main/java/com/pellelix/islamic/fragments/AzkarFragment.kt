/*
 * Shows a single entry from the host AzkarActivity's azkars list, chosen by the index passed to
 * init under the "val" argument. onCreate reads that index and keeps the host activity, and
 * onCreateView inflates the layout, binds the five text views and fills them from the chosen
 * entry. The repeat count appears twice, once with an Arabic label and once with an English label,
 * and the translated title comes from the first entry of the item's languages list. Between
 * onStart and onStop the fragment is subscribed to EventBus, and each TextSizeEvents it receives
 * resizes all bound text views.
 */
package com.pellelix.islamic.fragments

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.texts.AzkarActivity
import com.pellelix.islamic.events.TextSizeEvents
import com.pellelix.islamic.utils.Tools
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AzkarFragment : Fragment() {
    private var ctx: Context? = null
    private var fragVal = 0

    private var titleTV: TextView? = null

    private var detailsTV: TextView? = null

    private var countTV: TextView? = null

    private var titleTransTV: TextView? = null

    private var countEnTV: TextView? = null

    private var count = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If arguments are missing, the index defaults to 0, so the first entry is shown.
        fragVal = if (arguments != null) arguments!!.getInt("val") else {
            0
        }
        // The host is kept as a Context, but initViews casts it to AzkarActivity, so any other
        // host activity throws a ClassCastException there.
        ctx = activity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_azkar, container, false)
        bindViews(view)
        initViews()
        handelListener()
        return view
    }

    private fun initViews() {
        // Nothing is filled when the host has no azkars list; an index outside the list throws
        // from get.
        if (ctx != null && (ctx as AzkarActivity?)?.azkars != null) {
            val azkar = (ctx as AzkarActivity?)?.azkars?.get(fragVal)!!
            if (titleTV != null) {
                titleTV!!.text = azkar.title
            }
            try {
                if (titleTransTV != null) {
                    // A null languages list throws a NullPointerException that the handler below
                    // ignores, so the translation views keep their layout text.
                    val languages = azkar.languages!!
                    val languagesItem = languages[0]
                    titleTransTV!!.text = languagesItem.translation
                }
            } catch (e: IndexOutOfBoundsException) {
                // No translation available: hide the English lines
                if (countEnTV != null) {
                    countEnTV!!.visibility = View.GONE
                }
                if (titleTransTV != null) {
                    titleTransTV!!.visibility = View.GONE
                }
            } catch (e: NullPointerException) {
            }
            if (detailsTV != null) {
                detailsTV!!.text = azkar.details
            }
            if (countTV != null) {
                // The count is turned into a string and passed through Tools.converNumToArabic,
                // then placed after the Arabic "times" label.
                countTV!!.text = " (مرات) " + Tools.converNumToArabic("" + azkar.count, false)
            }
            if (countEnTV != null) {
                // For example, a count of 3 becomes "3 (Repeat) ".
                countEnTV!!.text = azkar.count.toString() + " (Repeat) "
            }
        }
    }

    /**
     * The size is applied in sp units. Views that are not yet bound are skipped.
     */
    private fun resizeText(size: Int) {
        if (titleTV != null) {
            titleTV!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
        }
        if (detailsTV != null) {
            detailsTV!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
        }
        if (countTV != null) {
            countTV!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
        }
        if (titleTransTV != null) {
            titleTransTV!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
        }
        if (countEnTV != null) {
            countEnTV!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
        }
    }

    private fun bindViews(view: View) {
        titleTV = view.findViewById(R.id.titleTV)
        detailsTV = view.findViewById(R.id.detailsTV)
        countTV = view.findViewById(R.id.countTV)
        titleTransTV = view.findViewById(R.id.titleTransTV)
        countEnTV = view.findViewById(R.id.countEnTV)
    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with the unregister in onStop, so size events only arrive while
        // the fragment is started; any sent while it is stopped are missed.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * MAIN delivery runs the handler on the UI thread, which is needed because it changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(textSizeEvents: TextSizeEvents) {
        resizeText(textSizeEvents.size)
    }

    private fun handelListener() {}

    companion object {
        @JvmStatic
        fun init(fragVal: Int): AzkarFragment {
            val azkarFrag = AzkarFragment()

            // Supply index input as an argument.
            val args = Bundle()
            args.putInt("val", fragVal)
            azkarFrag.arguments = args

            return azkarFrag
        }
    }
}
