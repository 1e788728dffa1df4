/*
 * Shows a fixed run of 604 mushaf page images in a RecyclerView. Each page also carries hizb, juz,
 * page-number and sura labels, taken from the PageMoshuf entry at the same position. Binding
 * builds a local storage path for the page and hands it, with the remote URL, the image view and
 * the progress bar, to ImagePageController.fetch. A background mode set through changeTextColor
 * rebinds the rows, switching between a white tint with white labels and no tint with black
 * labels. Tapping any row toggles the host activity's header and its auto-scroll.
 */
package com.pellelix.islamic.adapters

import android.graphics.PorterDuff
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pellelix.islamic.R
import com.pellelix.islamic.activities.TahajudImagesAct
import com.pellelix.islamic.controller.ImagePageController
import com.pellelix.islamic.models.PageMoshuf
import com.pellelix.islamic.utils.MoshufUtils
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools

class PageImageAdapter(private val imageUrls: Array<String?>?, private val ctx: TahajudImagesAct, pageMoshufs: ArrayList<PageMoshuf>?) : RecyclerView.Adapter<PageImageAdapter.PageImageHolder>(), View.OnClickListener {
    /**
     * Throws at construction if the list is null; binding indexes it by adapter position, so it
     * must hold an entry for every one of the 604 positions.
     */
    private val pageMoshufs: ArrayList<PageMoshuf> = pageMoshufs!!
    private val juza: String
    private val sura: String
    private var pageController: ImagePageController? = ImagePageController()
    private var whiteColor = 0
    private var blackColor = 0
    /**
     * Read on every bind: only the value 2 selects the white style, and any other value selects
     * the black one.
     */
    private var background = 0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageImageHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.row_page_image, parent, false)
        view.setOnClickListener { v -> onClick(v) }
        return PageImageHolder(view)
    }

    override fun onBindViewHolder(holder: PageImageHolder, pos: Int) {
        val hizbTV = holder.hizbTV
        val juzaTV = holder.juzaTV
        val pageNumTV = holder.pageNumTV
        val suraTV = holder.suraTV
        val pageMoshuf = pageMoshufs[pos]
        val hizb = pageMoshuf.hizb
        hizbTV.text = hizb.replace("\"", "")
        // Positions are zero-based, so position 0 shows page 1 and the last position shows page
        // 604.
        val pageNum = pos + 1
        pageNumTV.text = Tools.converNumToArabic("" + pageNum, false)
        juzaTV.text = juza + " " + Tools.converNumToArabic("" + pageMoshuf.juza, false)
        var suraText = sura
        val surasPage = pageMoshuf.sura
        for (i in surasPage.indices) {
            // Sura numbers are 1-based, so a sura of "2" reads surasAr[1]; each sura on the page
            // is appended after the prefix, separated by spaces.
            suraText = suraText + " " + ctx.surasAr[surasPage[i].toInt() - 1]
        }
        suraTV.text = suraText


        val pageImg = holder.pageImg
        // The URL array is indexed by the same position, and a null entry throws at imageUrl!!
        // when fetch is called.
        val imageUrl = imageUrls!![pos]
        // The same index 7 picks both the storage folder and the extension, so the local file
        // differs only by page number.
        val path = MoshufUtils.getStoragePath(7) + "/" + MoshufUtils.getFileName(MoshufUtils.HAFS_IMG, pageNum) + "." +
                MoshufUtils.moshuf_extensions[7]
        if (pageController != null)
            pageController!!.fetch(path, imageUrl!!, pageImg, holder.progressView, ctx)

        if (background == 2) {
            pageImg.setColorFilter(ctx.resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
            suraTV.setTextColor(whiteColor)
            juzaTV.setTextColor(whiteColor)
            hizbTV.setTextColor(whiteColor)
            pageNumTV.setTextColor(whiteColor)
        } else {
            pageImg.setColorFilter(null)
            suraTV.setTextColor(blackColor)
            juzaTV.setTextColor(blackColor)
            hizbTV.setTextColor(blackColor)
            pageNumTV.setTextColor(blackColor)
        }
    }

    fun changeTextColor(background: Int) {
        this.background = background
        // Rebinds the rows so that the stored mode is applied to every page.
        notifyDataSetChanged()
    }

    override fun onClick(v: View) {
        // Hiding the header resumes scrolling, and showing it stops scrolling, so one tap flips
        // both states together.
        if (ctx.isHeaderShow) {
            ctx.hideHeaderLayouts()
            ctx.startScroll()
        } else {
            ctx.showHeaderLayouts()
            ctx.stopScroll()
        }
    }

    override fun getItemCount(): Int {
        // Fixed count, independent of the sizes of the URL array and the page list.
        return 604
    }

    inner class PageImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val pageImg: ImageView
        val progressView: ProgressBar
        val hizbTV: TextView
        val juzaTV: TextView
        val suraTV: TextView
        val pageNumTV: TextView

        init {
            pageImg = itemView.findViewById(R.id.pageImg)
            progressView = itemView.findViewById(R.id.progressView)
            hizbTV = itemView.findViewById(R.id.hizbTV)
            juzaTV = itemView.findViewById(R.id.juzaTV)
            suraTV = itemView.findViewById(R.id.suraTV)
            pageNumTV = itemView.findViewById(R.id.pageNumTV)
        }
    }

    init {
        juza = StringUtils.getString(ctx, "juza")
        sura = ctx.resources.getString(R.string.sura_)
        // Context.getColor(int) exists from API 23; older devices fall back to Resources.getColor.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            whiteColor = ctx.getColor(R.color.white)
            blackColor = ctx.getColor(R.color.black)
        } else {
            whiteColor = ctx.resources.getColor(R.color.white)
            blackColor = ctx.resources.getColor(R.color.black)
        }
    }
}
