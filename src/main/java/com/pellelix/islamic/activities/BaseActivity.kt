/*
 * Base activity that other screens extend for shared setup and helpers. In onCreate it applies the
 * saved locale, forces right-to-left layout, loads the sura name arrays and sets the Toasty
 * colours and Glide options. navMenu builds a drawer of six header views, and it depends on
 * bindViews having run, because it uses drawer, navigationView and toolbar. The other helpers
 * switch full screen on and off, fade views, reuse one alert dialog and one progress dialog, and
 * open the Quran and tahajud screens. Helpers that use act need onCreate to have run first.
 */
package com.pellelix.islamic.activities

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.franmontiel.localechanger.LocaleChanger
import com.github.ybq.android.spinkit.style.FadingCircle
import com.google.android.material.navigation.NavigationView
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.quran_pages.QuranPagesActivity
import com.pellelix.islamic.events.ThemeEvents
import com.pellelix.islamic.fragments.dialog.MarkDialogFragment
import com.pellelix.islamic.fragments.dialog.QuranListDialogFragment
import com.pellelix.islamic.models.Translation
import com.pellelix.islamic.services.audios.NormalAudioService
import com.pellelix.islamic.services.audios.RepeatAudioService
import com.pellelix.islamic.utils.MoshufUtils
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools

import es.dmoral.toasty.Toasty

import org.greenrobot.eventbus.EventBus

open class BaseActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Same object as this, set in onCreate; because it is lateinit, calling a dialog or intent
     * helper before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var act: Activity
    /**
     * Compared with screen names such as "MainActivity" and "QuranPagesActivity" to choose which
     * menu entries show and whether highlights are cleared; when it is null, none of those
     * branches match.
     */
    @JvmField
    var current_activity : String? = null

    private var toolbar: Toolbar? = null
    private var navigationView: NavigationView? = null
    var playerLayout: ConstraintLayout? = null
    lateinit var indexViewItem: View
    lateinit var drawer: DrawerLayout
    lateinit var surasAr: Array<String>
    lateinit var surasEn: Array<String>

    /**
     * Built on the first showAlert call and reused by every later call, along with popupHideBtn.
     */
    var popup: Dialog? = null
    var popupHideBtn: Button? = null
    lateinit var options: RequestOptions
    /**
     * Read by navMenu to decide whether the bookmarks entry is hidden, so a subclass must set it
     * before calling navMenu.
     */
    var moshufType = MoshufUtils.HAFS
    private val animationDuration: Long = 200
    /**
     * When true, navMenu keeps each menu title TextView in menuTextsTitle, in the same order as
     * the entries.
     */
    var isChangeLanguage = false
    @JvmField
    var language: String? = null

    lateinit var currentTranslations: ArrayList<Translation>

    /**
     * Stays null until navMenu runs with isChangeLanguage true; index i holds the title of menu
     * entry i.
     */
    var menuTextsTitle: ArrayList<TextView>? = null
    private var progressDialog: Dialog? = null
    var mainViewItem: View? = null
    var bottomDetailsLayout: LinearLayout? = null

    open fun handelListener() {}

    /**
     * Always returns true and does nothing else; menu entries are header views with their own
     * click listeners.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return true
    }

    open fun closeMoshufMenuItems(index: Int) {

    }
    open fun showHeader() {

    }
    open fun closeHeader() {

    }
    fun showQuranListDialog(type: String?){
        val frag = QuranListDialogFragment.newInstance(type)
        frag.show(supportFragmentManager, QuranListDialogFragment.TAG_QURAN_LIST)
    }

    /**
     * Each call inflates a new header view, so entries stack in the order they are created. In
     * language-change mode the title is added to the list and then reached through index, which
     * only works if index equals the list size before the add, for example calls with 0, 1, 2 in
     * that order.
     */
    private fun setTextToMenu(txt: String, img: Int, index: Int): View {
        val view = navigationView!!.inflateHeaderView(R.layout.item_menu_nav)

        if (isChangeLanguage) {
            menuTextsTitle!!.add(view.findViewById(R.id.item_title))
            menuTextsTitle!![index].text = txt
        } else {
            view.findViewById<TextView>(R.id.item_title).text = txt
        }
        val itemIcon = view.findViewById<ImageView>(R.id.item_icon)
        Glide.with(this).load(img).into(itemIcon)

        return view
    }

    /**
     * Sets the toolbar as the action bar and ties a drawer toggle to it, then builds six entries
     * from the "menu_values" strings and the menu_icons array. nav must have at least six items,
     * or the indexing below throws.
     */
    open fun navMenu(){
        setSupportActionBar(toolbar)
        val toggle = ActionBarDrawerToggle(
            this, drawer, toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        toggle.syncState()
        navigationView!!.setNavigationItemSelectedListener(this)
        val menuImg = findViewById<ImageView>(R.id.menuImg)
        menuImg.setOnClickListener { drawer.openDrawer(GravityCompat.START) }

        val nav = StringUtils.getStringArray(this, "menu_values")

        // Six slots, one for each entry built below; a missing icon resource reads as 0 because
        // that is the default passed to getResourceId.
        val navImages = IntArray(6)
        val typedArray = resources.obtainTypedArray(R.array.menu_icons)
        for (i in navImages.indices)
            navImages[i] = typedArray.getResourceId(i, 0)
        // A TypedArray must be recycled once its values are read.
        typedArray.recycle()

        if (isChangeLanguage) {
            // Starting a fresh list on each call keeps the indexes used by setTextToMenu in step
            // with the entries.
            menuTextsTitle = ArrayList()
        }
        var v = setTextToMenu(nav[0], navImages[0], 0)
        mainViewItem = v
        v.id = 0
        mainViewItem!!.setOnClickListener {
            // equals on a nullable String returns false for null, so with no current_activity this
            // entry launches MainActivity.
            if (current_activity.equals("MainActivity")){
                drawer.closeDrawer(GravityCompat.START)
            }else{
                val i = Intent(act, MainActivity::class.java)
                // CLEAR_TASK together with NEW_TASK empties the back stack, leaving MainActivity
                // as the only activity in the task.
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(i)
            }

        }
        indexViewItem = setTextToMenu(nav[1], navImages[1], 1)
        indexViewItem.id = 1
        indexViewItem.setOnClickListener {
            drawer.closeDrawer(GravityCompat.START)
            showQuranListDialog("main")
        }

        v = setTextToMenu(nav[2], navImages[2], 2)
        v.id = 2
        v.setOnClickListener {
            drawer.closeDrawer(GravityCompat.START)
            val mark = MarkDialogFragment()
            val ft = supportFragmentManager
            val bundle = Bundle()
            // Opens the marks dialog in "read" mode through its "type" argument.
            bundle.putString("type", "read")
            mark.arguments = bundle
            mark.show(ft, "MarkDialogFragment")
        }
        // The bookmarks entry is not offered for the tahajud screens and these moshaf types
        if (current_activity == TahajudActivity.TAG_TAHAJUD_ACT ||
            current_activity == TahajudImagesAct.TAG_TAHAJUDIMG__ACT ||
            moshufType == MoshufUtils.SHUBA ||
            moshufType == MoshufUtils.NASKH ||
            moshufType == MoshufUtils.DAURI
            || moshufType == MoshufUtils.SHAMRALY || moshufType == MoshufUtils.INDONESIAN
            || moshufType == MoshufUtils.TURKI || moshufType == MoshufUtils.URDU){
            v.visibility = View.GONE
        }

        v = setTextToMenu(nav[3], navImages[3], 3)
        v.id = 3
        v.setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
            drawer.closeDrawer(GravityCompat.START)
        }
        // The settings entry is hidden while the Quran pages screen is open.
        if (current_activity == "QuranPagesActivity"){
            v.visibility = View.GONE
        }

        v = setTextToMenu(nav[4], navImages[4], 4)
        v.id = 4
        v.setOnClickListener {
            startActivity(Intent(this, ContactUsActivity::class.java))
            drawer.closeDrawer(GravityCompat.START)
        }

        v = setTextToMenu(nav[5], navImages[5], 5)
        v.id = 5
        v.setOnClickListener {
            // Shares the app's store link through Tools.shareText.
            Tools.shareText("https://play.google.com/store/apps/details?id=com.pellelix.islamic", act)
            drawer.closeDrawer(GravityCompat.START)
        }

    }

    /**
     * Uses findViewById, so it must run after the layout has been set; subclasses can override it
     * to bind more views.
     */
    open fun bindViews() {
        drawer = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.nav_view)
        toolbar = findViewById(R.id.toolbar)

    }

    /**
     * Wrapping the base context with LocaleChanger makes the resources read in onCreate, such as
     * the sura names, come from the chosen locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        act = this

        val decorView = window.decorView
        // Only an LTR direction is switched to RTL; any other direction is left as it is.
        if (decorView.layoutDirection == View.LAYOUT_DIRECTION_LTR)
            decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL

        surasAr = StringUtils.getStringArray(
            act,
            "sura_names"
        )
        surasEn = resources.getStringArray(R.array.sura_names_en)

        // Toasty.Config is a single global, so each activity that is created sets the same colours
        // again.
        Toasty.Config.getInstance().setInfoColor(resources.getColor(R.color.colorPrimary)).apply()
        Toasty.Config.getInstance().setErrorColor(resources.getColor(R.color.colorPrimary)).apply()

        // centerInside is applied to the icons loaded in showAlert.
        options = RequestOptions()
        options.centerInside()

    }


    /**
     * On the two Quran page screens this posts a ThemeEvents of type 5 on the default EventBus; on
     * any other screen it does nothing.
     */
    open fun clearHighLight() {
            if (current_activity == "QuranTransPagesActivity" ||
                current_activity == "QuranPagesActivity"
            ) {
                val e = ThemeEvents()
                e.type = 5
                EventBus.getDefault().post(e)
            }
    }


    /**
     * Hides the navigation bar in sticky immersive mode while the layout extends behind the system
     * bars.
     */
    fun hideNavigationBar() {
        val decorView = window.decorView

        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        // Re-apply the flags whenever the system bars come back
        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }

        // The window-level FLAG_FULLSCREEN also hides the status bar; showNavigationBar clears it
        // again.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * Uses the same flags minus HIDE_NAVIGATION, so the bar shows while the layout still extends
     * behind it. Setting a new listener replaces the one from hideNavigationBar, which would
     * otherwise hide the bar again.
     */
    fun showNavigationBar() {
        val decorView = window.decorView

        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * The view is set to VISIBLE only when the 200 ms animation ends.
     */
    fun fadeInAnimation(view: View) {
        val fadeIn = AlphaAnimation(0.0f, 1.0f)
        fadeIn.interpolator = DecelerateInterpolator()
        fadeIn.duration = animationDuration
        fadeIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                view.visibility = View.VISIBLE
            }
        })
        view.startAnimation(fadeIn)
    }

    /**
     * startOffset delays the start by 200 ms, so the view disappears after about 400 ms in total.
     * INVISIBLE keeps its layout space, unlike GONE.
     */
    fun fadeOutAnimation(view: View) {
        val fadeOut = AlphaAnimation(1.0f, 0.0f)
        fadeOut.interpolator = AccelerateInterpolator()
        fadeOut.startOffset = animationDuration
        fadeOut.duration = animationDuration
        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                view.visibility = View.INVISIBLE
            }
        })
        view.startAnimation(fadeOut)
    }

    /**
     * Builds the dialog once with no title, full width and a transparent background. Each call
     * then reloads the icon (ic_done when done is true, ic_error otherwise), sets the message and
     * sets the hide button's listener again.
     */
    fun showAlert(message: String, done: Boolean) {

        if (popup == null) {
            popup = Dialog(act)
            popup!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            popup!!.setContentView(R.layout.dialog_alert)
            popup!!.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            popup!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popupHideBtn = popup!!.findViewById(R.id.hideBtn)
        }

        val messageTV = popup!!.findViewById<TextView>(R.id.messageTV)
        val iv = popup!!.findViewById<ImageView>(R.id.doneIV)
        if (done) {
            Glide.with(act).load(R.drawable.ic_done).apply(options).into(iv)
        } else {
            Glide.with(act).load(R.drawable.ic_error).apply(options).into(iv)
        }
        messageTV.text = message
        popupHideBtn!!.setOnClickListener { v -> popup!!.dismiss() }

        popup!!.show()

    }

    /**
     * Created once and not cancelable, so back presses and outside touches do not close it; only
     * cancelProgressDialog dismisses it. The isShowing check skips calling show again when it is
     * already on screen.
     */
    fun showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = Dialog(act)
            progressDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            progressDialog!!.setContentView(R.layout.dialog_progress)
            progressDialog!!.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            progressDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            progressDialog!!.setCancelable(false)
            val progressDialogProgressBar = progressDialog!!.findViewById<ProgressBar>(R.id.progressBar)
            progressDialogProgressBar.indeterminateDrawable = FadingCircle()
        }
        if (!progressDialog!!.isShowing) {
            progressDialog!!.show()
        }

    }

    fun cancelProgressDialog() {
        // Skips the dismiss once the activity is destroyed, when its window may already be gone.
        if (isDestroyed) return

        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }

    open fun closeMoshufMenu() {}

    /**
     * Stops both audio services before opening the Quran pages with the play flag, recording type
     * and moshaf type as extras.
     */
    fun goMoshauf(play: Boolean, playType: Int ,moshuf: Int) {
        stopAllAudioServices()
        var intent = Intent(act, QuranPagesActivity::class.java)
        intent.putExtra("play", play)
        intent.putExtra("rec_type", playType)
        intent.putExtra("moshuf_type", moshuf)
        startActivity(intent)
    }
    /**
     * The "conclusion" extra is added only when it is true, so for false it is absent. The id is
     * always sent, and the moshaf type is always HAFS.
     */
    fun goMoshufPage(page: Int, conclusion: Boolean, conclusionId: Int) {

        stopAllAudioServices()
        val intent = Intent(act, QuranPagesActivity::class.java)
        intent.putExtra("page_number", page)
        if (conclusion) {
            intent.putExtra("conclusion", conclusion)
        }

        intent.putExtra("id", conclusionId)
        intent.putExtra("moshuf_type", MoshufUtils.HAFS)

        startActivity(intent)
    }
    /**
     * Calls the private Class overload below for each of the two audio services.
     */
    fun stopAllAudioServices(){
        stopService(NormalAudioService::class.java)
        stopService(RepeatAudioService::class.java)
    }
    /**
     * Stops the service only if Tools.isAudioServiceRunning reports it as running. The inner call
     * takes an Intent, so it goes to Context.stopService rather than back into this method.
     */
    private fun stopService(audioService: Class<*>){
        if (Tools.isAudioServiceRunning(act, audioService)) {
            val intent = Intent(act, audioService)
            stopService(intent)
        }
    }

    /**
     * Unlike goMoshauf, this does not stop the audio services before starting TahajudActivity with
     * the given type.
     */
    fun runTahajudMoshuf(type: Int) {
        val i = Intent(act, TahajudActivity::class.java)
        i.putExtra("type", type)
        startActivity(i)
    }

}
