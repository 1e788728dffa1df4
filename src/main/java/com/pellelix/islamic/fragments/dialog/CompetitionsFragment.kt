/*
 * Shows a full-screen dialog list of either the user's competitions or the winners of one
 * competition, loaded from the API into a RecyclerView. The boolean "type" argument is read in
 * onCreateView before initView and initData run, and it sets the winners flag. Both methods branch
 * on that flag for the title, the request, the parsing and the close action. The host activity
 * stored in ctx during onCreate supplies the token, mail and language for the request and shows
 * the empty-list alerts. Each competition row can open a TestFragment or a winners instance of
 * this same fragment in R.id.authFrame, pushed under TAG_COMPETITIONS.
 */
package com.pellelix.islamic.fragments.dialog

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.MainActivity
import com.pellelix.islamic.activities.competition.AuthActivity
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.models.Competition
import com.pellelix.islamic.models.LoggedUser
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.CommonClass
import com.pellelix.islamic.utils.StringUtils

import de.hdodenhof.circleimageview.CircleImageView

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.io.IOException

class CompetitionsFragment : DialogFragment() {
    /**
     * False means the competitions list. It is set only in onCreateView, which runs before
     * initView and initData read it.
     */
    var winners = false

    /**
     * TAG_COMPETITIONS names the back-stack entry for both row actions, and TAG_WINNERS tags the
     * fragment that the result button pushes.
     */
    companion object {
        var TAG_COMPETITIONS = "CompsFragment"
        var TAG_WINNERS = "WinsFragment"
    }

    var ctx: BaseActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before the dialog is built, so the full-screen no-action-bar theme
        // takes effect.
        setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar)
        // The fragment can be hosted by either MainActivity or AuthActivity
        ctx = try {
            activity as MainActivity
        } catch (e: ClassCastException) {
            activity as AuthActivity
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.content_list, container, false)

        // With no arguments, winners stays false and the competitions list is loaded.
        arguments?.let {
            winners = it.getBoolean("type", false)
        }
        initView(view)
        initData(view)
        return view
    }

    private fun initData(view: View) {

        val cc = CommonClass()
        // Relies on onCreate having set ctx; the !! throws if it is null.
        val token = cc.getUserToken(ctx!!)
        val email = cc.getUserMail(ctx!!)
        val appLanguage = PrefUtils.getAppLanguageID(ctx)
        val call: Call<JsonElement>?
        if (!winners)
            // The token goes into an Authorization-style value, so a token "abc" is sent as
            // "Bearer abc".
            call = APIClient.getClient().competitions("Bearer " + token, email, appLanguage)
        else
            call = APIClient.getClient().winners(arguments?.getInt("objectId", 0))

        call.enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                // The spinner is hidden before any parsing, so it disappears even when the
                // response is unsuccessful or parsing throws.
                view.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE

                try {
                    // An unsuccessful status leaves the list without an adapter and shows no
                    // alert.
                    if (response.isSuccessful) {
                        val body = response.body().toString()
                        Log.d("body45454", body)
                        val gson = Gson()
                        // The layout manager is attached before the adapter in both branches.
                        val llm = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
                        view.findViewById<RecyclerView>(R.id.myRV)?.layoutManager = llm
                        if (winners) {
                            // For winners, the body is an object whose "winers" key holds the
                            // array, e.g. {"winers":[{...}]}. That array is re-serialized and
                            // handed to Gson as a LoggedUser list.
                            val arr = JSONArray(JSONObject(body).get("winers").toString())
                            val users = ArrayList<LoggedUser>()
                            val objectType = object : TypeToken<List<LoggedUser>>() {

                            }.type

                            users.addAll(gson.fromJson(arr.toString(), objectType))
                            val adapter = UserAdapter(users)
                            view.findViewById<RecyclerView>(R.id.myRV)?.adapter = adapter
                            // An empty list leaves the list blank and shows the "win_near" alert
                            // instead, while the screen is open.
                            if (users.size == 0 && isAdded)
                                ctx?.showAlert(StringUtils.getString(requireContext(), "win_near"), true)
                        } else if (!winners) {
                            // For competitions, the body itself must be a top-level array;
                            // otherwise JSONArray throws a JSONException, which the catch below
                            // handles.
                            val arr = JSONArray(body)
                            val competitions = ArrayList<Competition>()
                            val objectType = object : TypeToken<List<Competition>>() {

                            }.type
                            competitions.addAll(gson.fromJson(arr.toString(), objectType))
                            val adapter = CompetitionAdapter(competitions)
                            view.findViewById<RecyclerView>(R.id.myRV)?.adapter = adapter
                            // An empty list shows the "com_near" alert, while the screen is open.
                            if (competitions.size == 0 && isAdded)
                                ctx?.showAlert(StringUtils.getString(requireContext(), "com_near"), true)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            // A network failure only hides the spinner and shows no message.
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                view.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE
            }
        })
    }

    private fun initView(view: View) {
        val title = if (winners) StringUtils.getString(requireContext(), "winners")
        else StringUtils.getString(requireContext(), "competitions")
        view.findViewById<TextView>(R.id.headerTxt).text = title
        view.findViewById<LinearLayout>(R.id.searchLayout).visibility = View.GONE
        // The add icon is reused as a logout button, with the logout drawable loaded through
        // Glide.
        val addImg = view.findViewById<ImageView>(R.id.addImg)
        addImg.visibility = View.VISIBLE
        Glide.with(ctx!!).load(R.drawable.ic_logout).into(addImg)
        addImg.setOnClickListener {
            // Stores null through setLoggedUser and then finishes the host activity.
            CommonClass().setLoggedUser(ctx!!, null)
            ctx?.finish()

        }
        view.findViewById<ImageView>(R.id.closeImg).setOnClickListener {
            // A winners instance was pushed on the back stack, so back returns to the competitions
            // list. The competitions instance finishes the host activity instead.
            if (winners) ctx?.onBackPressed()
            else if (!winners) ctx?.finish()
        }
    }

    /**
     * Binds each winner's name, country and photo into a row_user row.
     */
    inner class UserAdapter(private val users: ArrayList<LoggedUser>) :
        RecyclerView.Adapter<UserAdapter.UserHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_user, parent, false)
            return UserHolder(view)
        }

        override fun getItemCount(): Int {
            return users.size
        }

        override fun onBindViewHolder(holder: UserHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.nameTV).text = users[position].name
            holder.itemView.findViewById<TextView>(R.id.countryTV).text = users[position].country
            // The same ic_user drawable serves as placeholder and error image, so a missing or
            // failed photo still shows an avatar.
            val requestOptions = RequestOptions()
                .placeholder(R.drawable.ic_user)
                .error(R.drawable.ic_user)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
            // Needs the fragment to be attached; activity!! throws once it is detached.
            Glide.with(activity!!)
                .load(users[position].photo)
                .apply(requestOptions)
                .into(holder.itemView.findViewById<CircleImageView>(R.id.userProfileIV))
        }

        inner class UserHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }

    inner class CompetitionAdapter(private val competitions: ArrayList<Competition>) :
        RecyclerView.Adapter<CompetitionAdapter.CompetitionHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompetitionHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.row_competition, parent, false)
            return CompetitionHolder(view)
        }

        override fun getItemCount(): Int {
            return competitions.size
        }

        /**
         * Sets the title, chooses which of the two buttons is visible, and wires both click
         * handlers for each row.
         */
        override fun onBindViewHolder(holder: CompetitionHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.comNameTV).text = competitions[position].title

            // For example, isActive true with isAnswered 0 shows only Start. isActive true with
            // isAnswered 1 ends with only Result. isActive false shows only Result whatever
            // isAnswered is.
            when (competitions[position].isActive) {
                true -> {
                    holder.itemView.findViewById<Button>(R.id.startBtn).visibility = View.VISIBLE
                    holder.itemView.findViewById<Button>(R.id.resultBtn).visibility = View.GONE
                }
                false -> {
                    holder.itemView.findViewById<Button>(R.id.startBtn).visibility = View.GONE
                    holder.itemView.findViewById<Button>(R.id.resultBtn).visibility = View.VISIBLE
                }
            }
            // Runs after the isActive block, so an answered competition (1) shows its result; a
            // closed one keeps the result that isActive chose.
            when (competitions[position].isAnswered) {
                // Any isAnswered value other than 1 leaves the visibility chosen by isActive
                // unchanged.
                1 -> {
                    holder.itemView.findViewById<Button>(R.id.startBtn).visibility = View.GONE
                    holder.itemView.findViewById<Button>(R.id.resultBtn).visibility = View.VISIBLE
                }
            }


            // The listener captures position at bind time, so it reads whichever competition was
            // bound to this holder last.
            holder.itemView.findViewById<Button>(R.id.startBtn).setOnClickListener {
                val bundle = Bundle()
                bundle.putInt("objectId", competitions[position].id)
                bundle.putString("objectTitle", competitions[position].title)
                // Tells TestFragment it was opened for a competition, alongside that competition's
                // id and title.
                bundle.putString("type", "competitions")
                val testFragment = TestFragment()
                testFragment.arguments = bundle

                // The host layout must contain R.id.authFrame for this replace to find its
                // container.
                activity!!
                    .supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.authFrame, testFragment, "TestFragment11")
                    .addToBackStack(TAG_COMPETITIONS)
                    .commit()
            }

            holder.itemView.findViewById<Button>(R.id.resultBtn).setOnClickListener {
                val bundle = Bundle()
                bundle.putInt("objectId", competitions[position].id)
                // A true "type" makes the new instance a winners list, and its initData sends this
                // objectId to the winners request.
                bundle.putBoolean("type", true)
                val competitionsFragment = CompetitionsFragment()
                competitionsFragment.arguments = bundle

                // Back pops this entry and restores the competitions list, which is what the
                // winners close button relies on.
                activity!!
                    .supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.authFrame, competitionsFragment, TAG_WINNERS)
                    .addToBackStack(TAG_COMPETITIONS)
                    .commit()
            }

        }

        inner class CompetitionHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }
}
