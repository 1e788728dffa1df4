/*
 * Delivers a list of M items to a FetchDataListener, either from a cached "data_list" file under
 * storagePath or from a Retrofit call. fetch reports progress first and then picks the source.
 * When online, Azkar paths reuse an existing cache and every other path goes to the network; when
 * offline, the cache is used if present, otherwise an error is reported. Network bodies are
 * trimmed and written to the cache before parsing, and both sources end in finish.
 */
package com.pellelix.islamic.controller

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.Tools

import java.io.File
import java.lang.reflect.Type

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ListController<M>(private val listCallbackListener: FetchDataListener<M>) {
    fun fetch(context: Context, listType: Type, call: Call<JsonElement>, storagePath: String) {
        listCallbackListener.onFetchDataProgress()
        // The existence check joins storagePath and the name with no separator, so "x/" gives
        // "x/data_list"; only Azkar paths get a slash inserted.
        var fileName = storagePath + "data_list"
        if (storagePath.contains(DownloadUtils.AZKAR_STORAGE_PATH)) {
            fileName = storagePath + "/" + "data_list"
        }
        if (Tools.isNetworkOnline(context)) {
            // Online, a cached Azkar list takes priority over the network, so it is downloaded
            // once; other lists are refetched on every online call.
            if (storagePath.contains(DownloadUtils.AZKAR_STORAGE_PATH) && DownloadUtils.isFileExists(
                    fileName,
                    context
                )
            ) {
                fetchOffline(listType, storagePath, "data_list")
            } else {
                fetchOnline(listType, call, storagePath, "data_list")
            }
        } else {
            if (DownloadUtils.isFileExists(fileName, context)) {
                fetchOffline(listType, storagePath, "data_list")
            } else {
                listCallbackListener.onFetchDataError()
            }
        }
    }

    private fun fetchOffline(listType: Type, storagePath: String, fileName: String) {
        File(storagePath, fileName).bufferedReader().use { bufferedReader ->
            finish(bufferedReader.readText(), listType)
        }
    }

    private fun fetchOnline(
        listType: Type,
        call: Call<JsonElement>,
        storagePath: String,
        fileName: String
    ) {
        call.enqueue(object : Callback<JsonElement> {
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                listCallbackListener.onFetchDataError()
            }

            override fun onResponse(
                call: Call<JsonElement>, response: Response<JsonElement>
            ) {
                if (response.isSuccessful) {
                    var responseStr = response.body().toString()
                    try {
                        // Keeps only the "translations" array, else the "arabic" array. A
                        // top-level array body, or an object without "arabic", throws
                        // JSONException, which is caught so the full body text stays. Example:
                        // {"translations":[{...}]} becomes "[{...}]".
                        val jsonObject = JSONObject(response.body().toString())
                        responseStr = if (jsonObject.has("translations")) {
                            jsonObject.getJSONArray("translations").toString()
                        } else {
                            jsonObject.getJSONArray("arabic").toString()
                        }
                    } catch (ignored: JSONException) {
                    }
                    // The trimmed text is cached, so a later offline read gives finish the same
                    // shape.
                    DownloadUtils.saveFile(storagePath, fileName, responseStr)
                    finish(responseStr, listType)
                } else {
                    listCallbackListener.onFetchDataError()
                }
            }
        })
    }

    private fun finish(responseStr: String, listType: Type) {
        val gson = Gson()
        val items = ArrayList<M>()
        // listType must describe a collection of M; Gson's result is copied into a new ArrayList
        // and always reported as page 0.
        items.addAll(gson.fromJson<Collection<M>>(responseStr, listType))
        listCallbackListener.onFetchDataComplete(items, 0)
    }
}
