/*
 * Shared base for the competition login and sign-up screens, which both inflate the same profile
 * layout. initViews fills that layout's labels and hints with localized strings and must run on
 * the inflated view first, because appLogin later reads the entered text through the fragment's
 * own view. appLogin validates the form, sends a login or sign-up request that carries the FCM
 * token, and on success saves the returned user and hands control back to the host activity. The
 * host must be an AuthActivity, since the response handler casts to it.
 */
package com.pellelix.islamic.fragments.competition

import android.text.TextUtils
import android.view.View
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.competition.AuthActivity
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.models.LoggedUser
import com.pellelix.islamic.utils.StringUtils
import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.fragment_profile.*
import kotlinx.android.synthetic.main.fragment_profile.view.*
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

open class AuthFragment : Fragment(){


    /**
     * Each field gets the same localized string, looked up by key through StringUtils, as both its
     * label and its input hint.
     */
    fun initViews(v : View){
        val email = StringUtils.getString(requireContext(), "email")
        v.emailTV.text = email
        v.emailET.hint = email

        val password = StringUtils.getString(requireContext(), "password")
        v.passwordTV.text = password
        v.passwordET.hint = password

        v.createAccountTV.text = StringUtils.getString(requireContext(), "signup")
        v.loginBtn.text = StringUtils.getString(requireContext(), "login")

        val name = StringUtils.getString(requireContext(), "name")
        v.nameTV.text = name
        v.nameET.hint = name

        val country = StringUtils.getString(requireContext(), "country")
        v.countryTV.text = country
        v.countryET.hint = country

        val phone = StringUtils.getString(requireContext(), "phone")
        v.phoneTV.text = phone
        v.phoneET.hint = phone
    }

    /**
     * type is "create" for sign-up and anything else for login; photoUrl is sent only for sign-up,
     * and only when it is non-null.
     */
    fun appLogin(type: String, photoUrl: String?){
        var focusView: View? = null
        var cancel = false


        val email= emailET.text.toString()
        val password = passwordET.text.toString()

        var name = ""
        var phone = ""
        var country = ""




        // The email and password checks are chained, so only the first empty one is reported. For
        // example, when both are empty, one toast appears naming the email field.
        if(TextUtils.isEmpty(email)){
            Toasty.error(requireContext(), StringUtils.getString(requireContext(), "email")).show()
            focusView = emailET
            cancel = true
        }
        else if(TextUtils.isEmpty(password)){
            Toasty.error(requireContext(), StringUtils.getString(requireContext(), "password")).show()
            focusView = passwordET
            cancel = true
        }

        // The sign-up checks run even when email or password already failed, and a failure here
        // overwrites focusView. An empty email plus an empty name shows two toasts and focuses
        // nameET.
        if(type == "create"){
            name= nameET.text.toString()
            phone = phoneET.text.toString()
            country = countryET.text.toString()

            if(TextUtils.isEmpty(name)){
                Toasty.error(requireContext(), StringUtils.getString(requireContext(), "name")).show()
                focusView = nameET
                cancel = true
            }
            else if(TextUtils.isEmpty(country)){
                Toasty.error(requireContext(), StringUtils.getString(requireContext(), "country")).show()
                focusView = countryET
                cancel = true
            }
            else if(TextUtils.isEmpty(phone)){
                Toasty.error(requireContext(), StringUtils.getString(requireContext(), "phone")).show()
                focusView = phoneET
                cancel = true
            }
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView?.requestFocus()
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            (activity as BaseActivity).showProgressDialog()

            val params = HashMap<String, String>()
            params["email"] = email
            params["password"] = password
            // The token is read statically from AuthActivity at send time.
            params["firebaseToken"] = AuthActivity.fcmToken

            val client = APIClient.getClient()
            // Building a Retrofit call sends nothing until enqueue, so when this is replaced
            // below, a sign-up posts only to signUp.
            var call = client.login("application/json", params)

        if(type == "create"){
            // The sign-up extras go into the same map, so signUp also receives email, password and
            // token.
            params["Name"] = name
            params["phone"] = phone
            params["country"]= country

            if(photoUrl != null)
            params["photo"] = photoUrl


            call = client.signUp("application/json", params)
        }

            call.enqueue(object : Callback<JsonElement> {
                override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                    (activity as BaseActivity).cancelProgressDialog()
                    if (response.isSuccessful) {

                        // The body is turned back into a JSON string and parsed into LoggedUser;
                        // the safe call on common skips storing the user when common is null.
                        val json = response.body().toString()
                        val userType = object : TypeToken<LoggedUser>() {
                        }.type
                        val result = Gson().fromJson<LoggedUser>(json, userType)

                        (activity as AuthActivity).common?.setLoggedUser(requireContext(), result)

                        (activity as AuthActivity).supportFragmentManager.popBackStack()
                        // Sign-up pops a second entry because LoginFragment pushed the sign-up
                        // screen onto the back stack over the login screen.
                        if(type == "create"){
                            (activity as AuthActivity).supportFragmentManager.popBackStack()
                        }

                        (activity as AuthActivity).runCompetition()
                    }

                    else {

                        // A non-success body is expected to be a JSON object with an error field,
                        // which is shown in an alert. If the body cannot be read or parsed, the
                        // exception is only logged, and the user sees nothing beyond the closed
                        // progress dialog.
                        try {
                            val errorBody = response.errorBody()?.string()

                            val jObjError = JSONObject(errorBody)

                            (activity as AuthActivity).showAlert(jObjError.getString("error"), false)

                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()

                        }

                    }


                }

                // A network failure only closes the progress dialog; no message is shown and the
                // form keeps its input.
                override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                    (activity as BaseActivity).cancelProgressDialog()
                }
            })
        }

    }

}
