/*
 * Runs the app's home screen: a scaling carousel of mushaf names above an 18-cell grid of main
 * features, where each tap opens a screen or a dialog. onCreate only binds views and listeners.
 * onStart calls initViews every time the activity becomes visible, which rebuilds the carousel,
 * the grid's labels and icons, the grid's cell-to-feature mapping, and the network fetch of story
 * and clip counts. Grid taps go through that mapping to clickMainItems, which dispatches by
 * feature index. Screen launches disable the carousel and grid, and onResume turns them back on.
 */
package com.pellelix.islamic.activities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.GravityCompat

import com.bumptech.glide.Glide
import com.google.gson.JsonElement
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.competition.AuthActivity
import com.pellelix.islamic.activities.media.RepeatActivity
import com.pellelix.islamic.activities.media.SuraRecitationActivity
import com.pellelix.islamic.activities.media.TafserAudioActivity
import com.pellelix.islamic.activities.quran_pages.QuranPagesImgActivity
import com.pellelix.islamic.adapters.MainAdapter
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.fragments.dialog.AzkarOptionFragment
import com.pellelix.islamic.fragments.dialog.GridFragment
import com.pellelix.islamic.fragments.dialog.LanguagesFragment
import com.pellelix.islamic.fragments.dialog.MofserDialogFragment
import com.pellelix.islamic.fragments.dialog.SearchOptionFragment
import com.pellelix.islamic.fragments.dialog.TafserDialogFragment
import com.pellelix.islamic.fragments.dialog.TahajodDialogFragment
import com.pellelix.islamic.fragments.dialog.TeacherDialogFragment
import com.pellelix.islamic.fragments.dialog.VirtueOptionFragment
import com.pellelix.islamic.fragments.dialog.WerdOptionFragment
import com.pellelix.islamic.helpers.ExpandableHeightGridView
import com.pellelix.islamic.models.MainItemTranslate
import com.pellelix.islamic.models.Mofser
import com.pellelix.islamic.models.OfflineLists
import com.pellelix.islamic.models.User
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.CommonClass
import com.pellelix.islamic.utils.MoshufUtils
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.Pivot
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : BaseActivity(), MofserDialogFragment.SendMofser {

    /**
     * Filled by initViews before the carousel adapter is set. The adapter reads its size and
     * entries, so it must be assigned before any bind.
     */
    private lateinit var moshufNames: Array<String>
    private var customAdapter: MainAdapter? = null
    private var moshufListView: DiscreteScrollView? = null
    private var mainGrid: ExpandableHeightGridView? = null
    private var containerLayout: LinearLayout? = null
    private var pellelixIV: ImageView? = null
    private var backTxtIV: ImageView? = null

    /**
     * Looks up views in the activity_main layout, so it must run after setContentView, as onCreate
     * does.
     */
    override fun bindViews() {
        super.bindViews()
        mainGrid = findViewById(R.id.mainGrid)
        containerLayout = findViewById(R.id.containerLayout)
        containerLayout?.requestFocus()
        moshufListView = findViewById(R.id.moshufList)
        pellelixIV = findViewById(R.id.pellelixIV)
        backTxtIV = findViewById(R.id.backTxtIV)

    }

    /**
     * Builds no list content here; the carousel and grid are filled in onStart, which runs after
     * this.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // FLAG_LAYOUT_NO_LIMITS lets the window lay out beyond the screen's decor bounds, under
        // the system bars.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        language = "ar"
        current_activity = "MainActivity"
        bindViews()
        isChangeLanguage = true
        navMenu()
        handelListener()
    }


    private fun initViews() {
        moshufListView?.setItemTransformer(ScaleTransformer.Builder()
                .setMaxScale(1.05f)
                .setMinScale(0.9f)
                .setPivotX(Pivot.X.CENTER)
                .setPivotY(Pivot.Y.CENTER)
                .build())
        val cc = CommonClass()
        // Default names come through StringUtils. The English resource array replaces them when
        // the main menu language is "en". A NullPointerException from that lookup is swallowed,
        // which leaves the default names in place.
        moshufNames = StringUtils.getStringArray(this, "moshuf_names")
        try {
            if (cc.getMainMenuLanguage(this) == "en")
                moshufNames = resources.getStringArray(R.array.moshuf_names_en)
        } catch (ignore: NullPointerException) {
        }
        moshufListView?.adapter = MoshufAdapter()
        // Starts the carousel on the fifth entry, the one whose tap goes to goMoshauf instead of
        // goMoshaufImg.
        moshufListView?.scrollToPosition(4)
        Glide.with(act).load(R.drawable.main_menu_quranna).fitCenter().into(pellelixIV!!)
        Glide.with(act).load(R.drawable.splash_text).fitCenter().into(backTxtIV!!)
        // Icon resource IDs are copied out of this typed array and it is recycled below, so the
        // click listener never touches it.
        val mainIcons = resources.obtainTypedArray(R.array.main_icons)
        var drawableIds: IntArray
        var mainTextArray: ArrayList<String>
        var mainIconsOrderedList: ArrayList<Int>
        drawableIds = IntArray(18)
        mainTextArray = ArrayList()
        mainIconsOrderedList = ArrayList()
        for (i in 0..17) {
            mainTextArray.add(resources.getStringArray(R.array.main_items)[i])
        }
        // A value of -1 keeps the built-in titles and icon order. Any other value tries the
        // translated list from the stored offline lists.
        val langId = PrefUtils.getAppLanguageID(this)
        if (langId != -1) {
            val offlineLists: OfflineLists? = PrefUtils.getCurrentOfflineLists(this)
            val mainItemsTranslates: Array<MainItemTranslate>? = offlineLists?.mainItemsTranslate
            mainTextArray = ArrayList()
            drawableIds = IntArray(18)
            for (i in 0..17) {
                // getOrNull keeps a list shorter than 18 from throwing; missing entries leave the
                // titles or the mapping short, which the check below catches. Example: if entry 0
                // has indexNew 5, cell 0 shows main_icons[5] and records 5, so a tap on cell 0
                // runs clickMainItems(5), the sites grid.
                val mainItemTranslate: MainItemTranslate? = mainItemsTranslates?.getOrNull(i)
                val newIndex: Int? = mainItemTranslate?.indexNew
                if (mainItemTranslate != null) {
                    val title: String? = mainItemTranslate.title
                    if (title != null) {
                        mainTextArray.add(title)
                    }
                }
                if (newIndex != null) {
                    val resourceId: Int = mainIcons.getResourceId(newIndex, 0)
                    drawableIds[i] = resourceId
                    mainIconsOrderedList.add(newIndex)
                }
            }
        } else
            for (i in 0..17)
                // In this branch mainIconsOrderedList stays empty, so the reset below always runs
                // and rebuilds the same defaults with an identity mapping.
                drawableIds[i] = mainIcons.getResourceId(i, 0)
        // A mapping or title list short of the 18 items means no usable translation list.
        // Everything is then reset to the default 18 items, with an identity mapping.
        if (mainIconsOrderedList.size < 18 || mainTextArray.size < 18) {
            drawableIds = IntArray(18)
            mainTextArray = ArrayList()
            mainIconsOrderedList = ArrayList()
            for (i in 0..17) {
                drawableIds[i] = mainIcons.getResourceId(i, 0)
                mainTextArray.add(resources.getStringArray(R.array.main_items)[i])
                mainIconsOrderedList.add(i)
            }
        }
        mainIcons.recycle()

        customAdapter = MainAdapter(applicationContext, drawableIds, mainTextArray)
        mainGrid?.adapter = customAdapter
        mainGrid?.isExpanded = true
        // The tap position is a cell index. With a translation list it is mapped through
        // mainIconsOrderedList to the feature index clickMainItems expects, because the cells may
        // be reordered.
        mainGrid?.setOnItemClickListener { parent: AdapterView<*>?, v: View?, position: Int, id: Long ->
            if (langId == -1) {
                clickMainItems(position)
            } else {
                val pos = mainIconsOrderedList[position]
                clickMainItems(pos)
            }
        }
        // Counts are fetched only when online; offline, the badges are not updated.
        if (Tools.isNetworkOnline(act)) {
            fetchMediaNum("stories")
            fetchMediaNum("clips")
        }
    }

    /**
     * Dispatches by feature index 0 to 17; other values do nothing. Items 0 and 17, and the tafser
     * screens through launchTafser, call disableUI, which blocks taps until onResume. Dialogs
     * leave the views enabled.
     */
    private fun clickMainItems(position: Int) {
        when (position) {
            0 -> {
                disableUI()
                stopOtherRunningService("sura_audio")
                startActivity(Intent(act, SuraRecitationActivity::class.java))

            }
            1 -> AzkarOptionFragment().show(supportFragmentManager, "AzkarOptionFragment")
            2 -> WerdOptionFragment().show(supportFragmentManager, "WerdOptionFragment")
            3 -> launchTafser("tafser_text")
            4 -> launchGrid("clips")
            5 -> launchGrid("sites")
            6 -> {
                // The competition sign-in screen opens only with a network connection; otherwise
                // an alert is shown instead.
                if (Tools.isNetworkOnline(this))
                    startActivity(Intent(act, AuthActivity::class.java))
                else
                    showAlert(StringUtils.getString(this, "enable_wifi"), false)
            }
            7 -> launchGrid("params")
            8 -> launchGrid("stories")
            9 -> LanguagesFragment().show(supportFragmentManager, LanguagesFragment.TAG_LANGUAGES)
            10 -> TahajodDialogFragment().show(supportFragmentManager, TahajodDialogFragment.TAG_TAHAJOD)
            11 -> TeacherDialogFragment().show(supportFragmentManager, TeacherDialogFragment.TAG_MOSHUF_TEACHER)
            12 -> {
                stopOtherRunningService("tafser_audio")
                startActivity(Intent(act, TafserAudioActivity::class.java))
            }
            13 -> launchSearchOption("reason_text")
            14 -> VirtueOptionFragment().show(supportFragmentManager, "VirtueOptionFragment")
            15 -> launchTafser("erab_text")
            16 -> launchSearchOption("meaning_text")
            17 -> {
                disableUI()
                stopOtherRunningService("repeat")
                startActivity(Intent(act, RepeatActivity::class.java))
            }
        }
    }

    /**
     * Stops all audio services unless the stored user's mediaRun already equals media, so audio
     * started by the same feature keeps playing. A stored user is required, because a null one
     * makes the !! throw.
     */
    private fun stopOtherRunningService(media: String) {
        val currentUser: User? = PrefUtils.getCurrentUser(act)
        if (currentUser!!.mediaRun != media)
            stopAllAudioServices()
    }

    private fun fetchMediaNum(type: String) {
        // Any type other than "stories" requests the clip count.
        val call: Call<JsonElement> = if (type == "stories") APIClient.getClient().getStoriesCount() else APIClient.getClient().getClipsCount()
        call.enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                if (response.isSuccessful) {
                    try {
                        // The body is turned into a string and parsed with org.json. A missing key
                        // or malformed JSON throws a JSONException, which is swallowed.
                        val json = JSONObject("${response.body()}")
                        val currentUser: User? = PrefUtils.getCurrentUser(this@MainActivity)
                        if (type == "stories") {
                            val storiesCount = json.getInt("storiesCount")
                            val userStories = currentUser?.newStories
                            // Example: a stored newStories of 10 and a server count of 13 give a
                            // badge of 3, then the stored value becomes 13, so those stories are
                            // not counted again on the next start. A null user throws a
                            // NullPointerException, which is caught below and skips the update.
                            if (userStories!! < storiesCount)
                                customAdapter?.initStories(storiesCount.minus(userStories))
                            currentUser!!.newStories = storiesCount
                        } else {
                            val clipsCount = json.getInt("sheikhCount")
                            // The clip badge is the server's sheikhCount minus the local database
                            // count. It is passed on even when zero or negative, and nothing is
                            // stored.
                            val mClipsCount = DatabaseAccess.getInstance(act, null).getSheikhCount()
                            customAdapter?.initClips(clipsCount.minus(mClipsCount))
                        }
                        PrefUtils.setCurrentUser(currentUser, this@MainActivity)
                    } catch (ignore: JSONException) {
                    } catch (ignore: NullPointerException) {
                    }
                }
            }

            // Failures are ignored, and the badges keep their current state.
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {}
        })
    }

    override fun onResume() {
        super.onResume()
        // Re-enables the views that disableUI or a carousel tap turned off, once the user comes
        // back.
        moshufListView!!.isEnabled = true
        mainGrid!!.isEnabled = true
    }

    inner class MoshufAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<MoshufAdapter.MoshufHolder>() {

        /**
         * The image loads once per created holder, not on each bind, since every item shows the
         * same drawable.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoshufHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_moshuf, parent, false)
            val iv = view.findViewById<ImageView>(R.id.moshufIV)
            Glide.with(act).load(R.drawable.main_menu_moushaf).centerInside().into(iv)
            return MoshufHolder(view)
        }

        override fun onBindViewHolder(holder: MoshufHolder, position: Int) {
            holder.moshufTV.text = moshufNames[position]
            holder.itemView.setOnClickListener {
                // Carousel positions are zero-based while the mushaf type is one-based, so
                // position 0 is type 1. A type equal to MoshufUtils.HAFS uses goMoshauf; every
                // other type opens the page-image screen.
                val moshuf = position.plus(1)
                if (moshuf == MoshufUtils.HAFS)
                    goMoshauf(false, 1, moshuf)
                else
                    goMoshaufImg(false, 1, moshuf)
                moshufListView!!.isEnabled = false
                mainGrid!!.isEnabled = false
            }
        }

        inner class MoshufHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
            var moshufTV: TextView

            init {
                moshufTV = itemView.findViewById(R.id.moshufTV)
            }
        }

        /**
         * Stops all audio before opening the page-image screen. From the carousel it is called
         * with play set to false and rec_type 1.
         */
        fun goMoshaufImg(play: Boolean, playType: Int, moshuf: Int) {
            stopAllAudioServices()
            val playIntent = Intent(act, QuranPagesImgActivity::class.java)
            playIntent.putExtra("play", play)
            playIntent.putExtra("rec_type", playType)
            playIntent.putExtra("moshuf_type", moshuf)
            startActivity(playIntent)
        }


        override fun getItemCount(): Int = moshufNames.size
    }

    /**
     * Back closes an open navigation drawer first; the activity handles back normally only when
     * the drawer is closed.
     */
    override fun onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START)
        else
            super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // Because initViews runs on every start, returning here rebuilds both adapters, re-centers
        // the carousel on position 4 and fetches the counts again.
        initViews()
        try {
            val cc = CommonClass()
            var mainMenuArray: Array<String> = StringUtils.getStringArray(this, "menu_values")
            if (cc.getMainMenuLanguage(this) == "en")
                mainMenuArray = resources.getStringArray(R.array.menu_items_en)
            // Labels the drawer menu entries in order, using the English array when the main menu
            // language is "en". A null menuTextsTitle is caught, and the labels are left as they
            // are.
            for (i in menuTextsTitle!!.indices)
                menuTextsTitle!![i].text = mainMenuArray[i]
        } catch (ignore: NullPointerException) {
        }

    }

    /**
     * Blocks further taps on the carousel and grid until onResume re-enables them.
     */
    private fun disableUI() {
        moshufListView!!.isEnabled = false
        mainGrid!!.isEnabled = false
    }

    /**
     * Passes "tafser_text" or "erab_text" under the "type" extra to the same screen.
     */
    private fun launchTafser(type: String) {
        val intent = Intent(this, TafserActivity::class.java)
        intent.putExtra("type", type)
        disableUI()
        startActivity(intent)

    }

    /**
     * The dialog receives the option under the "type" key; it is called with "reason_text" or
     * "meaning_text".
     */
    private fun launchSearchOption(option: String) {
        val rFragment = SearchOptionFragment()
        val args = Bundle()
        args.putString("type", option)
        rFragment.arguments = args
        val manager = supportFragmentManager
        rFragment.show(manager, SearchOptionFragment.TAG_SEARCH_OPTION)
    }

    /**
     * Example: "params" sends clips_type "params" with type "clips", while "clips" sends "clips"
     * for both. "sites" and "stories" send only type. Opening stories first clears the stories
     * badge with initStories(0).
     */
    private fun launchGrid(type: String) {
        var stype = type
        if (stype == "stories")
            customAdapter?.initStories(0)
        val rFragment = GridFragment()
        val args = Bundle()
        if (stype == "clips")
            args.putString("clips_type", stype)
        else if (stype == "params") {
            args.putString("clips_type", stype)
            stype = "clips"
        }
        args.putString("type", stype)
        rFragment.arguments = args
        val manager = supportFragmentManager
        rFragment.show(manager, GridFragment.TAG_GRID)
    }

    /**
     * Callback from MofserDialogFragment that forwards the chosen mofser to the
     * TafserDialogFragment found by its tag. The dialog must be showing and mofser must be
     * non-null, or a !! throws.
     */
    override fun sendData(mofser: Mofser?) {
        val tafserDialogFragment = this.supportFragmentManager
            .findFragmentByTag(TafserDialogFragment.TAG_TAFSER) as TafserDialogFragment?
        tafserDialogFragment!!.displayReceivedData(mofser!!)
    }
}
