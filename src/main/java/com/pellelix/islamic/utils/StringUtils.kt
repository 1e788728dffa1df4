/*
 * Looks up text by key, first in the offline lists stored in preferences and otherwise in the
 * app's own resources by name.
 */
package com.pellelix.islamic.utils

import android.content.Context
import com.pellelix.islamic.preferences.PrefUtils

object StringUtils {
    fun getString(context: Context, key: String): String {
        return PrefUtils.getCurrentOfflineLists(context)?.title?.get(key) ?: run {
            val cr = context.resources
            // If no resource has that name, getIdentifier returns 0 and getString throws
            // Resources.NotFoundException.
            cr.getString(cr.getIdentifier(key, "string", context.packageName))
        }
    }

    fun getStringArray(context: Context, key: String): Array<String> {
        return PrefUtils.getCurrentOfflineLists(context)?.titles?.get(key) ?: run {
            val cr = context.resources
            cr.getStringArray(cr.getIdentifier(key, "array", context.packageName))
        }
    }
}
