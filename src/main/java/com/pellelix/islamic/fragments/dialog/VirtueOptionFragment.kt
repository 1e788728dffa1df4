/*
 * Shows a full-screen dialog with four tappable rows, each built from an icon in the virtue_icons
 * typed array and a title from the virtue_items strings. Tapping a row either starts
 * VirtueActivity with an integer type or asks the host activity to show its Quran list dialog.
 * onCreateView runs bindViews, then initViews, then handelListener, in that order. bindViews
 * allocates itemLayout as four nulls, initViews inflates the rows and fills each slot, and
 * handelListener dereferences every slot.
 */
package com.pellelix.islamic.fragments.dialog

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.VirtueActivity
import com.pellelix.islamic.utils.StringUtils

class VirtueOptionFragment : DialogFragment() {
    /**
     * Host activity, cast in onCreate; null before attach, and the cast throws if the host is not
     * a BaseActivity.
     */
    var ctx: BaseActivity? = null

    private var containerLayout: LinearLayout? = null
    private var logoIV: ImageView? = null
    private var closeIV: ImageView? = null

    /**
     * Clickable root of each of the four inflated rows, indexed by row position.
     */
    private lateinit var itemLayout: Array<LinearLayout?>


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar)
        ctx = activity as BaseActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_grid_option, container, false)

        super.onCreate(savedInstanceState)
        bindViews(view)
        initViews()
        handelListener()
        return view
    }

    private fun handelListener() {
        // Row index maps to type as 0→1, 2→3, 3→4, so the value 2 is never sent from this dialog.
        for (i in 0..3) {
            itemLayout[i]!!.setOnClickListener { v ->
                v.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.image_click))
                // the second item opens the Quran list instead of a virtue type
                when (i) {
                    0 -> goVirtue(1)
                    1 -> {
                        ctx!!.showQuranListDialog("virtue")
                    }
                    2 -> goVirtue(3)
                    3 -> goVirtue(4)
                }

            }
        }

        // Dismissing closes only this dialog; activities already started are unaffected.
        closeIV!!.setOnClickListener { dialog!!.dismiss() }
    }

    private fun initViews() {
        Glide.with(ctx!!)
                .load(R.drawable.virtue)
                .into(logoIV!!)
        // Resource ids are copied by position; a missing entry yields 0, which getDrawable below
        // cannot resolve.
        var icons = resources.obtainTypedArray(R.array.virtue_icons)
        var icons_array = IntArray(4)

        for (i in 0..3) {
            icons_array[i] = icons.getResourceId(i, 0)
        }
        // Needs at least four entries, matched to icons by the same index.
        val titles = StringUtils.getStringArray(requireContext(), "virtue_items")

        val options = RequestOptions()
        options.centerInside()
        // A single LayoutParams instance is shared by all four icons; the 30 margin is in pixels.
        val p = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        p.setMargins(0, 30, 0, 0)

        for (i in 0..3) {
            val inflater = layoutInflater
            val view =
                inflater.inflate(R.layout.item_main, null)
            itemLayout[i] = view.findViewById(R.id.itemLayout)
            val item = view.findViewById<TextView>(R.id.item)
            val icon = view.findViewById<ImageView>(R.id.icon)
            icon.layoutParams = p
            item.text = titles[i]
            icon.setImageDrawable(ctx!!.resources.getDrawable(icons_array[i]))

            containerLayout!!.addView(view)
        }

    }

    /**
     * VirtueActivity receives the chosen value under the "type" extra.
     */
    private fun goVirtue(type: Int) {
        val i = Intent(ctx, VirtueActivity::class.java)
        i.putExtra("type", type)
        startActivity(i)
    }

    private fun bindViews(v: View) {
        containerLayout = v.findViewById(R.id.containerLayout)
        itemLayout = arrayOfNulls(4)
        logoIV = v.findViewById(R.id.logoIV)
        closeIV = v.findViewById(R.id.closeIV)
    }

    companion object {
        const val TAG_VIRTUE_OPTION = "VirtueOptionFragment"
    }
}
