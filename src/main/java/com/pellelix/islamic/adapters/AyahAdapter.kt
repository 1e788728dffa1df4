/*
 * Shows Quran text in a RecyclerView in one of two modes, fixed by the constructor used: mushaf
 * lines (type 1) or single ayahs (type 2). Each bind loads a page-specific font from assets using
 * a zero-padded page number, turns the HTML text into a spannable string, and sets colours and the
 * visibility of the sura, basmalah, page-number and end-spacer views. changeTextColor and
 * changeTextSize store a setting and rebind every row. Tapping any row toggles the host activity's
 * header and its auto-scroll.
 */
package com.pellelix.islamic.adapters

import android.graphics.Color
import android.graphics.Typeface
import android.text.Html
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pellelix.islamic.R
import com.pellelix.islamic.activities.TahajudActivity
import com.pellelix.islamic.models.AyahUnicode
import com.pellelix.islamic.models.Line
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools

import me.grantland.widget.AutofitTextView

/**
 * The adapter is its own click listener, so every row forwards taps to onClick below.
 */
class AyahAdapter : RecyclerView.Adapter<AyahAdapter.AyahHolder>, View.OnClickListener {
    private var ctx: TahajudActivity

    /**
     * Only one of lines and ayahs is set, depending on the constructor. The other stays null, and
     * getItemCount and onBindViewHolder dereference only the one that matches type.
     */
    private var lines: ArrayList<Line>? = null
    private var face: Typeface? = null
    private var face2: Typeface? = null
    private var face3: Typeface? = null
    /**
     * This is overwritten on every type-1 bind, so it holds the font of the page bound most
     * recently.
     */
    var typeface: Typeface? = null
    /**
     * A value of 1 uses the theme colours R.color.text and R.color.text_red. Any other value
     * paints the text white.
     */
    private var background: Int
    /**
     * Only type-2 rows read size, so changeTextSize has no visible effect in line mode.
     */
    private var size = 0
    private var suars: Array<String>
    private var ayahs: ArrayList<AyahUnicode>? = null
    /**
     * A value of 1 selects line mode (row_line layout, lines list). Any other value selects ayah
     * mode (row_ayah layout, ayahs list).
     */
    private var type: Int

    constructor(lines: ArrayList<Line>?, ctx: TahajudActivity) {
        this.lines = lines
        this.ctx = ctx
        type = 1
        suars = StringUtils.getStringArray(ctx, "sura_names")
        background = 1
        face = Typeface.createFromAsset(ctx.assets, "Fonts/UthmanicHafs1 Ver12.otf")
        face2 = Typeface.createFromAsset(ctx.assets, "Fonts/UthmanicHafs1B Ver12.otf")
        face3 = Typeface.createFromAsset(ctx.assets, "moshuf/css/QCF_BSML.ttf")
    }


    constructor(size: Int, ayahs: ArrayList<AyahUnicode>?, ctx: TahajudActivity) {
        this.ayahs = ayahs
        this.size = size
        this.ctx = ctx
        type = 2
        suars = StringUtils.getStringArray(ctx, "sura_names")
        background = 1
        face = Typeface.createFromAsset(ctx.assets, "Fonts/UthmanicHafs1 Ver12.otf")
        face2 = Typeface.createFromAsset(ctx.assets, "Fonts/UthmanicHafs1B Ver12.otf")
        face3 = Typeface.createFromAsset(ctx.assets, "moshuf/css/QCF_BSML.ttf")
    }

    fun changeTextColor(background: Int) {
        this.background = background
        notifyDataSetChanged()
    }

    fun changeTextSize(size: Int) {
        this.size = size
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AyahHolder {
        val view: View = if (type == 1) {
            LayoutInflater.from(parent.context).inflate(
                R.layout.row_line, parent, false
            )
        } else {
            LayoutInflater.from(parent.context).inflate(
                R.layout.row_ayah, parent, false
            )
        }
        view.setOnClickListener { v -> onClick(v) }
        return AyahHolder(view)
    }

    /**
     * Holders are recycled, so every branch sets each view's visibility explicitly. Otherwise a
     * reused row would keep the state of a previous row.
     */
    override fun onBindViewHolder(holder: AyahHolder, pos: Int) {
        if (type == 1) {
            val line = lines!![pos]

            // each mushaf page has its own QCF font file
            var numPage: String
            val page = line.page
            // Pads the page number to three digits to match the font file name. For example, 7
            // gives QCF_P007, 45 gives QCF_P045 and 123 gives QCF_P123.
            numPage = if (page < 10) {
                "QCF_P00$page"
            } else if (page < 100) {
                "QCF_P0$page"
            } else {
                "QCF_P$page"
            }
            // A new Typeface is created from assets on every bind, not cached.
            typeface = Typeface.createFromAsset(
                ctx.assets, "moshuf/$numPage.ttf"
            )
            // The label shows page - 1. For example, page 5 sets the text from
            // Tools.converNumToArabic("4", false).
            holder.pageNumTV.text =
                Tools.converNumToArabic(Integer.toString(page - 1), false)
            holder.pageNumLayout.visibility = View.GONE
            // The page header appears only on the first row of a new page. Row 0 never shows it,
            // because there is no previous row to compare against.
            if (pos > 0) {
                if (page != lines!![pos - 1].page) {
                    holder.pageNumLayout.visibility = View.VISIBLE;
                }
            }
            holder.lineTV.setText(
                stripUnderlines(Html.fromHtml(line.uniCode).toString()),
                TextView.BufferType.SPANNABLE
            )

            holder.lineTV.typeface = typeface

            holder.lineTV.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            holder.lineTV.setShadowLayer(25f, 25f, 25f, Color.TRANSPARENT)
            holder.suraTV.typeface = face2


            // Sura-name and basmalah rows hide the normal line views. The basmalah glyphs are
            // skipped on pages 1 and 187, and those rows show nothing.
            if (line.type == "SuraName" || line.type == "basmalah") {

                if (line.page != 1 && line.page != 187 && line.type == "basmalah") {
                    // Three HTML character references are rendered in the face3 font.
                    holder.bsmalahTV.text = Html.fromHtml("&#64337;&#64338;&#64339;")
                    holder.bsmalahTV.typeface = face3
                    holder.bsmalahTV.visibility = View.VISIBLE
                    holder.suraLayout.visibility = View.GONE
                } else if (line.type == "SuraName") {
                    holder.suraTV.setText(
                        stripUnderlines(Html.fromHtml(line.uniCode).toString()),
                        TextView.BufferType.SPANNABLE
                    )
                    holder.suraTV.typeface = face3
                    holder.suraLayout.visibility = View.VISIBLE
                    holder.bsmalahTV.visibility = View.GONE
                } else {
                    holder.suraLayout.visibility = View.GONE
                    holder.bsmalahTV.visibility = View.GONE
                }
                holder.firstTowPagesTV.visibility = View.GONE
                holder.lineTV.visibility = View.GONE
            } else {
                holder.suraLayout.visibility = View.GONE
                holder.bsmalahTV.visibility = View.GONE
                holder.lineTV.visibility = View.VISIBLE
                holder.firstTowPagesTV.visibility = View.VISIBLE
            }
            if (background == 1) {
                holder.lineTV.setTextColor(ctx.resources.getColor(R.color.text))
                holder.suraTV.setTextColor(ctx.resources.getColor(R.color.text_red))
            } else {
                holder.lineTV.setTextColor(Color.WHITE)
                holder.suraTV.setTextColor(Color.WHITE)
            }
            // Lines on pages 1 and 2 go into firstTowPagesTV instead of the autofit lineTV. This
            // overrides the visibility set a few lines above.
            if (line.type != "SuraName" && line.type != "basmalah") {
                if (line.page == 1 || line.page == 2) {
                    holder.firstTowPagesTV.setText(
                        stripUnderlines(Html.fromHtml(line.uniCode).toString()),
                        TextView.BufferType.SPANNABLE
                    )
                    holder.firstTowPagesTV.typeface = typeface
                    holder.lineTV.visibility = View.GONE
                    holder.firstTowPagesTV.visibility = View.VISIBLE
                } else {
                    holder.lineTV.visibility = View.VISIBLE
                    holder.firstTowPagesTV.visibility = View.GONE
                }
            }
            // The spacer is shown only under the last row.
            if (pos == lines!!.size - 1) {
                holder.btnSpace.visibility = View.VISIBLE
            } else {
                holder.btnSpace.visibility = View.GONE
            }
        } else {
            val ayah = ayahs!![pos]
            // suars is indexed by suraNum - 1, so sura 1 reads element 0. A suraNum outside
            // 1..suars.size would throw.
            holder.suraTV.text = "{ " + suars[ayah.suraNum - 1] + " }"
            var numPage: String
            val page = ayah.pageNum
            if (page < 10) {
                numPage = "QCF_P00$page"
            } else if (page < 100) {
                numPage = "QCF_P0$page"
            } else {
                numPage = "QCF_P$page"
            }

            val typefaceArabic = Typeface.createFromAsset(ctx.assets, "moshuf/$numPage.ttf")
            holder.ayahTV.setText(
                stripUnderlines(Html.fromHtml(ayah.text).toString()),
                TextView.BufferType.SPANNABLE
            )
            holder.ayahTV.typeface = typefaceArabic
            holder.ayahTV.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            holder.ayahTV.setShadowLayer(25f, 25f, 25f, Color.TRANSPARENT)
            holder.suraTV.typeface = face2
            // The sura title appears only on ayah 1. The basmalah is added there for every sura
            // except 1 and 9.
            if (ayah.ayahNum == 1) {
                holder.suraTV.visibility = View.VISIBLE
                if (ayah.suraNum != 1 && ayah.suraNum != 9) {
                    holder.bsmalahTV.text = Html.fromHtml("&#64337;&#64338;&#64339;")
                    holder.bsmalahTV.typeface = face3
                    holder.bsmalahTV.visibility = View.VISIBLE
                } else holder.bsmalahTV.visibility = View.GONE
            } else {
                holder.suraTV.visibility = View.GONE
                holder.bsmalahTV.visibility = View.GONE
            }

            if (background == 1) {
                holder.ayahTV.setTextColor(ctx.resources.getColor(R.color.text))
                holder.suraTV.setTextColor(ctx.resources.getColor(R.color.text_red))
            } else {
                holder.ayahTV.setTextColor(Color.WHITE)
                holder.suraTV.setTextColor(Color.WHITE)
            }
            val suraNum = ayah.suraNum
            val ayahNum = ayah.ayahNum
            var m = 0
            // && binds tighter than ||, so this reads sura 1, or sura 2 with ayah below 6. For
            // example, with size 20, sura 2 ayah 3 gets 28 dip, while sura 2 ayah 6 gets 20 dip.
            if (suraNum == 1 || suraNum == 2 && ayahNum < 6) {
                m = 8
            }
            holder.ayahTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (size + m).toFloat())
            holder.suraTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size.toFloat())
            holder.bsmalahTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size.toFloat())

            if (pos == ayahs!!.size - 1) {
                holder.btnSpace.visibility = View.VISIBLE
            } else {
                holder.btnSpace.visibility = View.GONE
            }
        }

    }


    /**
     * The !! assumes the list matching the mode was passed non-null to the constructor.
     */
    override fun getItemCount(): Int {
        return if (type == 1) {
            lines!!.size
        } else {
            ayahs!!.size
        }
    }


    /**
     * Both row layouts are bound through this single holder. Each id must exist in the inflated
     * layout, because the non-null property types make a missing view fail when the holder is
     * created.
     */
    inner class AyahHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val lineTV: AutofitTextView = itemView.findViewById(R.id.lineTV)
        val ayahTV: TextView = itemView.findViewById(R.id.ayahTV)
        val suraTV: TextView = itemView.findViewById(R.id.suraTV)
        val bsmalahTV: TextView = itemView.findViewById(R.id.bsmalahTV)
        val firstTowPagesTV: TextView = itemView.findViewById(R.id.firstTowPagesTV)
        val btnSpace: Space = itemView.findViewById(R.id.btnSpace)
        val suraLayout: RelativeLayout = itemView.findViewById(R.id.suraLayout)
        val pageNumTV: TextView = itemView.findViewById(R.id.pageNumTV)
        val pageNumLayout: LinearLayout = itemView.findViewById(R.id.pageNumLayout)

    }

    /**
     * If the header is showing, this hides it and starts scrolling. Otherwise it shows the header
     * and stops scrolling. So taps alternate between reading and control states.
     */
    override fun onClick(v: View) {
        if ((ctx).isHeaderShow) {
            (ctx).hideHeaderLayouts()
            (ctx).startScroll()
        } else {
            (ctx).showHeaderLayouts()
            (ctx).stopScroll()
        }
    }

    /**
     * Each URLSpan in the string is replaced over the same start and end range by a subclass that
     * keeps the link but drops the underline. The span flags are passed as 0.
     */
    private fun stripUnderlines(x: String): SpannableString {
        val s = SpannableString(x)
        val spans: Array<URLSpan> = s.getSpans(0, s.length, URLSpan::class.java)
        for (span in spans) {
            val start = s.getSpanStart(span)
            val end = s.getSpanEnd(span)
            s.removeSpan(span)
            val span2: URLSpan = URLSpanNoUnderline(span.url)
            s.setSpan(span2, start, end, 0)
        }
        return s
    }

    /**
     * Calls the normal URLSpan styling first and then clears only the underline, so the link
     * colour set by the superclass is kept.
     */
    private inner class URLSpanNoUnderline(url: String): URLSpan(url) {
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }

    }
}
