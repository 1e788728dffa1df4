/*
 * Picks the fragment for each page of a ViewPager from the type and language given at
 * construction. "moshuf" pages in Arabic depend on moshufType, while any other language gets the
 * translation fragment. "azkar" and "story" map to their own fragments.
 */
package com.pellelix.islamic.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.pellelix.islamic.fragments.AzkarFragment
import com.pellelix.islamic.fragments.MoshufPageImageFragment
import com.pellelix.islamic.fragments.QuranPageFragment
import com.pellelix.islamic.fragments.QuranTranslationFragment
import com.pellelix.islamic.fragments.StoryPageFragment
import com.pellelix.islamic.utils.MoshufUtils

class ViewPagerAdapter : FragmentStatePagerAdapter {

    private var language = ""
    private var type = ""
    private var length = 0
    private var moshufType = 0

    /**
     * moshufType keeps its default of 0 here. language must be non-null, or the !! throws.
     */
    constructor(fragmentManager: FragmentManager?, language: String?, type: String, length: Int)  : super(fragmentManager!!) {
        this.language = language!!
        this.type = type
        this.length = length
    }

    constructor(fragmentManager: FragmentManager?, language: String?, type: String, moshufType: Int, length: Int)  : super(fragmentManager!!) {
        this.language = language!!
        this.type = type
        this.moshufType = moshufType
        this.length = length
    }

    /**
     * The page count is fixed at construction and never changes.
     */
    override fun getCount(): Int {
        return length
    }

    override fun getItem(position: Int): Fragment {
        // Type and language are compared to exact lowercase strings, so any other spelling falls
        // through to the blank Fragment below.
        if (type == "moshuf") {
            if (language == "ar") {
                // Only HAFS (5) uses QuranPageFragment. Any other value is passed on to the
                // image fragment.
                if(moshufType == MoshufUtils.HAFS){
                    return QuranPageFragment.init(position)
                }else{
                    return MoshufPageImageFragment.init(position, moshufType)
                }
            } else {
                return QuranTranslationFragment.init(position)
            }
        } else if (type == "azkar") {
            return AzkarFragment.init(position)
        } else if (type == "story") {
            return StoryPageFragment.init(position)
        } else {
            // An unknown type produces an empty Fragment, not an exception, so the page just shows
            // nothing.
            return Fragment()
        }
    }
}
