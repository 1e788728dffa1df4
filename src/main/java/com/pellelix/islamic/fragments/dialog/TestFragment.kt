/*
 * Runs a quiz as a full-screen dialog. It loads either a story test or a competition test from the
 * API, shows one question per pager page with its choices as radio buttons, and scores each
 * submitted answer. The flow starts in onCreate, which reads the arguments. onCreateView then
 * binds the views, wires the listeners and calls getQuestions, which fills storyTests and
 * pagesNum, attaches the pager adapter and builds the choices for page 0. Each page change
 * rebuilds the choices, and the done button checks the chosen id, counts correct answers in grade
 * and moves to the next page. On the last competition question it calls setResult to post the
 * grade.
 */
package com.pellelix.islamic.fragments.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.fragments.QuestionFragment
import com.pellelix.islamic.helpers.WrapContentViewPager
import com.pellelix.islamic.models.StoryTest
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.CommonClass
import com.pellelix.islamic.utils.StringUtils.getString
import com.pellelix.islamic.utils.Tools.getNum
import com.pellelix.islamic.utils.Tools.isNetworkOnline
import com.rbrooks.indefinitepagerindicator.IndefinitePagerIndicator

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TestFragment : DialogFragment() {
    private var prevTV: TextView? = null
    private var mPager: WrapContentViewPager? = null
    private var dotsIndicator: IndefinitePagerIndicator? = null
    /**
     * Stays null until getQuestions gets a successful response; pagesNum is then set to its size,
     * and the pager adapter and setChoises index into it.
     */
    var storyTests: ArrayList<StoryTest>? = null
    private var answerGroup: RadioGroup? = null
    private var answerContainer: LinearLayout? = null
    private var progress: ProgressBar? = null
    private var curPageTV: TextView? = null
    private var pagesNum: Int = 0
    private var headerTV: TextView? = null
    private var nextTV: TextView? = null
    private var answerDoneBtn: Button? = null
    /**
     * Holds the id of the checked RadioButton, which setChoises sets to the choice's choiseId; 0
     * means no choice has been made yet.
     */
    private var checkedAnswer: Int = 0
    private var questionChoises: ArrayList<StoryTest.questionChoisesItem>? = null
    private var type: String? = null
    private var testId: Int = 0
    private var testContainer: LinearLayout? = null
    /**
     * Counts correct answers across all pages and is the score that setResult sends for
     * competitions.
     */
    private var grade: Int = 0
    private var title: String? = null
    private var backIV: ImageView? = null
    private var ctx: BaseActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_NoActionBar)
        ctx = activity as BaseActivity?
        type = arguments?.getString("type")
        // With no arguments bundle the !! throws; if the bundle lacks the key, getInt yields 0.
        testId = arguments?.getInt("objectId")!!
        title = arguments?.getString("objectTitle")
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(R.layout.fragment_test, container, false)
        // The views must be bound first, because initViews and handelListener work only through
        // these fields.
        bindViews(v)
        initViews()
        handelListener()
        return v
    }

    private fun handelListener() {
        backIV?.setOnClickListener {
            try {
                // getDialog is null when this fragment is hosted as a plain fragment rather than a
                // dialog; the resulting NullPointerException falls back to the activity's back
                // navigation.
                dialog!!.dismiss()
            } catch (e: NullPointerException) {
                ctx?.onBackPressed()
            }

        }
        nextTV?.setOnClickListener {
            // Keeps the index within 0..size-1; with 5 questions and item 4 shown, the click does
            // nothing.
            if (mPager!!.currentItem < storyTests!!.size - 1)
                mPager?.currentItem = mPager!!.currentItem + 1
        }
        mPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            @SuppressLint("SetTextI18n")
            override fun onPageSelected(i: Int) {
                //Set number of current page
                val position = i + 1
                // Converts the 0-based pager index to a 1-based label: with i = 2 and 10 pages, it
                // shows getNum(3) over getNum(10).
                curPageTV?.text = "${getNum(position)}/${getNum(pagesNum)}"
                if (storyTests != null && position == storyTests!!.size)
                    nextTV?.visibility = View.GONE

                try {
                    // Replaces the radio buttons with the choices of the new question; an
                    // out-of-range index is ignored and the old buttons stay.
                    setChoises(i)
                } catch (e: IndexOutOfBoundsException) {
                }
                // The done button reappears only after a choice is checked on this page.
                answerDoneBtn?.visibility = View.GONE
                answerGroup?.isEnabled = true
                if (position == pagesNum) {
                    Log.d("story_test33", "done223322")
                }
            }

            override fun onPageScrollStateChanged(i: Int) {
            }

            override fun onPageScrolled(i: Int, v: Float, i2: Int) {
            }
        })
        // Consume touches so questions can't be swiped manually
        mPager?.setOnTouchListener { v, event ->
            true
        }
        // Any check in the group reveals the done button and records the checked id for the submit
        // handler.
        answerGroup?.setOnCheckedChangeListener { group, checkedId ->
            answerDoneBtn?.visibility = View.VISIBLE
            checkedAnswer = checkedId
        }
        answerDoneBtn?.setOnClickListener {
            // Finds the choice whose id matches the checked button. For example, with choice ids
            // 11, 12 and 13, checking 12 when its answer is true shows the correct alert and
            // raises grade from 0 to 1.
            if (checkedAnswer != 0 && questionChoises != null) {
                for (i in 0 until questionChoises!!.size) {
                    if (checkedAnswer == questionChoises?.get(i)?.choiseId) {
                        Log.d("id151445", "" + checkedAnswer)
                        Log.d("id151477", "" + questionChoises!![i].choiseId)
                        Log.d("id151477", "" + questionChoises!![i].answer)
                        if (questionChoises!![i].answer) {
                            Log.d("id151477", "" + questionChoises?.get(i)?.answer)
                            ctx?.showAlert(getString(requireContext(), "answer_is_correct"), true)
                            grade++
                        } else {
                            ctx?.showAlert(getString(requireContext(), "answer_is_wrong"), false)
                        }
                    }
                }

                // Disables every radio button, so the submitted answer cannot be changed before
                // the pager moves on.
                for (i in 0 until answerGroup?.childCount!!) {
                    answerGroup?.getChildAt(i)?.isEnabled = false
                }
                // one answer a question; the last one has no next page to hide the button
                answerDoneBtn?.visibility = View.GONE
                // With 5 pages and item 4 shown, nextQuestion is 5, which is not below 5. That
                // ends the test: competitions post their result, and story tests stay on the last
                // page.
                val nextQuestion = mPager?.currentItem!!.plus(1)
                if (nextQuestion < pagesNum) {
                    mPager?.currentItem = nextQuestion
                    Log.d("result552211", "done1")
                } else {
                    if (type == "competitions") {
                        Log.d("result552211", "done2")
                        setResult()
                    }
                }
            }
        }
    }


    /**
     * Posts the competition grade when a network is available, hiding the progress bar whatever
     * the outcome. Offline, it shows an alert whose hide button retries this method.
     */
    private fun setResult() {
        if (isNetworkOnline(ctx)) {
            Log.d("result552211", "done3")
            val cc = CommonClass()
            Log.d("result552211", "" + testId)
            val userToken = cc.getUserToken(ctx!!)
            val userMail = cc.getUserMail(ctx!!)
            Log.d("result552211555", "$userMail")
            // The user token is sent with the "Bearer " prefix, along with the mail, test id and
            // grade.
            val call = APIClient.getClient().setCompetitionResult("Bearer $userToken", "$userMail", testId, grade)
            call.enqueue(object : Callback<JsonElement> {
                override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                    progress!!.visibility = View.GONE
                    if (response.isSuccessful) {
                        val result = response.body().toString()
                        Log.d("result552211", "" + result)
                        // the alert only while the test is open
                        if (isAdded) ctx?.showAlert(getString(requireContext(), "com_done"), true)
                    } else {
                        Log.d("result552211", "done4" + response.code())
                        try {
                            val errorText = response.errorBody()!!.string()
                            Log.d("result552211", "error " + errorText)
                            // The error body is read as a JSON object whose "result" field is the
                            // message shown; a body that is not such JSON lands in the
                            // JSONException branch.
                            val jsonObject = JSONObject(errorText)
                            ctx?.showAlert(jsonObject.getString("result"), false)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Log.d("result552211", "error " + e.toString())
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    progress?.visibility = View.GONE
                }

                override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                    progress?.visibility = View.GONE
                }
            })
        } else {
            ctx?.showAlert(getString(requireContext(), "enable_wifi"), false)

            // Replaces the popup's hide action, so dismissing it retries the upload; the retry
            // repeats this check and can show the alert again.
            ctx?.popupHideBtn?.setOnClickListener() {
                ctx?.popup?.dismiss()
                setResult()
            }
        }
    }

    /**
     * Chooses the endpoint by type: competitions also send the app language id, and every other
     * type loads a story test by id alone.
     */
    private fun getQuestions() {
        if (isNetworkOnline(ctx)) {
            var call: Call<JsonElement>? = null
            call = if (type == "competitions") {
                APIClient.getClient().getCompetitionTest(testId, PrefUtils.getAppLanguageID(ctx))
            } else {
                APIClient.getClient().getStoryTest(testId)
            }
            call.enqueue(object : Callback<JsonElement> {
                override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                    if (response.isSuccessful) {
                        testContainer?.visibility = View.VISIBLE
                        progress?.visibility = View.GONE
                        val result = response.body().toString()
                        // A new list replaces any earlier one before the parsed items are added.
                        storyTests = ArrayList()
                        val gson = Gson()
                        // The anonymous TypeToken subclass keeps the generic List<StoryTest> type,
                        // so Gson can deserialize the JSON array into StoryTest objects.
                        val listType = object : TypeToken<List<StoryTest>>() {

                        }.type
                        storyTests?.addAll(gson.fromJson(result, listType))
                        // Must be set before the adapter is attached, because getCount returns
                        // pagesNum.
                        pagesNum = storyTests?.size!!
                        val adapter = QuePagerAdapter(childFragmentManager)
                        mPager?.adapter = adapter
                        mPager?.offscreenPageLimit = 1
                        dotsIndicator?.attachToViewPager(mPager)
                        // onPageSelected does not fire for the initial page, so its label and
                        // choices are set here.
                        curPageTV?.text = "01/${getNum(pagesNum)}"
                        try {
                            setChoises(0)

                        } catch (e: IndexOutOfBoundsException) {
                        }
                    } else {
                        try {
                            Log.d(TAG_TEST, "error " + response.errorBody()!!.string())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Log.d(TAG_TEST, "error " + e.toString())
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    // Runs after both branches, so the progress bar is hidden whether or not the
                    // request succeeded.
                    progress?.visibility = View.GONE
                }

                override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                    progress?.visibility = View.GONE
                }
            })
        } else {
            ctx?.showAlert(getString(requireContext(), "enable_wifi"), false)

            ctx?.popupHideBtn?.setOnClickListener() {
                ctx!!.popup?.dismiss()
                getQuestions()
            }
        }

    }

    /**
     * Uses each choice's choiseId as the RadioButton id, so the group's checked id maps straight
     * back to a choice. An out-of-range pos throws IndexOutOfBoundsException, which both callers
     * catch.
     */
    private fun setChoises(pos: Int) {
        questionChoises = storyTests!![pos].questionChoises
        answerGroup?.removeAllViews()

        for (i in 0 until questionChoises!!.size) {
            val rbn = RadioButton(ctx)
            rbn.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            rbn.text = questionChoises!![i].title
            rbn.id = questionChoises!![i].choiseId
            Log.d("answer151", "" + questionChoises!![i].answer)
            answerGroup!!.addView(rbn)
        }

    }

    /**
     * Keeps the test area hidden until questions load. For competitions the next link is hidden,
     * so only a submitted answer moves the pager forward.
     */
    private fun initViews() {
        testContainer?.visibility = View.GONE
        prevTV?.visibility = View.GONE
        answerDoneBtn?.visibility = View.GONE
        if (type == "competitions") {
            nextTV?.visibility = View.GONE
        }
        Glide.with(ctx!!).load(R.drawable.moushaf_back_icon).into(backIV!!)
        // The header combines the localized "question_for" text with the title from the arguments.
        headerTV?.text = "${getString(requireContext(), "question_for")} $title"

        getQuestions()

    }


    /**
     * Supplies one QuestionFragment per question from the question text, with the page count taken
     * from pagesNum; it is built with the child fragment manager in getQuestions.
     */
    inner class QuePagerAdapter(fm: FragmentManager?) :
            FragmentStatePagerAdapter(fm!!) {

        override fun getCount(): Int {
            return pagesNum
        }

        override fun getItem(position: Int): Fragment {
            return QuestionFragment.init(storyTests!![position].question)
        }
    }

    /**
     * Looks up every view this dialog uses in the inflated layout; the other methods reach them
     * only through these nullable fields.
     */
    private fun bindViews(v: View) {
        mPager = v.findViewById(R.id.pager)
        dotsIndicator = v.findViewById(R.id.dots_indicator)
        answerGroup = v.findViewById(R.id.answerRadioGroup)
        answerContainer = v.findViewById(R.id.answerContainer)
        testContainer = v.findViewById(R.id.testContainer)
        progress = v.findViewById(R.id.progress)
        backIV = v.findViewById(R.id.menuImg)
        headerTV = v.findViewById(R.id.headerSuraNameTV)
        curPageTV = v.findViewById(R.id.curPageTV)
        nextTV = v.findViewById(R.id.nextTV)
        prevTV = v.findViewById(R.id.prevTV)
        answerDoneBtn = v.findViewById(R.id.answerDoneBtn)
    }

    companion object {
        /**
         * Log tag used for errors from loading questions.
         */
        const val TAG_TEST = "TestFragment11"
    }

}
