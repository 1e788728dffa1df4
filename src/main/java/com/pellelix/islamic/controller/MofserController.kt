/*
 * Builds a list of Mofser entries, each a display name plus a tafserTextId, and reports it through
 * a FetchDataListener. Online, fetch always requests the list from APIClient and overwrites the
 * cache at TAFSER_STORAGE_PATH/"data_list" with the raw body. Offline, it reads that cache, or
 * reports an error if the file is absent. Both paths pass the JSON text to finish, which parses it
 * by hand with org.json.
 */
package com.pellelix.islamic.controller

import android.content.Context
import android.util.Log

import com.google.gson.JsonElement
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.fragments.dialog.MofserDialogFragment
import com.pellelix.islamic.models.Mofser
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.Tools

import java.io.File

import org.json.JSONArray
import org.json.JSONException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MofserController(private val mofserCallbackListener: FetchDataListener<Mofser>) {
    fun fetch(context: Context) {
        mofserCallbackListener.onFetchDataProgress()
        if (Tools.isNetworkOnline(context)) {
            fetchOnline()
        } else {
            // The path for the existence check is built by plain concatenation, while fetchOffline
            // uses File(parent, child), which adds a separator.
            if (DownloadUtils.isFileExists(
                    DownloadUtils.TAFSER_STORAGE_PATH + "data_list", context
                )
            ) {
                fetchOffline()
            } else {
                mofserCallbackListener.onFetchDataError()
            }
        }
    }

    private fun fetchOffline() {
        // Reads synchronously on the calling thread; use closes the reader afterwards.
        File(DownloadUtils.TAFSER_STORAGE_PATH, "data_list").bufferedReader()
            .use { bufferedReader ->
                finish(bufferedReader.readText())
            }
    }

    private fun fetchOnline() {
        val call = APIClient.getClient().getMofserList()
        call.enqueue(object : Callback<JsonElement> {
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                mofserCallbackListener.onFetchDataError()
            }

            override fun onResponse(
                call: Call<JsonElement>,
                response: Response<JsonElement>
            ) {
                if (response.isSuccessful) {
                    val responseStr = response.body().toString()
                    // The body is cached unparsed, so offline reads go through the same parsing as
                    // online ones.
                    DownloadUtils.saveFile(
                        DownloadUtils.TAFSER_STORAGE_PATH, "data_list", responseStr
                    )
                    finish(responseStr)
                } else {
                    mofserCallbackListener.onFetchDataError()
                }
            }
        })
    }

    private fun finish(responseStr: String) {
        Log.d(MofserDialogFragment.TAG_MOFSERS, "res $responseStr")
        try {
            val mofserList = ArrayList<Mofser>()
            val jsonArray = JSONArray(responseStr)
            // Example:
            // {"title":"T","tafserTextId":3,"sheikh":[{"sheikhName":"A"},{"sheikhName":"B"}]}
            // yields Mofser("T - A - B", 3); an empty sheikh array leaves just "T".
            for (i in 0 until jsonArray.length()) {
                val itemObject = jsonArray.getJSONObject(i)
                val sheikh = itemObject.getJSONArray("sheikh")
                var mofserName = itemObject.getString("title")
                for (j in 0 until sheikh.length()) {
                    val sheikhItem = sheikh.getJSONObject(j)
                    mofserName += " - " + sheikhItem.getString("sheikhName")
                }
                val mofser = Mofser(
                    mofserName, itemObject.getInt("tafserTextId")
                )
                mofserList.add(mofser)
            }
            mofserCallbackListener.onFetchDataComplete(mofserList, 0)
        } catch (e: JSONException) {
            mofserCallbackListener.onFetchDataError()
        }
    }
}
