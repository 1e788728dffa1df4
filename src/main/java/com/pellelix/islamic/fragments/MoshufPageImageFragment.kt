/*
 * Displays one page image from the page set selected by "type", inside a QuranPagesImgActivity
 * host. init packs the zero-based page index and the type into arguments. onCreate turns the type
 * into moshufIndex for storage and extension lookups and loads the label strings. onViewCreated
 * picks a background, fills the juz, hizb, page and sura header for most types, then builds a
 * local file path and a remote URL and hands both to ImagePageController.fetch together with the
 * image and progress views. Tapping the overlay reads the host's visibility flags and closes the
 * menu or toggles the header.
 */
package com.pellelix.islamic.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.quran_pages.QuranPagesImgActivity
import com.pellelix.islamic.controller.ImagePageController
import com.pellelix.islamic.utils.MoshufUtils
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools

class MoshufPageImageFragment : Fragment() {
    private var fragVal = 0

    private var ctx: QuranPagesImgActivity? = null


    private var imagePageController: ImagePageController? = null
    private var juza: String? = null
    private var sura: String? = null
    private var moshufIndex = 0

    private var type = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments default both page index and type to 0.
        fragVal = if (arguments != null) requireArguments().getInt("val") else {
            0
        }
        type = if (arguments != null) requireArguments().getInt("type") else {
            0
        }
        // The host must be a QuranPagesImgActivity, or this cast throws.
        ctx = activity as QuranPagesImgActivity?

        imagePageController = ImagePageController()
        // These localized labels become the prefixes of the juz and sura header texts.
        juza = StringUtils.getString(requireContext(), "juza")
        sura = StringUtils.getString(requireContext(), "sura_")
        // Mapping examples: type 1 gives 0, type 5 gives 4, type 6 gives 4, and type 7 gives 5.
        // Types 5 and 6 therefore share index 4, and type 0 gives -1.
        moshufIndex = if (type > 5) {
            type - 2
        } else {
            type - 1
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_page_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Page numbers are one-based, so fragVal 0 is page 1.
        val page = fragVal + 1
        // Clearing the container's background resource leaves only the page colour set below.
        view.findViewById<View>(R.id.imgContainer).setBackgroundResource(0)

        // Type 1 gets a cream background and no header. Types 4, 10, 11 and 12 get white with no
        // header. All other types get white, plus header text on every page except 1 and 2.
        if (type == 1) {
            view.setBackgroundColor(Color.parseColor("#fffcd7"))
        } else if (type == 4 || type == 12 || type == 11 || type == 10) {
            view.setBackgroundColor(Color.parseColor("#ffffff"))
        } else {
            view.setBackgroundColor(Color.parseColor("#ffffff"))
            if (page != 1 && page != 2) {
                val juzaTV = view.findViewById<TextView>(R.id.juzaTV)
                val suraTV = view.findViewById<TextView>(R.id.suraTV)
                val pageNumTV = view.findViewById<TextView>(R.id.pageNumTV)
                val hizbTV = view.findViewById<TextView>(R.id.hizbTV)
                try {
                    // Header data comes from the host's pageMoshuf entry at the same index. A
                    // NullPointerException or ArrayIndexOutOfBoundsException while filling it is
                    // caught, leaving the remaining header views unfilled.
                    val moshuf = ctx!!.pageMoshuf!![fragVal]
                    // Double quotes are stripped from the hizb text before it is shown.
                    hizbTV.text = moshuf.hizb.replace("\"", "")
                    juzaTV.text = juza + " " + Tools.converNumToArabic("" + moshuf.juza, false)
                    pageNumTV.text = Tools.converNumToArabic("" + page, false)
                    var s = sura
                    // Sura numbers are one-based indexes into surasAr. For example, entries "2"
                    // and "3" append surasAr[1] and surasAr[2], each preceded by a space.
                    for (justSura in moshuf.sura) {
                        s += " " + ctx!!.surasAr[justSura.toInt() - 1]
                    }
                    suraTV.text = s
                } catch (e: NullPointerException) {
                } catch (e: ArrayIndexOutOfBoundsException) {
                }
            }
        }

        val imageView = view.findViewById<ImageView>(R.id.pageImg)
        val progressView = view.findViewById<ProgressBar>(R.id.progressView)

        // The colour flag is fixed to true for every page URL.
        val isOtherColors = true
        val pageImageUrl = MoshufUtils.getMoshufPagePath(
            type, page, isOtherColors
        )
        // The path is the storage directory for moshufIndex, then "/", the file name for this type
        // and page, ".", and the extension at the same index. moshufIndex must be a valid index
        // into moshuf_extensions, which type 0 (index -1) is not.
        val path =
            MoshufUtils.getStoragePath(moshufIndex) + "/" + MoshufUtils.getFileName(
                type, page
            ) + "." + MoshufUtils.moshuf_extensions[moshufIndex]

        // The controller receives both the local path and the remote URL; how it chooses between
        // them is decided inside fetch.
        if (imagePageController != null) imagePageController!!.fetch(
            path, pageImageUrl, imageView,
            progressView, requireActivity()
        )

        // A tap closes the menu if it is open. Otherwise it closes the header when visible and
        // shows it when hidden. The !! on the host's flags throws if the host reference is null.
        view.findViewById<View>(R.id.clickbelNest).setOnClickListener {
            if (ctx?.moshufMenuVisible!!) {
                ctx?.closeMoshufMenu()
            } else {
                if (ctx?.pageDetailsVisible!!) {
                    ctx?.closeHeader()
                } else {
                    if (!ctx?.pageDetailsVisible!!) {
                        ctx?.showHeader()
                    }
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun init(fragVal: Int, type: Int): MoshufPageImageFragment {
            val pageFrag = MoshufPageImageFragment()

            // Supply index input as an argument.
            val args = Bundle()
            args.putInt("val", fragVal)
            args.putInt("type", type)
            pageFrag.arguments = args
            return pageFrag
        }
    }
}
