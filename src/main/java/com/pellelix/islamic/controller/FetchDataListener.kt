/*
 * Callbacks for a paged list fetch: progress, error, or data with its page.
 */
package com.pellelix.islamic.controller

interface FetchDataListener<E> {
    fun onFetchDataComplete( data: ArrayList<E>?, page: Int)
    fun onFetchDataError()
    fun onFetchDataProgress()
}
