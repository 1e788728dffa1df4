package com.pellelix.islamic.preferences

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

/**
 * Keeps whole objects in SharedPreferences as their Gson JSON, one key each. Writes take effect on
 * commit().
 */
class ComplexPreferences private constructor(ctx: Context?, namePreferences: String, mode: Int) {
    private val preferences: SharedPreferences = ctx!!.getSharedPreferences(namePreferences, mode)
    private val editor: SharedPreferences.Editor = preferences.edit()

    fun putObject(key: String, obj: Any?) {
        editor.putString(key, gson.toJson(obj))
    }

    fun commit() {
        editor.commit()
    }

    fun clearObject() {
        editor.clear()
    }

    /**
     * Null when nothing is stored under the key.
     */
    fun <T> getObject(key: String, cls: Class<T>): T? {
        val json = preferences.getString(key, null) ?: return null
        return gson.fromJson(json, cls)
    }

    companion object {
        private val gson = Gson()

        fun getComplexPreferences(ctx: Context?, namePreferences: String, mode: Int): ComplexPreferences {
            return ComplexPreferences(ctx, namePreferences, mode)
        }
    }
}
