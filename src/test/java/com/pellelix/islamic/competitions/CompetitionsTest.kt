/*
 * Tests the competitions feature (login, sign-up with a photo upload, the competition list, a
 * competition's test, its winners) and the story quiz under Robolectric. The app's requests go to
 * the host's server, which Host.offline and Host.online take down and bring back; network()
 * separately turns off the connectivity the app checks first. The helpers build on each other.
 * open taps the grid item and returns the AuthActivity it starts, and signUp goes through the form
 * until the list shows. row finds a list row by its title, and answer picks a choice and confirms
 * it. Results are read from alerts, toasts, log tags the app writes its requests' results to, and
 * the user saved in PrefUtils. Gallery answers the app's queries about a picked image.
 */
package com.pellelix.islamic.competitions

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.pellelix.islamic.Host
import com.pellelix.islamic.Host.alert
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.MainActivity
import com.pellelix.islamic.activities.competition.AuthActivity
import com.pellelix.islamic.activities.texts.StoryActivity
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.StringUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

/** Competitions: grid item 6, login, sign-up with a photo, the list, a competition's test, winners, and the story quiz. */
@RunWith(RobolectricTestRunner::class)
class CompetitionsTest {
    /**
     * An open competition, offering its start button, and an ended one, offering only its result
     * (see listOffersStartOrResult).
     */
    private val first = "مسابقة تجريبية ١"
    private val closed = "مسابقة تجريبية ٢"

    @After
    fun stop() = Host.offline()

    /**
     * Reads a string resource by its key name, so assertions match what the app shows in its
     * current language.
     */
    private fun s(key: String) = StringUtils.getString(Host.app, key)

    /**
     * The network info from before network(false). network(true) puts it back, so a call to turn
     * it on must follow one to turn it off, or null is restored and the device stays offline.
     */
    private var saved: NetworkInfo? = null

    /** The device's network on or off, as Tools.isNetworkOnline sees it. */
    private fun network(on: Boolean) {
        val cm = Host.app.getSystemService(ConnectivityManager::class.java)
        if (!on) saved = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(if (on) saved else null)
    }

    /** Taps the item with [text] of the grid or list under [root], as a user does. */
    private fun tapItem(root: View, text: String) {
        // Only a shown TextView with exactly this text is taken; if none is found, the !! fails
        // the test.
        val item = Host.find(root) { it is TextView && it.text.toString() == text && it.isShown }!!
        var grid = item.parent as View
        // Climbs the parents to the nearest AdapterView, which is then given the item's own
        // position, as a touch would give it.
        while (grid !is AdapterView<*>) grid = grid.parent as View
        grid.performItemClick(item, grid.getPositionForView(item), 0)
    }

    private fun open(main: MainActivity): AuthActivity {
        tapItem(main.window.decorView, "المسابقات")
        return Host.next(main) as AuthActivity
    }

    /**
     * Lets 200 ms of the app's time pass, so work posted by the click runs before the next check.
     */
    private fun tap(act: Activity, id: Int) = act.findViewById<View>(id).performClick().also { Host.runUntil(200) }

    private fun send(auth: AuthActivity, vararg fields: Pair<Int, String>) {
        for ((id, text) in fields) auth.findViewById<EditText>(id).setText(text)
        tap(auth, R.id.loginBtn)
    }

    private fun account(email: String) = arrayOf(R.id.nameET to "Test user", R.id.emailET to email,
        R.id.passwordET to "secret1", R.id.countryET to "Testland", R.id.phoneET to "0100")

    /**
     * The list counts as shown once the open competition's title appears under the screen.
     */
    private fun showsList(auth: Activity) = Host.runUntil { first in Host.texts(auth) }

    /** A new user through the sign-up screen, without a photo; ends on the list. */
    private fun signUp(auth: AuthActivity, email: String) {
        tap(auth, R.id.createAccountTV)
        send(auth, *account(email))
        assertTrue(showsList(auth))
    }

    /**
     * The title's parent is the row holding that competition's start and result buttons.
     */
    private fun row(root: View, title: String) = Host.find(root) { it is TextView && it.text.toString() == title }!!.parent as View

    private fun shown(row: View, id: Int) = row.findViewById<View>(id).visibility == View.VISIBLE

    /** Picks the choice [choice] on the test screen under [root] and confirms it. */
    private fun answer(root: View, choice: String) {
        Host.find(root) { it is RadioButton && it.text.toString() == choice }!!.performClick()
        root.findViewById<View>(R.id.answerDoneBtn).performClick()
        Host.runUntil(200)
    }

    @Test
    fun entryShowsLoginOrTheListAndNeedsTheNetwork() {
        val main = Host.main()
        network(false)
        // With both the device and the server offline, the grid item shows the enable-Wi-Fi alert
        // and starts no screen.
        Host.offline()
        tapItem(main.window.decorView, "المسابقات")
        assertEquals(s("enable_wifi"), alert(main))
        assertNull(shadowOf(main).nextStartedActivity)

        network(true)
        Host.online()
        // Dismisses that alert before trying again online.
        main.popupHideBtn!!.performClick()
        var auth = open(main)
        val form = Host.texts(auth)
        // The first screen is the login form: it has no name field.
        assertTrue(form.containsAll(listOf(s("email"), s("password"), s("login"), s("signup"))) && s("name") !in form)
        signUp(auth, "entry@mail.example")
        auth.finish()

        // A logged-in user reopening the feature goes straight to the list, and back from there
        // finishes the screen.
        auth = open(main)
        assertTrue(showsList(auth))
        auth.onBackPressed()
        assertTrue(auth.isFinishing)
    }

    @Test
    fun theTokenRequestEndsAndItsListenerHearsIt() {
        val uncaught = ArrayList<String>()
        val host = Thread.getDefaultUncaughtExceptionHandler()
        // Failures on other threads are collected instead of ending the run; the handler is put
        // back in finally.
        Thread.setDefaultUncaughtExceptionHandler { t, e -> uncaught.add("${t.name}: $e") }
        try {
            open(Host.main())
            // no Firebase server answers here: the listener hears the failure and the token stays empty
            assertTrue(Host.runUntil { ShadowLog.getLogsForTag("token45454545").isNotEmpty() })
            // With no answer to the token request, the token stays empty and no thread fails.
            assertEquals("", AuthActivity.fcmToken)
            assertEquals(listOf<String>(), uncaught)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(host)
        }
    }

    @Test
    fun loginChecksTheFieldsAndStoresTheUser() {
        val main = Host.main()
        var auth = open(main)
        signUp(auth, "login@mail.example")
        // On the list, addImg finishes the screen and clears the saved logged user, so the next
        // open shows the login form.
        tap(auth, R.id.addImg)
        assertTrue(auth.isFinishing)
        assertNull(PrefUtils.getCurrentUser(Host.app)!!.loggedUser)

        auth = open(main)
        // An empty email, then an empty password, is refused with a toast naming the field, before
        // any request is sent.
        send(auth, R.id.emailET to "", R.id.passwordET to "secret1")
        assertEquals(s("email"), ShadowToast.getTextOfLatestToast())
        send(auth, R.id.emailET to "login@mail.example", R.id.passwordET to "")
        assertEquals(s("password"), ShadowToast.getTextOfLatestToast())
        // Only the password changes; the email from the last send stays. The server's own message
        // is shown in an alert.
        send(auth, R.id.passwordET to "wrong")
        assertTrue(Host.runUntil { alert(auth) == "Wrong email or password" })
        auth.popupHideBtn!!.performClick()

        send(auth, R.id.passwordET to "secret1")
        assertTrue(showsList(auth))
        assertEquals("login@mail.example", PrefUtils.getCurrentUser(Host.app)!!.loggedUser!!.email)
    }

    @Test
    fun signUpUploadsThePickedPhoto() {
        val main = Host.main()
        val auth = open(main)
        tap(auth, R.id.createAccountTV)
        val form = Host.texts(auth)
        assertTrue(form.containsAll(listOf(s("name"), s("email"), s("password"), s("country"), s("phone"), s("signup"))) && s("login") !in form)
        // the fields start empty, their labels only beside them
        assertTrue(listOf(R.id.nameET, R.id.emailET, R.id.passwordET, R.id.countryET, R.id.phoneET).all { auth.findViewById<EditText>(it).text.isEmpty() })

        tap(auth, R.id.userProfileIV)
        // The picker is started as a chooser wrapping a pick of any image type.
        val pick = shadowOf(auth).nextStartedActivityForResult
        val inner = pick.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_PICK, inner.action)
        assertEquals("image/*", inner.type)
        val image = File(Host.app.filesDir, "gallery/me.png").apply { parentFile!!.mkdirs() }
        // An 8 by 8 PNG is written as the image to pick; its bytes are compared with the upload at
        // 673.
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 0xC04020) }, "png", image)
        Robolectric.setupContentProvider(Gallery::class.java, "host.gallery")
        val uri = Uri.parse("content://host.gallery/me.png")
        shadowOf(auth.contentResolver).registerInputStreamSupplier(uri) { image.inputStream() }
        // an upload that fails (the server down) ends its progress dialog; the photo is picked again
        Host.offline()
        // The result comes while the server is down: the upload fails and its progress dialog must
        // still close.
        shadowOf(auth).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(Host.runUntil { !progress.isShowing })
        Host.online()
        tap(auth, R.id.userProfileIV)
        // The second pick, with the server up, uploads and replaces the placeholder with a decoded
        // bitmap.
        shadowOf(auth).receiveResult(shadowOf(auth).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        val photoIV = auth.findViewById<ImageView>(R.id.userProfileIV)
        val placeholder = photoIV.drawable
        assertTrue(Host.runUntil { photoIV.drawable is BitmapDrawable && photoIV.drawable !== placeholder })

        // Every field but the name is filled; the empty name alone is refused with its toast.
        send(auth, *account("photo@mail.example").filter { it.first != R.id.nameET }.toTypedArray(), R.id.nameET to "")
        assertEquals(s("name"), ShadowToast.getTextOfLatestToast())
        send(auth, R.id.nameET to "Test user")
        assertTrue(showsList(auth))
        val photo = PrefUtils.getCurrentUser(Host.app)!!.loggedUser!!.photo!!
        // The photo name saved for the user points to a file on the server with the same bytes as
        // the picked image.
        assertTrue(URL("http://api.app-server.example/Extra/images/photos/$photo").readBytes().contentEquals(image.readBytes()))

        // After logging out, signing up again with the same email gets the server's duplicate
        // message.
        tap(auth, R.id.addImg)
        val again = open(main)
        tap(again, R.id.createAccountTV)
        send(again, *account("photo@mail.example"))
        assertTrue(Host.runUntil { alert(again) == "This email is already registered" })
    }

    @Test
    fun listOffersStartOrResult() {
        val auth = open(Host.main())
        signUp(auth, "list@mail.example")
        assertTrue(s("competitions") in Host.texts(auth))
        val active = row(auth.window.decorView, first)
        assertTrue(shown(active, R.id.startBtn) && !shown(active, R.id.resultBtn))
        val ended = row(auth.window.decorView, closed)
        assertTrue(!shown(ended, R.id.startBtn) && shown(ended, R.id.resultBtn))
    }

    @Test
    fun competitionTestCountsTheGradeAndSendsTheResult() {
        val auth = open(Host.main())
        signUp(auth, "test@mail.example")
        row(auth.window.decorView, first).findViewById<View>(R.id.startBtn).performClick()
        val root = auth.window.decorView
        assertTrue(Host.runUntil { "كم عدد آيات سورة الفاتحة؟" in Host.texts(root) })
        // The counter shows question 1 of 3, and the choices are the ayah counts offered.
        assertTrue(Host.texts(root).containsAll(listOf("${s("question_for")} $first", "01/03", "٦", "٧", "٨")))

        // Each answer shows right or wrong before the next question loads. Here 7 is right, 3 is
        // wrong, and the last answer, 5, is right, so the grade sent is 2.
        answer(root, "٧")
        assertEquals(s("answer_is_correct"), alert(auth))
        assertTrue(Host.runUntil { "كم عدد آيات سورة الإخلاص؟" in Host.texts(root) && "02/03" in Host.texts(root) })
        answer(root, "٣")
        assertEquals(s("answer_is_wrong"), alert(auth))
        assertTrue(Host.runUntil { "03/03" in Host.texts(root) })
        answer(root, "٥")
        assertTrue(Host.runUntil { alert(auth) == s("com_done") })
        // The result request, as logged under its tag, carries that grade.
        assertTrue(ShadowLog.getLogsForTag("result552211").any { "\"grade\":2" in it.msg })
        // the last question answered, its button goes: no second answer, no second result
        assertEquals(View.GONE, root.findViewById<View>(R.id.answerDoneBtn).visibility)

        auth.popupHideBtn!!.performClick()
        tap(auth, R.id.menuImg)
        assertTrue(showsList(auth))
        val answered = row(auth.window.decorView, first)
        // Once answered, the competition's row offers the result instead of the start.
        assertTrue(!shown(answered, R.id.startBtn) && shown(answered, R.id.resultBtn))
        answered.findViewById<View>(R.id.resultBtn).performClick()
        assertTrue(Host.runUntil { "Test user" in Host.texts(auth) && s("winners") in Host.texts(auth) })
    }

    @Test
    fun testOfflineOffersItsRetryAndAResultNoOneWonShowsNoWinners() {
        val auth = open(Host.main())
        signUp(auth, "retry@mail.example")
        network(false)
        row(auth.window.decorView, first).findViewById<View>(R.id.startBtn).performClick()
        // Starting with the device offline shows the enable-Wi-Fi alert. Dismissing it once the
        // network is back loads the test.
        assertTrue(Host.runUntil { alert(auth) == s("enable_wifi") })
        network(true)
        auth.popupHideBtn!!.performClick()
        val root = auth.window.decorView
        assertTrue(Host.runUntil { "كم عدد آيات سورة الفاتحة؟" in Host.texts(root) })

        answer(root, "٦")
        assertTrue(Host.runUntil { "02/03" in Host.texts(root) })
        answer(root, "٣")
        assertTrue(Host.runUntil { "03/03" in Host.texts(root) })
        network(false)
        // The last answer given offline gets the same alert; dismissing it online sends the result
        // and shows the done alert.
        answer(root, "٤")
        assertEquals(s("enable_wifi"), alert(auth))
        network(true)
        auth.popupHideBtn!!.performClick()
        assertTrue(Host.runUntil { alert(auth) == s("com_done") })

        auth.popupHideBtn!!.performClick()
        auth.onBackPressed()
        assertTrue(showsList(auth))
        row(auth.window.decorView, first).findViewById<View>(R.id.resultBtn).performClick()
        // All three answers were wrong (grade 0), and opening the result shows the near-win alert.
        assertTrue(Host.runUntil { alert(auth) == s("win_near") })
    }

    /** The test, or the winners, closed before the server answers: the result is kept, and no alert of a closed screen shows. */
    @Test
    fun closedBeforeTheAnswerComes() {
        val main = Host.main()
        var auth = open(main)
        signUp(auth, "closed@mail.example")
        row(auth.window.decorView, first).findViewById<View>(R.id.startBtn).performClick()
        val root = auth.window.decorView
        for ((page, choice) in listOf("01/03" to "٦", "02/03" to "٣")) {
            assertTrue(Host.runUntil { page in Host.texts(root) })
            answer(root, choice)
        }
        assertTrue(Host.runUntil { "03/03" in Host.texts(root) })
        Host.find(root) { it is RadioButton && it.text.toString() == "٤" }!!.performClick()
        // The last answer is confirmed and the menu is tapped at once, so the list replaces the
        // test before the server has answered.
        root.findViewById<View>(R.id.answerDoneBtn).performClick()
        root.findViewById<View>(R.id.menuImg).performClick()
        // Applies the fragment change now instead of on a later frame.
        auth.supportFragmentManager.executePendingTransactions()
        assertTrue(showsList(auth))
        // The result (three wrong answers, grade 0) is still sent, and the last answer's alert
        // still shows over the list.
        assertTrue(Host.runUntil { ShadowLog.getLogsForTag("result552211").any { "\"grade\":0" in it.msg } })
        assertEquals(s("answer_is_wrong"), alert(auth))
        auth.popupHideBtn!!.performClick()
        auth.finish()

        // no one won it
        auth = open(main)
        assertTrue(showsList(auth))
        row(auth.window.decorView, first).findViewById<View>(R.id.resultBtn).performClick()
        // The winners view is opened and closed at once; half a second later no alert from it
        // appears.
        auth.supportFragmentManager.executePendingTransactions()
        auth.findViewById<View>(R.id.closeImg).performClick()
        auth.supportFragmentManager.executePendingTransactions()
        assertTrue(showsList(auth))
        Host.runUntil(500)
        assertNull(alert(auth))
    }

    @Test
    fun refusedResultShowsTheServersMessage() {
        val auth = open(Host.main())
        signUp(auth, "refused@mail.example")
        row(auth.window.decorView, first).findViewById<View>(R.id.startBtn).performClick()
        val root = auth.window.decorView
        assertTrue(Host.runUntil { "01/03" in Host.texts(root) })
        // Restarting the server between loading the test and sending the result makes it refuse
        // the result with its login message.
        Host.offline()
        Host.online()
        for ((page, choice) in listOf("02/03" to "٧", "03/03" to "٤")) {
            answer(root, choice)
            assertTrue(Host.runUntil { page in Host.texts(root) })
        }
        answer(root, "٥")
        assertTrue(Host.runUntil { alert(auth) == "Please log in" })
    }

    @Test
    fun winnersOfAClosedCompetition() {
        val auth = open(Host.main())
        signUp(auth, "winners@mail.example")
        row(auth.window.decorView, closed).findViewById<View>(R.id.resultBtn).performClick()
        // A closed competition's winners show the participants' names and country.
        assertTrue(Host.runUntil { Host.texts(auth).containsAll(listOf(s("winners"), "مشارك تجريبي ١", "مشارك تجريبي ٢", "بلد تجريبي")) })
        tap(auth, R.id.closeImg)
        assertTrue(showsList(auth))
    }

    @Test
    fun storyQuizOpensFromTheLastPage() {
        val main = Host.main()
        tapItem(main.window.decorView, "قصص القرآن")
        Host.runUntil { main.supportFragmentManager.findFragmentByTag("GridFragment") != null }
        // The stories grid is a dialog fragment, so its items are searched in the dialog's window.
        val grid = (main.supportFragmentManager.findFragmentByTag("GridFragment") as DialogFragment).dialog!!.window!!.decorView
        assertTrue(Host.runUntil { "قصة تجريبية ١" in Host.texts(grid) })
        tapItem(grid, "قصة تجريبية ١")
        val story = Host.next(main) as StoryActivity
        assertTrue(Host.runUntil { "01/02" in Host.texts(story) })
        tap(story, R.id.nextTV)
        // Two taps on next move past the story's two pages and open its quiz dialog.
        tap(story, R.id.nextTV)
        val quiz = story.supportFragmentManager.findFragmentByTag("TestFragment11") as DialogFragment
        val root = quiz.dialog!!.window!!.decorView
        assertTrue(Host.runUntil { "كم عدد آيات سورة الإخلاص؟" in Host.texts(root) })
        assertTrue(Host.texts(root).containsAll(listOf("${s("question_for")} قصة تجريبية ١", "01/02", s("next"))))
        // For this quiz, 4 is right and 5 is wrong.
        answer(root, "٤")
        assertEquals(s("answer_is_correct"), alert(story))
        assertTrue(Host.runUntil { "كم عدد آيات سورة الناس؟" in Host.texts(root) })
        answer(root, "٥")
        assertEquals(s("answer_is_wrong"), alert(story))
        Host.runUntil(500)
        // Half a second after the last answer, its alert is still the one shown.
        assertEquals(s("answer_is_wrong"), alert(story))
    }
}

/** The gallery's side of the host's picker: the picked image's name and type, as a device's media provider tells them. */
class Gallery : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every URI is reported as a PNG image.
     */
    override fun getType(uri: Uri) = "image/png"
    /**
     * Whatever columns are asked for, the cursor has one row with the display name set to the
     * URI's last segment, "me.png" for the picked URI.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Writes change nothing: no URI is returned and no rows are counted.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
