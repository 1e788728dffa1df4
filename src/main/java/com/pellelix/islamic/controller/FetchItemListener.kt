/*
 * Callbacks for one JSON item fetch: progress, an error message, or the resulting JSONObject.
 */
package com.pellelix.islamic.controller

import org.json.JSONException
import org.json.JSONObject

interface FetchItemListener {
    @Throws(JSONException::class)
    fun onFetchItemComplete(item: JSONObject)
    fun onFetchItemError(errorMsg: String)
    fun onFetchItemProgress()
}
