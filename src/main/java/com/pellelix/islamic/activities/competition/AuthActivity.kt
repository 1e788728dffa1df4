/*
 * Hosts the competition flow in one frame. onCreate first requests the Firebase messaging token
 * into a shared companion field. It then shows the competitions fragment when CommonClass reports
 * a logged-in user, and the login fragment otherwise. Each fragment is added to the back stack.
 * onBackPressed finishes the activity instead of popping the last entry, so the frame is never
 * left blank.
 */
package com.pellelix.islamic.activities.competition

import android.os.Bundle
import android.util.Log

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.fragments.competition.LoginFragment
import com.pellelix.islamic.fragments.dialog.CompetitionsFragment
import com.pellelix.islamic.utils.CommonClass

class AuthActivity : BaseActivity() {
    companion object {
        /**
         * Set when the token fetch succeeds; empty until then.
         */
        var fcmToken: String = ""
    }
    var common: CommonClass? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        // The fetch is asynchronous, so the fragments below may send the token still empty.
        fcmToken()
        language = "ar"
        common = CommonClass()

      // isUserLogged returns a nullable value, and the !! throws if it is null.
      val  isUserLogged = common!!.isUserLogged(this@AuthActivity)!!
        if (isUserLogged){
            runCompetition()
        }else{
            val loginFragment = LoginFragment()
            loginFragment.arguments = Bundle()
            supportFragmentManager.beginTransaction()
                .replace(R.id.authFrame, loginFragment, "login")
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Public, so other code can switch the frame to the competitions list. It also pushes a back
     * stack entry.
     */
    fun runCompetition(){
        val competitionsFragment = CompetitionsFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.authFrame, competitionsFragment, CompetitionsFragment.TAG_COMPETITIONS)
            .addToBackStack(null)
            .commit()
    }

    override fun onBackPressed() {
        // Popping the only entry would leave the frame blank, so the activity closes instead.
        if (supportFragmentManager.backStackEntryCount == 1) {
            finish()
        } else if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
        } else super.onBackPressed()
    }


    private fun fcmToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("token45454545", "Fetching FCM registration token failed", task.exception)
                // On failure the token keeps its previous value, which is empty if no fetch has
                // succeeded.
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            // This runs after onCreate has returned, so readers of fcmToken see the value only
            // from then on.
            fcmToken = token.toString()
            Log.d("token45454545", "FCM registration token received")
        })

    }
}
