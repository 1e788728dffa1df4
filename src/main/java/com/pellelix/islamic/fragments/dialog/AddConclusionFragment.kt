/*
 * A dialog for creating a Quran reading plan. It collects a name, a length in days and a daily
 * page count, plus an optional daily reminder time. Typing a duration fills in the page count as
 * 604 divided by the days. Saving validates the inputs, writes one row through DatabaseAccess,
 * optionally schedules a reminder from the returned value, then dismisses the dialog and may
 * refresh the host. The calendar instant is captured in onCreate. The views must be bound before
 * the defaults and listeners that dereference them, and the shared time string is set to a default
 * and then replaced by the picker.
 */
package com.pellelix.islamic.fragments.dialog

import android.app.TimePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.ConclusionActivity
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.notification.NotificationScheduler
import com.pellelix.islamic.receiver.AlarmReceiver
import com.pellelix.islamic.utils.StringUtils
import es.dmoral.toasty.Toasty
import java.util.Calendar

class AddConclusionFragment : DialogFragment() {
    private var nameET: EditText? = null
    private var durationET: EditText? = null
    private var pagesTV: TextView? = null
    private var timeTV: TextView? = null
    private var headerTxt: TextView? = null
    private var alarmTime: LinearLayout? = null
    private var alarmSwitch: Switch? = null
    private var saveBtn: Button? = null
    private var closeImg: ImageView? = null
    private var alarmTimeCard: CardView? = null
    private var hour: Int = 0
    private var minute: Int = 0
    /**
     * A zero-padded 24-hour "HH:mm" string. It is set to "23:00" in initViews and overwritten by
     * the picker. Saving reads it with !!, so initViews must run before any save.
     */
    private var time: String? = null
    /**
     * Captured once in onCreate, so both the stored start date and the picker's initial hour and
     * minute reflect when the dialog was created, not when Save is tapped.
     */
    private var mcurrentTime: Calendar? = null
    private var ctx: BaseActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_NoActionBar)
        // The host must be a BaseActivity, since this non-safe cast throws for any other activity
        // type. Every animation, alert and string lookup below goes through ctx.
        ctx = activity as BaseActivity?
        mcurrentTime = Calendar.getInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Keeps the soft keyboard hidden when the dialog first appears. dialog is non-null here
        // only because the fragment is shown as a dialog.
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        val v = inflater.inflate(R.layout.fragment_add_conclusion, container, false)
        // The order matters: bindViews fills the view fields that initViews and handelListener
        // dereference with !!.
        bindViews(v)
        initViews(v)
        handelListener()
        return v
    }


    private fun handelListener() {
        closeImg!!.setOnClickListener {
            dialog!!.dismiss()
        }

        // Fades the reminder time card in or out through the host activity's animation helpers,
        // and toggles whether the alarmTime row accepts clicks.
        alarmSwitch!!.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                ctx!!.fadeInAnimation(alarmTimeCard!!)
                alarmTime!!.isClickable = true
            } else {
                ctx!!.fadeOutAnimation(alarmTimeCard!!)
                alarmTime!!.isClickable = false
            }
        }

        alarmTimeCard!!.setOnClickListener {
            showTimeDialog()
        }

        saveBtn!!.setOnClickListener {

            val name = nameET!!.text.toString().trim()
            val date = getCurrentDate()
            val totalDays = durationET!!.text.toString().trim()
            val entity = pagesTV!!.text.toString().trim()

            // validation shows at most one error toast and returns false on the first problem, so
            // the parses below run only on non-empty text and a page count already known to be
            // within 1..604.
            if (validation(name, totalDays, entity)) {
                val totalInt = Integer.parseInt(totalDays)
                val entityInt = Integer.parseInt(entity)
                val addNotification = alarmSwitch!!.isChecked



                // The database is opened and closed around this single insert. The Long returned
                // by addConclusionValue is narrowed to Int and passed to setReminder only when the
                // switch is on.
                val mDbAccess = DatabaseAccess.getInstance(ctx!!, null)
                mDbAccess.open()
                val result = mDbAccess.addConclusionValue(date, totalInt, name, addNotification, time!!, entityInt).toInt()
                mDbAccess.close()
                if (addNotification)
                    NotificationScheduler.setReminder(ctx!!, AlarmReceiver::class.java, result)

                dialog!!.dismiss()
                ctx!!.showAlert("${StringUtils.getString(ctx!!, "add_conclusion_done")} $name", true)
                // Only callers that pass "type" = "con" get a refresh, and in that case the host
                // is cast to ConclusionActivity so its list can be rebuilt.
                if (arguments?.getString("type") == "con")
                    (ctx as ConclusionActivity).initViews()

            }

        }

        durationET!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(mEdit: Editable) {

            }

            // Recomputes the page count with integer division on every keystroke. For example, 30
            // days gives 604/30 = 20, 7 gives 86, and 700 gives 0, which validation then rejects
            // as outside 1..604. Clearing the field clears the pages, and a value of 0 leaves the
            // previous page count unchanged.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!TextUtils.isEmpty(s)) {
                    if (Integer.parseInt(s.toString()) > 0) {
                        // pages per day for the 604-page mushaf
                        val res = 604 / Integer.parseInt(s.toString())
                        pagesTV!!.text = "" + res
                    }
                } else pagesTV!!.text = ""
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
        })
    }


    private fun initViews(v: View) {

//        title
        v.findViewById<TextView>(R.id.complementNameTV).text = StringUtils.getString(ctx!!, "complement_name")
        v.findViewById<TextView>(R.id.complementDurationTV).text = StringUtils.getString(ctx!!, "complement_duration")
        v.findViewById<TextView>(R.id.enterComplementDurationTV).text = StringUtils.getString(ctx!!, "enter_complement_duration")
        v.findViewById<TextView>(R.id.werdEntityTV).text = StringUtils.getString(ctx!!, "werd_entity")
        v.findViewById<TextView>(R.id.enterWerdEntity).text = StringUtils.getString(ctx!!, "enter_werd_entity")
        v.findViewById<TextView>(R.id.pageTV).text = StringUtils.getString(ctx!!, "page")
        v.findViewById<TextView>(R.id.notificationTV).text = StringUtils.getString(ctx!!, "notification")
        v.findViewById<TextView>(R.id.notificationEveryTV).text = StringUtils.getString(ctx!!, "notification_every")
        v.findViewById<TextView>(R.id.notificationDurationTV).text = StringUtils.getString(ctx!!, "notification_duration")
        v.findViewById<TextView>(R.id.dayTV).text = StringUtils.getString(ctx!!, "day")

//        hint
        nameET!!.hint = StringUtils.getString(ctx!!, "enter_complement_name")
        headerTxt!!.text = StringUtils.getString(ctx!!, "werd_add")


//        init
        time = "23:00"
        // 20 pages is the figure the watcher would derive for 30 days (604/30).
        pagesTV!!.text = "20"


        Glide.with(ctx!!).load(R.drawable.moushaf_back_icon).apply(ctx!!.options ).into(closeImg!!)
    }


    private fun bindViews(v: View) {
        headerTxt = v.findViewById(R.id.headerTxt)

        closeImg = v.findViewById(R.id.closeImg)

        alarmTime = v.findViewById(R.id.alarmTime)

        alarmTimeCard = v.findViewById(R.id.alarmTimeCard)

        pagesTV = v.findViewById(R.id.pagesTV)

        durationET = v.findViewById(R.id.durationET)

        nameET = v.findViewById(R.id.nameET)
        
        alarmSwitch = v.findViewById(R.id.alarmSwitch)
        
        saveBtn = v.findViewById(R.id.saveBtn)
        
        timeTV = v.findViewById(R.id.timeTV)
         
    }



    /**
     * Opens a 24-hour picker preset to the creation-time hour and minute. The listener zero-pads
     * both parts, so 9 and 5 become "09:05" and 14 and 30 become "14:30". The result is stored in
     * time and shown in timeTV.
     */
    fun showTimeDialog() {
        hour = mcurrentTime!![Calendar.HOUR_OF_DAY]
        minute = mcurrentTime!![Calendar.MINUTE]
        val mTimePicker = TimePickerDialog(ctx,
            TimePickerDialog.OnTimeSetListener { _, selectedHour, selectedMinute ->
                time = "" + selectedHour
                time =
                    if (selectedHour < 10)
                        "0$time"
                else time

                var tempString = "" + selectedMinute
                tempString =
                    if (selectedMinute < 10)
                        "0$tempString"
                    else tempString

                time = "$time:$tempString"

                timeTV!!.text = time
            }, hour, minute, true)
        mTimePicker.setTitle(StringUtils.getString(ctx!!, "notification_duration"))
        mTimePicker.show()
    }


    private fun getCurrentDate(): String {
        val day = mcurrentTime!![Calendar.DAY_OF_MONTH]
        val month = mcurrentTime!![Calendar.MONTH] + 1
        val year = mcurrentTime!![Calendar.YEAR]
        // Builds a "dd-MM-yyyy" string. Calendar.MONTH is zero-based, hence the +1, so day 5 with
        // month index 2 yields "05-03-" followed by the four-digit year.
        return "${if (day < 10) "0" else ""}$day-${if (month < 10) "0$month" else "$month"}-$year"
    }

    /**
     * Checks run in a fixed order: name, days, page count, then the 1..604 page range. The page
     * count comes from the watcher-filled pagesTV, so an empty duration usually surfaces as a
     * missing-page error.
     */
    private fun validation(name: String, totalDays: String, entity: String): Boolean {
        if (TextUtils.isEmpty(name)) {
            Toasty.error(ctx!!, StringUtils.getString(ctx!!, "name_required")).show()
            return false
        } else if (TextUtils.isEmpty(totalDays)) {
            Toasty.error(ctx!!, StringUtils.getString(ctx!!, "days_required")).show()
            return false
        } else if (TextUtils.isEmpty(entity)) {
            Toasty.error(ctx!!, StringUtils.getString(ctx!!, "entity_required")).show()
            return false
        } else if (Integer.parseInt(entity) !in 1..604) {
            Toasty.error(ctx!!, StringUtils.getString(ctx!!, "moshuf_pages_invalid")).show()
            return false
        } else return true
    }

    companion object {
        /**
         * TAG
         */
        const val TAG_ADD_KHATMA = "AddConclusionFragment"
    }
}
