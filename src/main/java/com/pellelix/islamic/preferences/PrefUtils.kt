/*
 * Saves and reads the offline lists and the current user as objects through ComplexPreferences,
 * each in its own private preferences file under a fixed key. Each setter commits its write, and
 * getAppLanguageID reads through getCurrentUser.
 */
package com.pellelix.islamic.preferences

import android.content.Context
import android.content.Context.MODE_PRIVATE

import com.pellelix.islamic.models.OfflineLists
import com.pellelix.islamic.models.User

/**
 * Please use this class to save and read data from SharePrefs
 */

object PrefUtils {
  //Set your offline data and lists
    fun setCurrentOfflineLists(lists: OfflineLists?, ctx: Context?) {
        // The old content is cleared and committed before the new lists are put and committed
        // again.
        clearCurrentOfflineLists(ctx)
        val complexPreferences = ComplexPreferences.getComplexPreferences(ctx, "offline_lists_prefs", MODE_PRIVATE)
        complexPreferences!!.putObject("current_offline_lists_value", lists)
        complexPreferences.commit()
    }

    fun getCurrentOfflineLists(ctx: Context?): OfflineLists? {
        val complexPreferences = ComplexPreferences.getComplexPreferences(ctx, "offline_lists_prefs", MODE_PRIVATE)
        return complexPreferences.getObject("current_offline_lists_value", OfflineLists::class.java)
    }

    fun clearCurrentOfflineLists(ctx: Context?) {
        val complexPreferences = ComplexPreferences.getComplexPreferences(ctx, "offline_lists_prefs", MODE_PRIVATE)
        complexPreferences!!.clearObject()
        complexPreferences.commit()
    }

  //Some user data are saved in shared prefs
    fun setCurrentUser(currentUser: User?, ctx: Context?) {
        // The key is overwritten directly here, with no clearing step as in
        // setCurrentOfflineLists.
        val complexPreferences = ComplexPreferences.getComplexPreferences(ctx, "user_prefs", MODE_PRIVATE)
        complexPreferences!!.putObject("current_user_value", currentUser)
        complexPreferences.commit()
    }

    fun getCurrentUser(ctx: Context?): User? {
        val complexPreferences = ComplexPreferences.getComplexPreferences(ctx, "user_prefs", MODE_PRIVATE)
        return complexPreferences.getObject("current_user_value", User::class.java)
    }

    fun getAppLanguageID(ctx: Context?): Int {
        val currentUser = getCurrentUser(ctx)
        // Falls back to -1 when no user is stored or the user has no app language.
        return currentUser?.appLanguage?.id ?: -1
    }
}
