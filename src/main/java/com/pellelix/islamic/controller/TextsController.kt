/*
 * Loads a list of text items from either a locally stored database file or a network call, and
 * reports the result to a FetchDataListener. fetch reports progress, then chooses the source: the
 * local file if it exists, otherwise the network if it is online, otherwise an immediate error.
 * Both paths turn a JSON array into a list of M with Gson, using the listType the caller passes
 * in. A successful load calls onFetchDataComplete with the list and a page count, and the failures
 * caught here call onFetchDataError.
 */
package com.pellelix.islamic.controller

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.pellelix.islamic.database.external.StorageDataBaseAccess
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.Tools
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.lang.reflect.Type
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * M is the element type that Gson produces through listType; the listener receives every outcome
 * of every fetch.
 */
class TextsController<M> internal constructor(private val fetchTextsCallbackListener: FetchDataListener<M>) {

    fun fetch(
        context: Context,
        listType: Type,
        call: Call<JsonElement>,
        storagePath: String,
        fileName: String,
        text: String,
        sura: Int
    ) {

        // Progress is reported before any check, so even the no-network case sends progress and
        // then an error.
        fetchTextsCallbackListener.onFetchDataProgress()

        // Prefer the locally stored database, fall back to the network
        if (DownloadUtils.isFileExists(storagePath + fileName, context)) {
            // The existence check joins storagePath and fileName as plain strings, while the
            // database access receives them as separate arguments.
            fetchOffline(context, storagePath, fileName, listType, text, sura)
        } else if (Tools.isNetworkOnline(context)) {
            fetchOnline(listType, call)
        } else {
            fetchTextsCallbackListener.onFetchDataError()
        }

    }

    private fun fetchOffline(
        context: Context,
        storagePath: String,
        fileName: String,
        listType: Type,
        text: String,
        sura: Int
    ) {
        // The database read runs on the io scheduler and the result is delivered on the main
        // thread; a read that throws ends in the error callback.
        Observable.fromCallable {

            StorageDataBaseAccess.getStorageInstance(
                context,
                fileName,
                storagePath
            ).getRows(context, sura, text, 0)

        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ jsonArray ->

                val list = ArrayList<M>()
                // The parsed rows are copied into a new ArrayList, so the listener gets an
                // ArrayList whatever list type Gson builds.
                list.addAll(
                    Gson().fromJson<MutableList<M>>(
                        jsonArray.toString(), listType
                    )
                )

                // The local database has no paging, so the page count is always 0.
                fetchTextsCallbackListener.onFetchDataComplete(list, 0)

            }, { fetchTextsCallbackListener.onFetchDataError() })
    }

    private fun fetchOnline(listType: Type, call: Call<JsonElement>) {

        call.enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {

                if (response.isSuccessful) {

                    // If body() is null, this gives the text "null", which JSONObject rejects with
                    // a JSONException, so the error callback runs.
                    val responseStr = response.body().toString()
                    val gson = Gson()
                    val list = ArrayList<M>()

                    // The response must be an object with a "searchResults" array and an integer
                    // "pagesCount". Otherwise it ends in the error callback.
                    try {
                        val jsonArray = JSONObject(responseStr).getJSONArray("searchResults")
                        // For example, {"searchResults":[…],"pagesCount":3} gives the parsed list
                        // and a page count of 3.
                        val pagesCount = JSONObject(responseStr).getInt("pagesCount")

                        list.addAll(gson.fromJson(jsonArray.toString(), listType))

                        fetchTextsCallbackListener.onFetchDataComplete(list, pagesCount)
                    } catch (e: JSONException) {
                        fetchTextsCallbackListener.onFetchDataError()
                    }

                } else {
                    try {

                        response.errorBody()?.string()

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    // The error is reported whether or not reading the error body succeeded.
                    fetchTextsCallbackListener.onFetchDataError()
                }
            }

            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                // Transport failures such as timeouts or a cancelled call also end in the error
                // callback.
                fetchTextsCallbackListener.onFetchDataError()
            }
        })

    }

}
