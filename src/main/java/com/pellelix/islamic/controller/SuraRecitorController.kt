/*
 * Loads the list of reciters as Media items and reports it through a FetchDataListener. Online, it
 * enqueues APIClient's recitation-by-sura call and caches the raw body at
 * SURA_STORAGE_PATH/"data_list" before parsing. Offline, it reads that cache, or reports an error
 * if the file is absent. finish takes the "reciters" array from the top-level object and converts
 * it with Gson, reporting page 0.
 */
package com.pellelix.islamic.controller

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.models.Media
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.Tools

import java.io.File

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SuraRecitorController(private val recitorCallbackListener: FetchDataListener<Media>) {
    fun fetchSuraRecitors(context: Context) {
        recitorCallbackListener.onFetchDataProgress()
        if (Tools.isNetworkOnline(context)) {
            // A new Call is created on each fetch; a Retrofit Call can be executed only once.
            val call = APIClient.getClient().getRecitationBySura()
            call.enqueue(object : Callback<JsonElement> {
                override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                    recitorCallbackListener.onFetchDataError()
                }

                override fun onResponse(
                    call: Call<JsonElement>,
                    response: Response<JsonElement>
                ) {
                    if (response.isSuccessful) {
                        val responseStr = response.body().toString()
                        // The whole body is cached, not just the reciters array, so finish handles
                        // both sources the same way.
                        DownloadUtils.saveFile(
                            DownloadUtils.SURA_STORAGE_PATH, "data_list", responseStr
                        )
                        finish(responseStr)
                    } else {
                        recitorCallbackListener.onFetchDataError()
                    }
                }
            })
        } else {
            if (DownloadUtils.isFileExists(
                    DownloadUtils.SURA_STORAGE_PATH + "data_list", context
                )
            ) {
                // The offline branch reads and parses synchronously on the calling thread, unlike
                // the asynchronous online branch.
                File(DownloadUtils.SURA_STORAGE_PATH, "data_list").bufferedReader()
                    .use { bufferedReader ->
                        finish(bufferedReader.readText())
                    }
            } else {
                recitorCallbackListener.onFetchDataError()
            }
        }
    }

    private fun finish(responseStr: String) {
        try {
            val jsonData = JSONObject(responseStr)
            // A non-object body or a missing "reciters" key throws JSONException and results in
            // onFetchDataError.
            val reciters = jsonData.getJSONArray("reciters")
            // TypeToken keeps the generic List<Media?> type at runtime, which Gson needs to build
            // Media elements instead of generic maps.
            val listType = object : TypeToken<List<Media?>>() {}.type
            val mediaList = ArrayList<Media>()
            val gson = Gson()
            mediaList.addAll(gson.fromJson(reciters.toString(), listType))
            recitorCallbackListener.onFetchDataComplete(mediaList, 0)
        } catch (e: JSONException) {
            recitorCallbackListener.onFetchDataError()
        }
    }
}
