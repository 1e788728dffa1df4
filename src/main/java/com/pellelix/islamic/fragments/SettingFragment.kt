/*
 * Base fragment for the settings screens, reusing the shared list layout. initViews hides the
 * search bar, toolbar and loading view and puts a margin around the list, and subclasses can
 * override it. launchFragment swaps screens inside the settings frame, and setHeader passes titles
 * to the host activity.
 */
package com.pellelix.islamic.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.github.ybq.android.spinkit.SpinKitView
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.SettingActivity

open class SettingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.content_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    open fun initViews() {
        view?.findViewById<LinearLayout>(R.id.searchLayout)?.visibility = View.GONE
        view?.findViewById<Toolbar>(R.id.toolbar)?.visibility = View.GONE
        view?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE
        val rv = view?.findViewById<RecyclerView>(R.id.listRV)
        // The list view and its layout params must exist, because a null here fails the cast to
        // non-null margin params.
        val params = rv?.layoutParams as ViewGroup.MarginLayoutParams
        // One margin_s value is used for all four sides.
        val mPadding = context?.resources?.getDimensionPixelSize(R.dimen.margin_s)!!
        params.setMargins(mPadding, mPadding, mPadding, mPadding)
        rv.layoutParams = params

    }

    /**
     * Replaces the content of settingFrame; next is the new fragment's tag, and prev names the
     * back-stack entry, so Back returns to the previous screen.
     */
    fun launchFragment(fragment: Fragment, prev: String, next: String) {
        activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.settingFrame, fragment, next)
                ?.addToBackStack(prev)
                ?.commit()
    }

    fun setHeader(title: String) {
        // Throws unless the host activity is a SettingActivity.
        val ctx = activity as SettingActivity
        ctx.setHeader(title)
    }
}
