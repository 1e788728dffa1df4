/*
 * Checks reading plans from the add form through the database, the plan list and the daily
 * reminder that AlarmManager and a broadcast receiver deliver. Plans are created only through the
 * form; the tests then read or change them straight in the database with plans and setPage, and
 * check the reminders as alarms whose PendingIntent is still live. ring plays the host's part when
 * an alarm falls due: it sends the plan's PendingIntent, unless the receiver has been disabled,
 * and then lets the main thread run. The tests cover the reminder's notification, what the form
 * refuses, the list's progress, search and swipe-to-delete, and the reminder ending at the last
 * page.
 */
package com.pellelix.islamic.texts

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import at.grabner.circleprogress.CircleProgressView
import com.pellelix.islamic.Host
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.ConclusionActivity
import com.pellelix.islamic.activities.MainActivity
import com.pellelix.islamic.activities.quran_pages.QuranPagesActivity
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.fragments.dialog.AddConclusionFragment
import com.pellelix.islamic.fragments.dialog.WerdOptionFragment
import com.pellelix.islamic.helpers.RecyclerItemTouchHelper
import com.pellelix.islamic.models.Conclusion
import com.pellelix.islamic.notification.NotificationScheduler
import com.pellelix.islamic.texts.Steps.click
import com.pellelix.islamic.texts.Steps.dialog
import com.pellelix.islamic.texts.Steps.root
import com.pellelix.islamic.texts.Steps.s
import com.pellelix.islamic.texts.Steps.shows
import com.pellelix.islamic.texts.Steps.tapItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** Reading plans (grid 2) saved in pellelix.db, their list and their daily reminder. */
@RunWith(RobolectricTestRunner::class)
class PlansTest {
    /**
     * Runs after every test to stop the network that the tests use.
     */
    @After
    fun stop() = Host.offline()

    /** The reminders set through [ctx] whose PendingIntent still stands (one AlarmManager a context here). */
    private fun reminders(ctx: Context) = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { !shadowOf(it.operation).isCanceled }
    /**
     * Read again at each use, so it always reflects the notifications posted so far.
     */
    private val notifications get() = shadowOf(Host.app.getSystemService(NotificationManager::class.java))

    private fun werd(main: MainActivity): WerdOptionFragment {
        tapItem(root(main), "الورد اليومي")
        return dialog(main, WerdOptionFragment::class.java)
    }

    /** The add form, filled with [name] and [days], saved. */
    private fun add(main: MainActivity, name: String, days: String, reminder: Boolean = false): View {
        click(root(werd(main)), R.id.addConclusionBtn)
        val form = root(dialog(main, AddConclusionFragment::class.java))
        form.findViewById<EditText>(R.id.nameET).setText(name)
        form.findViewById<EditText>(R.id.durationET).setText(days)
        if (reminder) {
            form.findViewById<Switch>(R.id.alarmSwitch).isChecked = true
            click(form, R.id.alarmTimeCard)
            // The time picker is the latest dialog shown; setting 6:05 and pressing the positive
            // button stores 06:05 as the reminder time.
            val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
            picker.updateTime(6, 5)
            picker.onClick(picker, DialogInterface.BUTTON_POSITIVE)
        }
        click(form, R.id.saveBtn)
        return form
    }

    private fun plans(): ArrayList<Conclusion> {
        // The database is opened for each read and closed again right after it.
        val db = DatabaseAccess.getInstance(Host.app, null)
        db.open()
        return db.conclusionValues.also { db.close() }
    }

    /**
     * Changes a plan's reading progress straight in the database, without going through the
     * reading screen.
     */
    private fun setPage(id: Int, page: Int) {
        val db = DatabaseAccess.getInstance(Host.app, null)
        db.open()
        db.updateCurrentPage(id, page)
        db.close()
    }

    /** The host's part: the alarm of plan [id] falls due and its broadcast is delivered, unless its receiver is disabled. */
    private fun ring(main: MainActivity, id: Int) {
        // Finds the plan's alarm by the "id" extra, and fails if that plan has no live alarm.
        val alarm = reminders(main).first { shadowOf(it.operation).savedIntent.getIntExtra("id", 0) == id }
        val receiver = shadowOf(alarm.operation).savedIntent.component!!
        // A disabled receiver would get nothing on a real device, so the broadcast is not sent;
        // the 200 ms run lets a sent broadcast post its notification.
        if (main.packageManager.getComponentEnabledSetting(receiver) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
            alarm.operation!!.send()
        Host.runUntil(200)
    }

    private fun list(main: MainActivity): ConclusionActivity {
        // Opens the plan list from the same daily-werd dialog and returns the activity it started.
        click(root(werd(main)), R.id.startBtn2)
        return Host.next(main) as ConclusionActivity
    }

    private fun rows(c: ConclusionActivity) = c.findViewById<RecyclerView>(R.id.conRV)

    @Test
    fun aPlanWithAReminderThatShowsItsPages() {
        val main = Steps.main()
        val form = add(main, "ختمة رمضان", "30", reminder = true)
        // 30 days give 20 pages a day, computed in the form.
        assertEquals("20", form.findViewById<TextView>(R.id.pagesTV).text.toString())
        assertEquals("06:05", form.findViewById<TextView>(R.id.timeTV).text.toString())
        assertEquals(s("add_conclusion_done") + " ختمة رمضان", main.popup!!.findViewById<TextView>(R.id.messageTV).text.toString())
        val plan = plans().single()
        // A new plan starts at page 1 with its reminder on (alarm 1) at the time picked.
        assertEquals(listOf("ختمة رمضان", 30, 20, 1, 1, "06:05"),
            listOf(plan.name, plan.totalDays, plan.entityPages, plan.currentPage, plan.alarm, plan.alarmTime))

        val alarm = reminders(main).single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // One alarm repeats every day, and it falls at 06:05 on a day that is still to come.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(listOf(6, 5), listOf(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE]))
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())

        ring(main, plan.id)
        val n = notifications.getNotification(NotificationScheduler.DAILY_REMINDER_REQUEST_CODE)
        assertEquals("ختمة رمضان", shadowOf(n).contentTitle)
        // The notification names the plan and the day's range, from page 1 through 20 for a plan
        // that has just started.
        assertEquals(s("daily_werd") + " " + s("from_page") + " 1 " + s("to_") + " 20", shadowOf(n).contentText)
        // its channel sounds the adhan, as an alarm
        val channel = Host.app.getSystemService(NotificationManager::class.java).getNotificationChannel(n.channelId)
        assertEquals("android.resource://com.pellelix.islamic/" + R.raw.adhan, channel.sound.toString())
        assertEquals(AudioAttributes.USAGE_ALARM, channel.audioAttributes.usage)
        // Tapping the notification opens the plan list, which is launched here with that very
        // intent.
        val open = shadowOf(n.contentIntent).savedIntents.last()
        assertEquals(ConclusionActivity::class.java.name, open.component!!.className)
        val c = Host.launch(ConclusionActivity::class.java, open).get()
        shows(root(c), "ختمة رمضان")
    }

    @Test
    fun theFormRefusesMissingOrImpossibleValues() {
        val main = Steps.main()
        // Each missing value is refused with its own toast, and nothing is saved.
        add(main, "", "30")
        assertEquals(s("name_required"), ShadowToast.getTextOfLatestToast())
        add(main, "ختمة", "")
        assertEquals(s("days_required"), ShadowToast.getTextOfLatestToast())
        // more days than the mushaf has pages leaves no page a day
        val form = add(main, "ختمة", "700")
        assertEquals("0", form.findViewById<TextView>(R.id.pagesTV).text.toString())
        assertEquals(s("moshuf_pages_invalid"), ShadowToast.getTextOfLatestToast())
        // None of the three refused forms saved a plan or set an alarm.
        assertTrue(plans().isEmpty())
        assertTrue(reminders(main).isEmpty())
    }

    @Test
    fun theListShowsProgressFiltersAndOpensThePlan() {
        val main = Steps.main()
        add(main, "ختمة رمضان", "30")
        add(main, "ختمة الشهر", "60", reminder = true)
        // The two names are sorted and taken in reverse so that each plan ends up under its own
        // name; the indices depend on how these two names sort.
        val (ramadan, month) = plans().sortedBy { it.name }.let { it[1] to it[0] }
        setPage(ramadan.id, 400)
        // The second plan is set to page 604, the highest page the reminder text uses (see
        // theReminderStopsAtTheLastPage).
        setPage(month.id, 604)
        val c = list(main)
        assertTrue(Host.runUntil { rows(c).adapter?.itemCount == 2 })
        // Rows are matched by name, because their order on screen is not checked.
        val byName = (0..1).map { Steps.row(rows(c), it) }
            .associateBy { it.findViewById<TextView>(R.id.nameTV).text.toString() }
        // half read: progress and the days ahead; read to the end: no progress, reminder stopped
        val half = byName.getValue("ختمة رمضان")
        // The progress circle shows the current page itself (400).
        assertEquals(400f, half.findViewById<CircleProgressView>(R.id.circleView).value)
        assertEquals(View.VISIBLE, half.findViewById<View>(R.id.nextPrevLyt).visibility)
        assertEquals(View.GONE, byName.getValue("ختمة الشهر").findViewById<View>(R.id.nextPrevLyt).visibility)
        // Only the month plan had a reminder, and reading it to the end stopped it.
        assertTrue(reminders(main).isEmpty())

        c.findViewById<EditText>(R.id.searchET).setText("رمضان")
        assertTrue(Host.runUntil { rows(c).adapter?.itemCount == 1 })
        // The row kept from before the search is clicked, and it opens the reading screen at page
        // 399, one below the stored page 400, in conclusion mode for that plan.
        half.findViewById<View>(R.id.conLayout).performClick()
        val session = shadowOf(c).nextStartedActivity
        assertEquals(QuranPagesActivity::class.java.name, session.component!!.className)
        assertEquals(listOf(399, true, ramadan.id, 5), listOf(session.getIntExtra("page_number", 0),
            session.getBooleanExtra("conclusion", false), session.getIntExtra("id", 0), session.getIntExtra("moshuf_type", 0)))
    }

    @Test
    fun swipingAPlanDeletesItAndItsReminderOnly() {
        val main = Steps.main()
        add(main, "ختمة الشهر", "60", reminder = true)
        add(main, "ختمة رمضان", "30", reminder = true)
        val c = list(main)
        assertTrue(Host.runUntil { rows(c).findViewHolderForAdapterPosition(1) != null })
        // left and come back to: the list is read again, with one swipe helper still
        val first = rows(c).adapter
        // Stop, restart and start are called in the order Android uses to bring the activity back.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnStop(c); callActivityOnRestart(c); callActivityOnStart(c) }
        // A new adapter shows that the list was read again.
        assertTrue(Host.runUntil { rows(c).adapter !== first && rows(c).findViewHolderForAdapterPosition(1) != null })
        val rv = rows(c)
        // The helper's callback is private inside ItemTouchHelper, so it is read by reflection;
        // single() fails if the restart added a second swipe helper.
        val swipe = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>()
            .map { h -> ItemTouchHelper::class.java.getDeclaredField("mCallback").also { it.isAccessible = true }.get(h) }
            .filterIsInstance<RecyclerItemTouchHelper>().single()
        val named = { name: String -> (0..1).map { rv.findViewHolderForAdapterPosition(it)!! }
            .first { it.itemView.findViewById<TextView>(R.id.nameTV).text.toString() == name } }
        // deleted while a search shows both plans: it stays deleted when the search is cleared
        c.findViewById<EditText>(R.id.searchET).setText("ختمة")
        Host.runUntil(300)
        // Swiping left deletes the plan while the search is shown; the 200 ms run lets the
        // deletion finish and its toast show.
        swipe.onSwiped(named("ختمة رمضان"), ItemTouchHelper.LEFT)
        Host.runUntil(200)
        assertEquals(s("conclutsion_deleted"), ShadowToast.getTextOfLatestToast())
        c.findViewById<EditText>(R.id.searchET).setText("")
        // Clearing the search shows 1 row, so the deleted plan does not come back.
        assertEquals(1, rv.adapter!!.itemCount)
        // the other plan and its reminder stay
        val month = plans().single()
        // Only the remaining plan still has a live alarm, and ringing it still posts its own
        // notification.
        assertEquals(listOf(month.id), reminders(main).map { shadowOf(it.operation).savedIntent.getIntExtra("id", 0) })
        ring(main, month.id)
        assertEquals("ختمة الشهر", shadowOf(notifications.getNotification(NotificationScheduler.DAILY_REMINDER_REQUEST_CODE)).contentTitle)

        assertTrue(Host.runUntil { rv.findViewHolderForAdapterPosition(0) != null })
        // Deleting the last plan leaves no plan and no alarm, and the list shows its no-result
        // message.
        swipe.onSwiped(rv.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        Host.runUntil(200)
        assertTrue(plans().isEmpty())
        assertTrue(reminders(main).isEmpty())
        assertEquals(View.VISIBLE, c.findViewById<View>(R.id.noResultLayout).visibility)
        assertEquals(s("no_conclusion"), c.findViewById<TextView>(R.id.noResultTV).text.toString())
    }

    @Test
    fun theReminderStopsAtTheLastPage() {
        val main = Steps.main()
        add(main, "ختمة رمضان", "30", reminder = true)
        val id = plans().single().id
        // At page 600 the day's range is cut off at 604 instead of running a whole day's pages on.
        setPage(id, 600)
        ring(main, id)
        assertEquals(s("daily_werd") + " " + s("from_page") + " 600 " + s("to_") + " 604",
            shadowOf(notifications.getNotification(NotificationScheduler.DAILY_REMINDER_REQUEST_CODE)).contentText)
        // Clears the first notification so that the count below concerns only the next ring.
        Host.app.getSystemService(NotificationManager::class.java).cancelAll()
        setPage(id, 604)
        // At page 604 ringing posts nothing, whether the receiver was disabled or it chose not to
        // notify.
        ring(main, id)
        assertEquals(0, notifications.size())
    }
}
