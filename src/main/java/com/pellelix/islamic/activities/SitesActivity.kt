/*
 * Shows a list of sites fetched from the server and opens a tapped site's url in whatever app
 * handles ACTION_VIEW. onCreate reads the stored app language and fills the header from the
 * "content" extra. initData then asks APIClient for the site list of the "type" extra in that
 * language. The response is parsed into Competition objects and handed to SiteAdapter, which picks
 * name or nameTranslate for each row from the same lang field. A failed call shows an alert whose
 * button runs initData again.
 */
package com.pellelix.islamic.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.pellelix.islamic.R
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.models.Competition
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.StringUtils
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SitesActivity : BaseActivity() {


    /**
     * Starts at -1 and is replaced in onCreate before any request is sent or any row is bound.
     * SiteAdapter reads -1 as the signal to show the untranslated name.
     */
    var lang = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content_list)

        lang = PrefUtils.getAppLanguageID(this)
        initView()
        initData()

    }

    /**
     * Each call sends a new request with no state to reset, so the retry button can simply call it
     * again. A missing "type" extra is sent as 0.
     */
    private fun initData() {

        val type = intent.getIntExtra("type", 0)

        APIClient.getClient().siteList(type, lang)
            .enqueue(object : Callback<JsonElement> {
                override fun onResponse(
                    call: Call<JsonElement>,
                    response: Response<JsonElement>
                ) {
                    if (response.isSuccessful) {

                        // The JsonElement is turned back into text and re-read as a JSONArray, so
                        // the body must be a JSON array. Its string form is what Gson then maps to
                        // Competition objects.
                        val res = response.body().toString()

                        val gson = Gson()

                        val sitesList: ArrayList<Competition> = ArrayList()

                        sitesList.addAll(
                            gson.fromJson(
                                JSONArray(res).toString(),
                                object : TypeToken<List<Competition>>() {}.type
                            )
                        )

                        // The spinner is hidden once the list has come; a failed call hides it too.
                        findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE

                        // A fresh adapter and layout manager are set on every successful response,
                        // so a later success replaces whatever the RecyclerView showed before.
                        val siteAdapter = SiteAdapter(sitesList)

                        val layoutManager =
                            LinearLayoutManager(
                                this@SitesActivity,
                                RecyclerView.VERTICAL,
                                false
                            )

                        findViewById<RecyclerView>(R.id.myRV)?.layoutManager = layoutManager
                        findViewById<RecyclerView>(R.id.myRV)?.adapter = siteAdapter

                    }
                }

                override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                    findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE
                    // The alert's button retries the same request, as the clips screen does offline.
                    showAlert(StringUtils.getString(this@SitesActivity, "enable_wifi"), false)
                    // The listener is set after showAlert on each failure, so a retry that fails
                    // again wires the new alert's button the same way.
                    popupHideBtn?.setOnClickListener {
                        popup?.dismiss()
                        findViewById<SpinKitView>(R.id.pdView)?.visibility = View.VISIBLE
                        initData()
                    }
                }
            })


    }

    private fun initView() {

        // A missing "content" extra sets the header text to null, which leaves it empty.
        val title = intent.getStringExtra("content")

        findViewById<TextView>(R.id.headerTxt).text = title
        // The search bar from the shared content_list layout is hidden; this screen never filters
        // its list.
        findViewById<LinearLayout>(R.id.searchLayout).visibility = View.GONE

        findViewById<ImageView>(R.id.closeImg).setOnClickListener { finish() }


    }


    /** = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = adapter = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = **/

    inner class SiteAdapter(
        private val sites: ArrayList<Competition>
    ) : RecyclerView.Adapter<SiteAdapter.SiteHolder>() {


        /**
         * Every row shows the same drawable, so it is loaded once when a holder is created and
         * stays through recycling. Only the name text changes in onBindViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SiteHolder {
            val v: View =
                LayoutInflater.from(parent.context).inflate(R.layout.row_site, parent, false)

            val img = v.findViewById<ImageView>(R.id.siteIV)

            Glide.with(this@SitesActivity).load(R.drawable.main_menu_sites).fitCenter().into(img)

            return SiteHolder(v)
        }

        override fun getItemCount(): Int {
            return sites.size
        }

        override fun onBindViewHolder(holder: SiteHolder, position: Int) {


            // With any lang value other than -1, say 2, the row shows nameTranslate; only -1 shows
            // name.
            holder.itemView.findViewById<TextView>(R.id.siteNameTV).text =
                if (lang == -1) sites[position].name else sites[position].nameTranslate


            holder.itemView.setOnClickListener {

                // The position is captured at bind time. The sites list is never changed after the
                // adapter is built, so it still indexes the same site when the row is tapped.
                val uri = Uri.parse(sites[position].url)

                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri

                startActivity(intent)

            }

        }


        /**
         * Holds nothing of its own; the bind step looks its views up through itemView each time.
         */
        inner class SiteHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        }


    }

}
