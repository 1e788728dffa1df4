/*
 * Shows one category of azkar as swipeable pages with a tap counter. onCreate reads the category
 * type and name from the intent, binds the views, starts loading and wires the listeners. getAzkar
 * passes a ListController the remote call and a storage path for this type, and the controller
 * reports back through the three FetchDataListener callbacks. onFetchDataComplete stores the list,
 * builds the parallel tracks list and sets the pager adapter; the page listener, counter and share
 * handlers then read azkars by pager position, while azkarCount holds the tap count for the
 * current page.
 */
package com.pellelix.islamic.activities.texts

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Html
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager

import at.grabner.circleprogress.CircleProgressView
import at.grabner.circleprogress.TextMode

import com.google.gson.reflect.TypeToken
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.TextsActivity
import com.pellelix.islamic.adapters.ViewPagerAdapter
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.controller.FetchDataListener
import com.pellelix.islamic.controller.ListController
import com.pellelix.islamic.events.MediaEvent
import com.pellelix.islamic.fragments.dialog.TextChoicesFragment
import com.pellelix.islamic.models.Azkar
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.services.audios.NormalAudioService
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.Tools

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus

class AzkarActivity : TextsActivity(), FetchDataListener<Azkar> {

    private var progressCircle: CircleProgressView? = null
    /**
     * Taps counted on the current page; stays between 0 and that zikr's count and goes back to 0
     * on every page change.
     */
    private var azkarCount: Int = 0
    private var countLayout: FrameLayout? = null
    /**
     * Mirrors whether countLayout is visible; only the menuImg[1] handler flips it.
     */
    private var isCounterOpen: Boolean = false
    private var bottomArrowImg: ImageView? = null
    private var azkarLayout: LinearLayout? = null
    /**
     * Null until onFetchDataComplete runs; the handlers index it with the pager's current item.
     */
    var azkars: ArrayList<Azkar>? = null
    var type: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_azkar)
        // Defaults to 1 when the extra is absent; the value picks both the API query and the
        // storage path suffix.
        type = intent.getIntExtra("type", 1)
        text_type = "azkar"
        name = intent.getStringExtra("name")
        bindViews()
        initViews()
        // bindViews must run first, because initViews and handelListener both use the views it
        // finds.
        handelListener()
    }

    override fun initViews() {
        super.initViews()
        // Set here, as a category picked on this screen reloads it in place
        audioStoragePath = DownloadUtils.AZKAR_STORAGE_PATH + this.type

        headerTV?.text = name
        getAzkar()
        progressCircle?.setTextMode(TextMode.VALUE)
        bottomArrowImg?.visibility = View.VISIBLE


    }

    private fun getAzkar() {

        val listController = ListController(this@AzkarActivity)
        // The TypeToken gives the controller the generic List<Azkar> type to parse into. The path
        // matches audioStoragePath, so type 3 gives AZKAR_STORAGE_PATH followed by 3 in both
        // places.
        listController.fetch(this, object : TypeToken<List<Azkar>>() {}.type,
            APIClient.getClient().getAzkar(type, PrefUtils.getAppLanguageID(ctx))
            , DownloadUtils.AZKAR_STORAGE_PATH + type)


    }

    override fun handelListener() {
        super.handelListener()

        azkarLayout?.setOnClickListener {

            val textChoicesFragment = TextChoicesFragment.newInstance("azkar")
            textChoicesFragment.show(supportFragmentManager, "TextChoicesFragment")
        }
        mPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Restarts the count and sets the circle's maximum to the new zikr's count. If
            // NormalAudioService is running, it also posts a MediaEvent that carries the tracks
            // and the new pager index.
            override fun onPageSelected(position: Int) {

                azkarCount = 0
                progressCircle?.maxValue = azkars!![position].count.toFloat()
                progressCircle?.setValue(0f)

                if (Tools.isAudioServiceRunning(ctx!!, NormalAudioService::class.java)) {

                    EventBus.getDefault()
                        .post(
                            MediaEvent(
                                "",
                                text_type!!,
                                name!!,
                                server!!, tracks!!, mPager!!.currentItem, "position"
                            )
                        )


                }
            }


            override fun onPageScrollStateChanged(state: Int) {
            }

        })




        progressCircle?.
            setOnClickListener {


                val currentPos = mPager?.currentItem ?: return@setOnClickListener
                azkars?.let {
                    // An empty list has no zikr to count, as the share handler finds.
                    val count = it.getOrNull(currentPos)?.count ?: return@setOnClickListener

                    // Taps past the count are ignored. With a count of 3, the third tap reaches 3
                    // and triggers the vibration and the advance; a fourth tap does nothing until
                    // the page changes.
                    if (azkarCount < count) {
                        azkarCount++
                        progressCircle?.setValue(azkarCount.toFloat())
                        if (count == azkarCount) {
                            val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                //deprecated in API 26
                                v.vibrate(200)
                            }
                            // Move on to the next zikr once its count is complete
                            Handler(Looper.getMainLooper()).postDelayed({
                                // Advances only when not on the last page, so with 5 azkar, index
                                // 4 stays put.
                                if (mPager?.currentItem!! < it.size - 1)
                                    mPager?.currentItem = mPager?.currentItem!! + 1
                            }, 200)
                        }


                    }
                }


            }

        menuImg!![1].setOnClickListener {

            if (isCounterOpen) {
                isCounterOpen = false
                countLayout?.visibility = View.GONE
            } else {
                isCounterOpen = true
                countLayout?.visibility = View.VISIBLE
            }
        }

        // Shares the current zikr's title after parsing it as HTML to plain text. API 24 and later
        // use the form that takes FROM_HTML_MODE_LEGACY, and older versions use the
        // single-argument form.
        menuImg!![3].setOnClickListener {

            val currentPos = mPager?.currentItem ?: return@setOnClickListener


            azkars?.let {
                // The size check skips sharing when the list is empty.
                if (it.size > 0) {
                    val text = it[currentPos].title

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Tools.shareText(
                            Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString(),
                            act
                        )

                    } else {
                        Tools.shareText(Html.fromHtml(text).toString(), act)

                    }
                }
            }


        }

    }

    override fun bindViews() {
        super.bindViews()
        progressCircle = findViewById(R.id.circleView);
        countLayout = findViewById(R.id.countLayout)
        bottomArrowImg = findViewById(R.id.bottomArrowImg)
        // Tapping this layout opens TextChoicesFragment for "azkar" (see handelListener).
        azkarLayout = findViewById(R.id.showQuranListLayout)
        menuImgLayout = findViewById(R.id.menuImgLayout)

    }

    /**
     * Hides the menu and shows the spinner while loading; onFetchDataError restores the menu and
     * hides the spinner.
     */
    override fun onFetchDataProgress() {
        menuImgLayout?.visibility = View.GONE
        progress?.visibility = View.VISIBLE
    }

    override fun onFetchDataError() {
        menuImgLayout?.visibility = View.VISIBLE
        progress?.visibility = View.GONE
    }

    override fun onFetchDataComplete(data: ArrayList<Azkar>?, page: Int) {
        azkars = data
        tracks = arrayListOf()
        // tracks follows azkars by index, so a pager position also picks that zikr's sound name;
        // each soundName must be non-null.
        for (i in azkars!!.indices
        ) {
            tracks?.add(azkars!![i].soundName!!)
        }
        myPagesAdapter = ViewPagerAdapter(
            supportFragmentManager, language,
            "azkar", azkars!!.size
        )
        mPager?.adapter = myPagesAdapter
        // Keeps one page on each side of the current one alive in the pager.
        mPager?.offscreenPageLimit = 1

        dotsIndicator?.attachToViewPager(mPager)

        val currentPos = mPager?.currentItem

        if (azkars!!.size > 0) {
            // The server comes only from the first item's soundUrl and is later sent with tracks
            // in the MediaEvent.
            server = azkars!![0].soundUrl
            // Set here because setting an adapter does not call onPageSelected for the first shown
            // page, so the circle would otherwise keep its old maximum.
            progressCircle?.maxValue = azkars!![currentPos!!].count.toFloat()


        }



        progress?.visibility = View.GONE
        menuImgLayout?.visibility = View.VISIBLE

    }

}
