/*
 * Runs the launch screen: it sets up the first-run language choice, subscribes to push messages
 * and checks the storage permission. It then compares a fixed version code with the one the server
 * reports before moving on to MainActivity. onStart either calls featureVersion directly or
 * requests the permission. onRequestPermissionsResult continues to featureVersion on a grant, or
 * when the user declines the settings prompt. featureVersion either shows the update panel, built
 * from the server's feature list through UpdateAdapter, or calls goMain, which is the way out to
 * the main screen and is also reached from the ignore button.
 */
package com.pellelix.islamic.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.franmontiel.localechanger.LocaleChanger
import com.github.ybq.android.spinkit.sprite.Sprite
import com.github.ybq.android.spinkit.style.FadingCircle
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.google.gson.JsonElement
import com.pellelix.islamic.R
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.api.APIInterface
import com.pellelix.islamic.fragments.dialog.SelectAppLanguageFragment
import com.pellelix.islamic.utils.CommonClass
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools
import com.pellelix.islamic.preferences.PrefUtils
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : BaseActivity(), View.OnClickListener {

    private var progress: ProgressBar? = null
    private var backIV2: ImageView? = null
    /**
     * Created once per activity and shown only when no user profile is stored. goMain checks its
     * visibility, so it must be this same instance that was shown.
     */
    private val selectLangDialog = SelectAppLanguageFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        progress = findViewById(R.id.rePb)
        val wave: Sprite = FadingCircle()
        progress?.indeterminateDrawable = wave

        val img = findViewById<ImageView>(R.id.quranaIV)

        Glide.with(this).load(R.drawable.splash_text).fitCenter().into(img)

        backIV2 = findViewById(R.id.backIV2)
        Glide.with(this).load(R.drawable.main_menu_quranna).fitCenter().into(backIV2!!)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

       // A null user means no profile has been stored yet, and the screen treats it as a first
       // run.
       val  currentUser =
            PrefUtils.getCurrentUser(this@SplashActivity)

        val cc = CommonClass()

        if (currentUser == null) {
            cc.initPref(this)
            // First run: the app language is chosen before the main screen opens.
            selectLangDialog.show(supportFragmentManager, SelectAppLanguageFragment.TAG_APP_LANGUAGES)
        } else {
            var flag = false
             // flag becomes true only when the stored reciter id is exactly 0. A null anywhere
             // along the chain leaves it false, so initRec is skipped.
             if (currentUser.ayah?.ayahHelper?.recitation?.sheikhId != null) {
                 if (currentUser.ayah?.ayahHelper?.recitation?.sheikhId == 0) {
                     flag = true
                 }
            }
            if (flag)
                cc.initRec(this)
        }

        initFirebase()

    }

    private fun initFirebase() {
        // Subscribing to the "pellelix" topic lets messages sent to that topic reach this device.
        // The completion result is ignored.
        Firebase.messaging
            .subscribeToTopic("pellelix")
            .addOnCompleteListener {

            }
    }

    /**
     * Runs on every start, including the return from the app settings screen, so the permission is
     * checked again each time the splash comes back to the front.
     */
    override fun onStart() {
        super.onStart()
        // Without the storage permission it is asked for first; the answer goes on to the check.
        if (DownloadUtils.checkPermission(this)) featureVersion()
        else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_WRITE_FIELS)
    }

    /**
     * Holds the permission prompt returned by builder.show().
     */
    private var dialog: AlertDialog? = null

    /**
     * Offline, it goes straight to goMain with a one-second delay. Online, it fetches the version
     * info from the server.
     */
    private fun featureVersion() {
        if (Tools.isNetworkOnline(this@SplashActivity)) {


            // installed version code
            val w = 38


            Log.d(SPLASH_TAG, w.toString())

            progress?.visibility = View.VISIBLE

            val service = APIClient.getInstance(10L).create(APIInterface::class.java)

            val call = service.getVersionFeature()

            call.enqueue(object : Callback<JsonElement> {
                override fun onResponse(
                    call: Call<JsonElement>,
                    response: Response<JsonElement>
                ) {
                    try {

                        progress?.visibility = View.GONE

                        if (response.isSuccessful) {


                            val res = JSONObject(response.body().toString())


                            Log.d(SPLASH_TAG, res.toString())



                            // A response without appVersion, like an error status, goes straight
                            // on to the main screen, so the splash never waits on an unusable
                            // answer.
                            if (res.has("appVersion")) {

                                val version = res.getString("appVersion")
                                // appVersion arrives as a string. "40" becomes 40, while "4.1"
                                // throws NumberFormatException, which the catch below turns into
                                // goMain(false).
                                val i = version.toInt()

                                // With w = 38 and appVersion 40, the update panel is shown. An
                                // equal or lower server version, such as 38, goes on to the main
                                // screen.
                                if (w < i) {
                                    if (res.has("mandatory")) {
                                        val mand = res.getBoolean("mandatory")
                                        // A mandatory update hides the ignore button and leaves
                                        // only the update button, so goMain cannot be reached from
                                        // this panel.
                                        if (mand) {
                                            findViewById<View>(R.id.ignoreBtn).visibility = View.GONE
                                        }
                                    }

                                    // Each entry must be an object with a "feature" string. A
                                    // missing array or key throws JSONException, which the catch
                                    // turns into goMain(false).
                                    val ja = res.getJSONArray("applicationFeatures")

                                    val features = ArrayList<String>()

                                    for (j in 0 until ja.length()) {
                                        features.add(
                                            ja.getJSONObject(j).getString("feature")
                                        )
                                    }

                                    val layoutManager =
                                        LinearLayoutManager(
                                            this@SplashActivity,
                                            RecyclerView.VERTICAL,
                                            false
                                        )

                                    val updateRV = findViewById<RecyclerView>(R.id.updateRV)
                                    updateRV.layoutManager = layoutManager
                                    updateRV.adapter = UpdateAdapter(features)

                                    findViewById<View>(R.id.updateSV).visibility = View.VISIBLE

                                    progress?.visibility = View.GONE
                                    backIV2?.visibility = View.GONE

                                    // Returns without calling goMain: the splash stays on the
                                    // update panel until updateBtn or ignoreBtn is clicked.
                                    return

                                } else {
                                    goMain(false)
                                }

                            } else {
                                goMain(false)
                            }

                        } else {

                            Log.d(SPLASH_TAG, "error22")

                            goMain(false)

                        }
                    } catch (e: JSONException) {
                        Log.d(SPLASH_TAG, e.message.toString())
                        goMain(false)
                    } catch (e: NumberFormatException) {
                        goMain(false)
                    }

                }

                override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                    Log.d(SPLASH_TAG, "error")
                    progress?.visibility = View.GONE

                    goMain(false)
                }
            })

        } else {
            // With no network there is no version check. The delay keeps the splash on screen for
            // a second before MainActivity opens.
            goMain(true)
        }
    }


    /**
     * With delay true, the start is posted one second later on the main thread; with false,
     * MainActivity starts at once. Either way finish removes the splash, so the back button does
     * not return to it.
     */
    fun goMain(delay: Boolean) {

        // While the language dialog is showing, this call does nothing; something else must call
        // goMain again later. Once the main screen is started, later calls do nothing either.
        if (!selectLangDialog.isVisible && !isFinishing) {

            val intent = Intent(this@SplashActivity, MainActivity::class.java)
            if (delay) {

                Handler(Looper.getMainLooper()).postDelayed({
                    // The activity may have been finished during the wait, for example by another
                    // goMain call, and then the delayed start is dropped.
                    if (isFinishing) return@postDelayed
                    startActivity(intent)
                    finish()
                }, 1000)
            } else {
                startActivity(intent)
                finish()
            }
        }
    }


    /**
     * Lists the release-note strings from the server as the rows of the update panel, one feature
     * per row.
     */
    private inner class UpdateAdapter(private val releaseNotes: ArrayList<String>) :
        RecyclerView.Adapter<UpdateAdapter.UpdateHolder>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UpdateHolder {
            val v: View =
                LayoutInflater.from(parent.context).inflate(R.layout.row_text, parent, false)

            // The icon and the hidden divider are the same for every row, so they are set once per
            // created view rather than on each bind.
            Glide.with(this@SplashActivity).load(R.drawable.side_menu_main_icon)
                .into(v.findViewById<ImageView>(R.id.optionIV))
            v.findViewById<View>(R.id.lineV).visibility = View.GONE

            return UpdateHolder(v)
        }

        override fun onBindViewHolder(holder: UpdateHolder, position: Int) {

            holder.titleTV.text = releaseNotes[position]

        }

        override fun getItemCount(): Int {

            return releaseNotes.size
        }

        private inner class UpdateHolder(v: View) : RecyclerView.ViewHolder(v) {

            var titleTV: TextView = v.findViewById(R.id.titleTV)

            init {
                // The colour and size are fixed in the holder's init, so each inflated row gets
                // them once, before any text is bound.
                titleTV.setTextColor(Color.parseColor("#FCE395"))
                titleTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19.toFloat())
            }
        }
    }

    /**
     * Wraps the base context through LocaleChanger so this screen's resources follow the locale
     * that LocaleChanger manages.
     */
    override fun attachBaseContext(baseContext: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(baseContext))
    }

    /**
     * Only updateBtn and ignoreBtn are handled. updateBtn opens the store page and leaves the
     * splash in place, while ignoreBtn goes on as if no update had been found.
     */
    override fun onClick(view: View) {

        if (view.id == R.id.updateBtn) {
            val uri =
                Uri.parse("https://play.google.com/store/apps/details?id=com.pellelix.islamic")

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = uri

            startActivity(intent)

        } else if (view.id == R.id.ignoreBtn) {
            goMain(false)
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Any other request code is ignored.
            MY_PERMISSIONS_REQUEST_WRITE_FIELS ->
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // On a refusal the user is offered the settings screen. Yes leaves the splash
                    // waiting until onStart runs again on return, and no carries on to the version
                    // check without the permission.
                    val builder = AlertDialog.Builder(
                        this@SplashActivity
                    )
                    builder.setMessage(
                        StringUtils.getString(
                            this@SplashActivity, "permission_order"
                        )
                    ) // Add the buttons
                        .setPositiveButton(
                            StringUtils.getString(
                                this@SplashActivity, "yes"
                            )
                        ) { _, _ -> openPermissionScreen() } // Add the buttons
                        .setNegativeButton(
                            StringUtils.getString(
                                this@SplashActivity, "no"
                            )
                        ) { dialog, _ ->
                            dialog.dismiss()
                            featureVersion()
                        }

                    dialog = builder.show()
                } else {
                    featureVersion()
                }
        }
    }

    /**
     * Opens this app's details page in system settings, addressed by a package uri built from
     * packageName. FLAG_ACTIVITY_NEW_TASK starts it in its own task.
     */
    private fun openPermissionScreen() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts(
            "package",
            packageName, null
        )
        intent.data = uri
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    companion object {
        /**
         * The request code passed to requestPermissions in onStart and matched in
         * onRequestPermissionsResult.
         */
        private const val MY_PERMISSIONS_REQUEST_WRITE_FIELS = 1
        private const val SPLASH_TAG = "splash_tag"
    }
}
