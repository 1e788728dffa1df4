/*
 * Delivers one JSON item for a sura or ayah to a FetchItemListener, reading a downloaded local
 * copy when one exists and otherwise running a Retrofit call. fetch signals progress first. When
 * storagePath plus fileName exists, it tries fetchOffline and falls back to fetchOnline only if
 * that throws FileNotFoundException. fetchOffline chooses its source by storagePath: a per-ayah
 * query, a per-sura query run on the io scheduler, or a JSON file. fetchOnline runs the call
 * asynchronously.
 */
package com.pellelix.islamic.controller

import android.content.Context
import android.database.CursorIndexOutOfBoundsException
import com.google.gson.JsonElement
import com.pellelix.islamic.database.external.StorageDataBaseAccess
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.Tools
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ItemController(private val itemCallbackListener: FetchItemListener) {

    /**
     * With no local copy and no network, this ends with an error carrying an empty message, and
     * call is never run.
     */
    fun fetch(context: Context, call: Call<JsonElement>, storagePath: String, fileName: String, sura: Int, aya: Int) {
        itemCallbackListener.onFetchItemProgress()
        val folder = "$storagePath$fileName"
        val isExist = DownloadUtils.isFileExists(folder, context)
        if (isExist) {
            try {
                fetchOffline(context, storagePath, fileName, aya, sura)
            } catch (e: FileNotFoundException) {
                fetchOnline(call)
            }
        }
        else {
            if(Tools.isNetworkOnline(context)) fetchOnline(call)
            else itemCallbackListener.onFetchItemError("")
        }
    }

    @Throws (FileNotFoundException::class)
    private fun fetchOffline(context: Context, storagePath: String, fileName: String, aya: Int, sura: Int) {

        val dbAccess = StorageDataBaseAccess.getStorageInstance(context, fileName, storagePath)
        // The tafser, erab, nzolsura and virtue paths are matched by equality with their
        // constants, but the story path by containment, so any path holding it qualifies.
        if(storagePath == DownloadUtils.TAFSER_STORAGE_PATH || storagePath == DownloadUtils.ERAB_STORAGE_PATH) {
            // Tafser and erab results are read and delivered on the calling thread; an ayah the
            // file holds no row for ends as an error, as the sura results do.
            try {
                itemCallbackListener.onFetchItemComplete(dbAccess.getAyahResult(context, aya, sura))
            } catch (e: CursorIndexOutOfBoundsException) {
                itemCallbackListener.onFetchItemError("")
            }
        }

        else if(storagePath == DownloadUtils.NZOLSURA_STORAGE_PATH || storagePath == DownloadUtils.VIRTUE_STORAGE_PATH) {
            // Sura-level results are queried on the io thread and delivered on the main thread; a
            // sura the file holds no row for ends as an error, as the server's answer does.
            Observable.fromCallable { dbAccess.getSuraResult(sura) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ jsonObject: JSONObject -> itemCallbackListener.onFetchItemComplete(jsonObject) },
                            { itemCallbackListener.onFetchItemError("") })
        }
        else if(storagePath.contains(DownloadUtils.STORY_STORAGE_PATH)) {
            // The JSON file sits inside a folder of the same name, storagePath+fileName/fileName.
            // A missing file throws FileNotFoundException back to fetch, which then goes online.
            File("$storagePath$fileName", fileName).bufferedReader().use { itemCallbackListener.onFetchItemComplete(JSONObject(it.readText())) }
        }

    }

    private fun fetchOnline(call: Call<JsonElement>) {
        call.enqueue(object : Callback<JsonElement> {

            // Transport failures and unsuccessful responses both end as an error with an empty
            // message.
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                itemCallbackListener.onFetchItemError("")
            }

            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                if (response.isSuccessful) {
                    // The body is serialised to JSON text and parsed again into an org.json
                    // JSONObject.
                    itemCallbackListener.onFetchItemComplete(JSONObject(response.body().toString()))
                }
                else itemCallbackListener.onFetchItemError("")
            }

        })
    }

}
