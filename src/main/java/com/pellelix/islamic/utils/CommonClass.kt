/*
 * Seeds and updates the one current-user record that PrefUtils stores. initPref builds a default
 * User with theme, Tahajud, language and recitation settings, loads one ayah from the database and
 * saves the result. Each other method reads that record, changes or tests one field, and writes it
 * back. They rely on a record having been stored first.
 */
package com.pellelix.islamic.utils

import android.app.Activity
import android.content.Context
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.models.AyahHelper
import com.pellelix.islamic.models.Language
import com.pellelix.islamic.models.LoggedUser
import com.pellelix.islamic.models.Mofser
import com.pellelix.islamic.models.Recitation
import com.pellelix.islamic.models.Tahajud
import com.pellelix.islamic.models.Theme
import com.pellelix.islamic.models.User
import com.pellelix.islamic.preferences.PrefUtils

class CommonClass {


    fun initPref (activity :Activity ){
        val user = User()
        user.tahajud = Tahajud().apply {
            this.isNight = false
            this.size = 19
        }
        user.appLanguage = Language(-1,"ar","")
        val helper = AyahHelper()
        user.theme = Theme().apply {
            this.number = "#B4834D"
            this.background = "#FFF5E0"
            this.sign = "#5A3A3A"
            this.title = "#000000"

        }
        // Here one Recitation instance is shared by both recitation fields, while initRec gives
        // each field its own instance.
        val rec = getRec()
        helper.recitation = rec
        helper.recitationTeacher = rec
        helper.mofser = Mofser("السعدي",3)
        helper.language = Language().apply {
            this.id= 1
            this.flagImage = "images/Flags/gb.png"
            this.title = "English"


        }
        // The database is open only for this block, so the ayah lookup and the three
        // table-creation calls must run between open and close.
        val dbA = DatabaseAccess.getInstance(activity, null)
        dbA.open()
        // Only the first element of the returned list is used, so an empty result throws
        // IndexOutOfBoundsException.
        val ayah  = dbA.getAyah(helper, 1, 1, 1, 1, "بسم الله الرحمن الرحيم")[0]
        dbA.createMemoriesMarkTable()
        dbA.createReadMarkTable()
        dbA.createConclusionTable()
        dbA.close()

        // This is the four-character text "null", not a Kotlin null.
        user.mediaRun= "null"
        user.ayah = ayah
        PrefUtils.setCurrentUser(user,activity)
    }

    /**
     * Resets both recitation fields of the stored ayah helper to the default. If any link in the
     * chain is null, nothing changes, but the record is still written back.
     */
    fun initRec(ctx: Context){
        val loggedUser = PrefUtils.getCurrentUser(ctx)
        loggedUser?.ayah?.ayahHelper?.recitation = getRec()
        loggedUser?.ayah?.ayahHelper?.recitationTeacher = getRec()
        PrefUtils.setCurrentUser(loggedUser,ctx)

    }

    /**
     * Passing null clears the login; the rest of the stored record is kept.
     */
    fun setLoggedUser (ctx :Context ,user : LoggedUser?){
        val loggedUser = PrefUtils.getCurrentUser(ctx)
        loggedUser?.loggedUser = user
        PrefUtils.setCurrentUser(loggedUser,ctx)
    }

    fun isUserLogged (ctx: Context): Boolean{
        val loggedUser = PrefUtils.getCurrentUser(ctx)
        return loggedUser?.loggedUser!=null
    }

    /**
     * The non-null assertion throws NullPointerException when no record, no login or no token is
     * stored, so callers should check isUserLogged first.
     */
    fun getUserToken (ctx: Context):String{
        val loggedUser = PrefUtils.getCurrentUser(ctx)
        return loggedUser?.loggedUser?.token!!
    }

    /**
     * Throws NullPointerException in the same cases as getUserToken, and also when the email is
     * null.
     */
    fun getUserMail (ctx: Context) :String{
        val loggedUser = PrefUtils.getCurrentUser(ctx)
        return loggedUser?.loggedUser?.email!!
    }


    /**
     * Builds a fresh default Recitation on each call and leaves the brace placeholders in the path
     * template unchanged.
     */
    private fun getRec():Recitation{
        val rec = Recitation()
        rec.sheikhId = 2107
        rec.sheikhName= "محمود خليل الحصري"
        rec.category = "مرتل"
        rec.rewaia = "حفص عن عاصم"
        rec.rewaiaId = 1
        rec.categoryId = 1
        rec.quranRecitationPath = "Extra/Quran/Recitation/2107-1-1/{souraNumber}/{000000}.mp3"
        return rec
    }

     /**
      * Ignores ctx and always returns "ar".
      */
     fun getMainMenuLanguage (ctx :Context):String {
         return "ar"
     }

}
