/*
 * Loads the items of one page for an id and reports them together with that page number. fetch
 * prefers a local database file named storagePath + id + ".db" and reads its rows through
 * StorageDataBaseAccess, whether or not the device is online. Without that file it needs the
 * network. The response holds three sura objects. Each aya is stamped with its sura's number, and
 * the sura arrays are parsed with Gson in order and concatenated. With no file and no network,
 * only an error is reported.
 */
package com.pellelix.islamic.controller

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.pellelix.islamic.database.external.StorageDataBaseAccess
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.Tools

import java.io.IOException
import java.lang.reflect.Type

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PageController<M>(private val pageCallbackListener: FetchDataListener<M>) {
    fun fetch(
        context: Context, storagePath: String, listType: Type,
        call: Call<JsonElement>, page: Int,
        id: Int
    ) {
        pageCallbackListener.onFetchDataProgress()
        // The local database is checked first, so a downloaded id never touches the network.
        if (DownloadUtils.isFileExists(storagePath + id + ".db", context)) {
            fetchOffline(
                context, storagePath, id.toString() + ".db", page, listType
            )
        } else {
            if (Tools.isNetworkOnline(context)) {
                fetchOnline(page, call, listType)
            } else {
                pageCallbackListener.onFetchDataError()
            }
        }
    }

    private fun fetchOffline(
        context: Context, storagePath: String,
        fileName: String, selectedPage: Int,
        listType: Type
    ) {
        // The rows for selectedPage are turned into text with toString and parsed by Gson, so that
        // text must be JSON matching listType.
        val result =
            StorageDataBaseAccess.getStorageInstance(context, fileName, storagePath).getRows(
                context, 0, "", selectedPage
            )
        val items = ArrayList<M>()
        val gson = Gson()
        items.addAll(gson.fromJson(result.toString(), listType))
        pageCallbackListener.onFetchDataComplete(items, selectedPage)
    }

    private fun fetchOnline(selectedPage: Int, call: Call<JsonElement>, listType: Type) {
        call.enqueue(object : Callback<JsonElement> {
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                pageCallbackListener.onFetchDataError()
            }

            override fun onResponse(
                call: Call<JsonElement>,
                response: Response<JsonElement>
            ) {
                if (response.isSuccessful) {
                    val responseStr = response.body().toString()
                    // Holds one JSON array string per sura that has ayat, in first, second, third
                    // order.
                    val items: ArrayList<String> = ArrayList()
                    try {
                        val res = JSONObject(responseStr)
                        // All three keys must be present as objects, or JSONException skips every
                        // add. firstSura must also contain ayat, while second and third may omit
                        // it.
                        val firstSura = res.getJSONObject("firstSura")
                        val secondSura = res.getJSONObject("secondSura")
                        val thirdSura = res.getJSONObject("thirdSura")

                        // Tag each aya with its sura number before merging the suras
                        val firstSuraAyat = firstSura.getJSONArray("ayat")
                        for (j in 0 until firstSuraAyat.length()) {
                            val ayat = firstSuraAyat.getJSONObject(j)
                            // put changes the aya object inside the array, so the toString below
                            // includes suraNumber. Example: suraNumber 2 with two ayat gives both
                            // ayat "suraNumber":2.
                            ayat.put("suraNumber", firstSura.getInt("suraNumber"))
                        }
                        items.add(firstSuraAyat.toString())

                        if (secondSura.has("ayat")) {
                            val secondSuraAyat = secondSura.getJSONArray("ayat")
                            for (i in 0 until secondSuraAyat.length()) {
                                val ayat = secondSuraAyat.getJSONObject(i)
                                ayat.put("suraNumber", secondSura.getInt("suraNumber"))

                            }
                            items.add(secondSuraAyat.toString())

                        }
                        if (thirdSura.has("ayat")) {
                            val thirdSuraAyat = thirdSura.getJSONArray("ayat")

                            for (j in 0 until thirdSuraAyat.length()) {
                                val ayat = thirdSuraAyat.getJSONObject(j)
                                ayat.put("suraNumber", thirdSura.getInt("suraNumber"))

                            }
                            items.add(thirdSuraAyat.toString())

                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Log.d("error461326", e.toString())
                    }
                    val dataList = ArrayList<M>()
                    // Each sura array is parsed separately and appended, so the items stay in sura
                    // order.
                    for (i in 0 until items.size) {
                        dataList.addAll(Gson().fromJson(items[i], listType))
                    }
                    pageCallbackListener.onFetchDataComplete(dataList, selectedPage)
                } else {
                    try {
                        val errorBodyString = response.errorBody()?.string()
                        JSONObject(errorBodyString)

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // The error is reported after the error body is read, whatever that reading
                    // produced.
                    pageCallbackListener.onFetchDataError()
                }
            }
        })
    }
}
