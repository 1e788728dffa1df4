/*
 * Shows a full-screen dialog of five azkar options, built from resource arrays. The first four
 * options open AzkarActivity with a type from 1 to 4 and the option's label, and the fifth opens a
 * TextChoicesFragment for "azkar". onCreateView runs bindViews, then initViews, then
 * handelListener, in that order: bindViews creates the empty itemLayout array, initViews fills it,
 * and the listeners dereference its entries.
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

import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.texts.AzkarActivity
import com.pellelix.islamic.utils.StringUtils

class AzkarOptionFragment : DialogFragment() {
    var ctx: BaseActivity? = null

    //Views
    private var containerLayout: LinearLayout? = null
    private lateinit var itemLayout: Array<LinearLayout?>
    private var closeIV: ImageView? = null

    //Values
    private lateinit var items: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect before the dialog is created, so it runs here in onCreate
        // rather than in onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_NoActionBar)
        // The host is cast to BaseActivity, so a host of any other type throws here.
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
        // The range 0..4 assumes exactly five rows, matching the five slots made in bindViews and
        // the five rows added in initViews.
        for (i in 0..4) {
            itemLayout[i]!!.setOnClickListener { v: View ->
                v.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.image_click))
                // Each row's type is its index plus one; for example, tapping row 2 calls
                // goAzkar(3, items[2]).
                when (i) {
                    0 -> goAzkar(1, items[i])
                    1 -> goAzkar(2, items[i])
                    2 -> goAzkar(3, items[i])
                    3 -> goAzkar(4, items[i])
                    4 -> {
                        val fragment = TextChoicesFragment.newInstance("azkar")
                        // The choices dialog is shown on the activity's fragment manager, so it is
                        // separate from this dialog.
                        fragment.show(ctx!!.supportFragmentManager, "TextChoicesFragment")
                    }
                }
            }
        }
        if (closeIV != null) {
            closeIV!!.setOnClickListener { dialog!!.dismiss() }
        }
    }

    private fun initViews() {
        //Create dynamically ImageViews
        val icon = resources.obtainTypedArray(R.array.azkar_icons)
        // Icons and labels are paired by index, so azkar_icons and azkar_values each need at least
        // five entries.
        val icons = IntArray(5)
        for (i in 0..4) {
            icons[i] = icon.getResourceId(i, 0)
        }
        items = StringUtils.getStringArray(ctx!!, "azkar_values")
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // One params object with a 30-pixel top margin is shared by all five icons.
        params.setMargins(0, 30, 0, 0)
        for (i in 0..4) {
            val child = layoutInflater.inflate(R.layout.item_main, null)
            itemLayout[i] = child.findViewById(R.id.itemLayout)
            val item = child.findViewById<TextView>(R.id.item)
            val iconIV = child.findViewById<ImageView>(R.id.icon)
            iconIV.layoutParams = params
            item.text = items[i]
            iconIV.setImageDrawable(ctx!!.resources.getDrawable(icons[i]))
            containerLayout!!.addView(child)
        }
    }

    private fun goAzkar(type: Int, name: String) {
        // Audio services are stopped before the new activity starts.
        if (ctx != null) ctx!!.stopAllAudioServices()
        var intent = Intent(ctx, AzkarActivity::class.java)
        intent.putExtra("type", type)
        intent.putExtra("name", name)
        startActivity(intent)
    }

    private fun bindViews(view: View) {
        containerLayout = view.findViewById(R.id.containerLayout)
        itemLayout = arrayOfNulls(5)
        closeIV = view.findViewById(R.id.close)
    }

    companion object {
        const val TAG_AZKAR_OPTION = "AzkarOptionFragment"
    }
}
