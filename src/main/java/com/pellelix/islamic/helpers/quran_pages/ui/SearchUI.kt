/*
 * Drives the search bar and its filter panel in a BaseActivity. Construction binds the views, sets
 * their labels from StringUtils and then attaches the listeners. The keyboard's search action and
 * the go button both trim the text and hand it to a SearchDialogFragment, while the sura, juza,
 * hizb and page fields open choice dialogs instead. setSura and clearAll are public so other code
 * can fill these fields, and searchFilterVisible records whether the panel is open.
 */
package com.pellelix.islamic.helpers.quran_pages.ui

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.fragments.dialog.QuranListDialogFragment
import com.pellelix.islamic.fragments.dialog.SearchDialogFragment
import com.pellelix.islamic.fragments.dialog.TextChoicesFragment
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools
import es.dmoral.toasty.Toasty

class SearchUI(private val ctx: BaseActivity) {

    @JvmField
    var filterIcon: ImageView? = null
    @JvmField
    var searchET: EditText? = null
    private var searchBtn : Button? = null
    private var suraET: TextView? = null
    private var juzaET: TextView? = null
    private var hizbET: TextView? = null
    private var pageET: TextView? = null
    private var searchFilterLayout: LinearLayout? = null
    private var traingleImg: ImageView? = null
    @JvmField
    var searchFilterVisible = false
    private var cleanSuraTV: ImageView? = null
    private var sura_choice = 0
    @JvmField
    var isSearch = false

    /**
     * The order matters because initViews and handelListener both use the bound views, and the !!
     * in handelListener throws during construction if an id is missing from the layout.
     */
    init {
        bindViews()
        initViews()
        handelListener()
    }

    private fun initViews() {
        searchET?.hint = StringUtils.getString(ctx,"search")
        ctx.findViewById<TextView>(R.id.suraSearchTV).text = StringUtils.getString(ctx,"sura")
        ctx.findViewById<TextView>(R.id.juzaSearchTV).text = StringUtils.getString(ctx,"juza")
        ctx.findViewById<TextView>(R.id.hizbSearchTV).text = StringUtils.getString(ctx,"hizb")
        ctx.findViewById<TextView>(R.id.pageSearchTV).text = StringUtils.getString(ctx,"the_page")

        searchBtn?.text = StringUtils.getString(ctx,"goTo")
    }

    private fun bindViews() {
        searchET = ctx.findViewById(R.id.searchET)
        filterIcon = ctx.findViewById(R.id.filterIcon)
        hizbET = ctx.findViewById(R.id.hizbET)
        pageET = ctx.findViewById(R.id.pageET)
        juzaET = ctx.findViewById(R.id.juzaET)
        suraET = ctx.findViewById(R.id.suraET)

        searchFilterLayout = ctx.findViewById(R.id.searchFilterLayout)
        traingleImg = ctx.findViewById(R.id.traingleImg)
        cleanSuraTV = ctx.findViewById(R.id.cleanSuraTV)
        searchBtn = ctx.findViewById(R.id.searchBtn)

    }

    private fun handelListener() {
        filterIcon!!.setOnClickListener{
                // The toggle reads searchFilterVisible, not the view's visibility, so the panel
                // has to be opened and closed only through showSearchFilter and closeSearchFilter.
                if(searchFilterVisible){
                    closeSearchFilter()
                }else{
                    showSearchFilter()
                }
            }

        searchET!!.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Trimming with it <= ' ' strips leading and trailing spaces and control
                // characters, so "  nur\n" becomes "nur".
                val text = v.text.toString().trim { it <= ' ' }
                search(text)
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            false
        }

        hizbET!!.setOnClickListener {
            goChoices( "hizb_list")
        }
        juzaET!!.setOnClickListener {
            goChoices( "juza_list")
        }
        pageET!!.setOnClickListener {
            goChoices("page_list")
        }

        var suraNames = StringUtils.getStringArray(ctx, "sura_names")
        StringUtils.getString(ctx,"choose_sura")
        var all_sura = StringUtils.getString(ctx,"all_sura")

        // For English, both the sura names and the all-sura label come from the _en resources
        // instead.
        if(ctx.language == "en"){
            suraNames = ctx.resources.getStringArray(R.array.sura_names_en)
            all_sura = ctx.getString(R.string.all_sura_en)
        }
        // Slot 0 holds the all-sura label and slots 1 to 114 hold the names shifted by one, so
        // items[1] is suraNames[0]. suraNames needs at least 114 entries or the loop throws.
        val items = arrayOfNulls<CharSequence>(115)
        items[0] = all_sura

        for (i in 1 until 115){
            items[i] = suraNames.get(i - 1)
        }

        suraET!!.setOnClickListener {
            QuranListDialogFragment.newInstance("search")
                .show(ctx.supportFragmentManager,
                    QuranListDialogFragment.TAG_QURAN_LIST)
        }

        cleanSuraTV!!.setOnClickListener {
            // Clearing passes an empty name with index 0 and clean = true, which blanks every
            // filter field and hides this icon.
            setSura("", 0, true)
        }

        searchBtn!!.setOnClickListener {
            search(searchET!!.text.toString().trim { it <= ' ' })
        }
    }


    fun closeSearchFilter() {
        searchFilterLayout!!.visibility = View.GONE
        traingleImg!!.visibility = View.GONE
        searchFilterVisible = false
    }

    fun showSearchFilter() {
        searchFilterLayout!!.visibility = View.VISIBLE
        traingleImg!!.visibility = View.VISIBLE
        searchFilterVisible = true
    }

    /**
     * The clearAll call blanks the hizb, juza and page fields but keeps the sura text. Then clean =
     * true hides the clear icon and false shows it.
     */
    fun setSura(sura: String?, index: Int, clean: Boolean) {
        suraET!!.text = sura
        sura_choice = index
        Log.d("suraaa","method $index")
        clearAll("sura_list", "")
        // This has to follow clearAll, which always hides the icon; otherwise clean = false could
        // never show it.
        cleanSuraTV!!.visibility = if (clean) View.GONE else View.VISIBLE
    }

    /**
     * Only the ayah text varies, because sura, hizb, juza and page are always sent as 0.
     * Whitespace-only input trims to an empty string and gets the error toast, which uses the _en
     * resource for English.
     */
    private fun search(text: String) {
        if (!TextUtils.isEmpty(text)) {
            val dialog = SearchDialogFragment()
            val bundle = Bundle()
            Log.d("suraaa","send 0")
                bundle.putInt("sura", 0)
            bundle.putInt("hizb", 0)
            bundle.putInt("juza", 0)
            bundle.putInt("page", 0)
            bundle.putString("ayah_text", text)
            dialog.arguments = bundle
            dialog.show(ctx.supportFragmentManager, SearchDialogFragment.TAG_SEARCH)
            Tools.hideKeyBoard(ctx)

        } else {
            var searchText = StringUtils.getString(ctx,"search_text_empty")
            if(ctx.language == "en"){
                searchText = ctx.getString(R.string.search_text_empty_en)
            }
            Toasty.error(ctx, searchText).show()
        }
    }

    /**
     * Only the field named by except keeps num, and the others are blanked. For example,
     * clearAll("juza_list", "5") shows 5 in juza and empties hizb, page and sura. With "sura_list"
     * the sura text is left as it is and num is ignored.
     */
    fun clearAll(except: String?, num: String?) {
        hizbET!!.text = if (except == "hizb_list") num else ""
        juzaET!!.text = if (except == "juza_list") num else ""
        pageET!!.text = if (except == "page_list") num else ""
        if (except != "sura_list") suraET!!.text = ""
        cleanSuraTV!!.visibility = View.GONE
    }

    /**
     * type is passed to TextChoicesFragment.newInstance, and every call shows the dialog under the
     * same tag.
     */
    private fun goChoices(type:String) {
        val dialog = TextChoicesFragment.newInstance(type)
        dialog.show(ctx.supportFragmentManager, "TextChoicesFragment")
    }



}
