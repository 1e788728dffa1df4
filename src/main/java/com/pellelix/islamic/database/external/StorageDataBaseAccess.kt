/*
 * Reads a per-ayah or per-sura text table from an external SQLite file and merges its rows with
 * ayah records from DatabaseAccess into JSON. A private constructor builds a StorageDataBaseHelper
 * for the file, and the companion hands out a fresh instance on each call. The query methods open
 * the database themselves, find the table name through getTable, walk a cursor, and close both
 * cursor and database before returning. getTable and getFirst need open() to have run first. The
 * search methods walk two sequences, table rows and ayat, in step and pair them by sura and ayah
 * number, so both must come in the same order.
 */
package com.pellelix.islamic.database.external

import android.content.Context
import android.database.Cursor
import android.database.CursorIndexOutOfBoundsException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils
import android.util.Log

import com.pellelix.islamic.R
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.models.Ayah
import com.pellelix.islamic.utils.StringUtils

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only built through getStorageInstance, and the source directory must be non-null because init
 * asserts it.
 */
class StorageDataBaseAccess private constructor(context: Context, name: String,sourceDirectory:String?) {
    private var openHelper: SQLiteOpenHelper? = null
    /**
     * Null until open() runs, and every raw query asserts that it is set.
     */
    private var database: SQLiteDatabase? = null



    /**
     * Fetches a readable database from the helper and logs its name and path. getTable and
     * getFirst rely on this having run, while the query methods call it themselves.
     */
    public fun open() {
        database = openHelper?.readableDatabase
        Log.d("data454544",openHelper?.databaseName!!)
        Log.d("data454544",database?.path!!)
    }

    /**
     * The field stays set after closing, so a later open() replaces it with a fresh handle.
     */
    fun close() {
        if (database != null) {
            this.database!!.close()
        }
    }
    /**
     * Returns the name of the last table listed in sqlite_master, skipping android_metadata and
     * sqlite_stat1. A file with several data tables yields only the last one. With tables
     * android_metadata and t1 the result is t1, and with no other table it stays empty.
     */
    fun getTable():String{
        val rows = database!!.rawQuery("SELECT name FROM sqlite_master WHERE type='table'" , null)
        var table=""
        if (rows.moveToFirst()) {
            while (!rows.isAfterLast) {
                if(rows.getString(0)!="android_metadata" && rows.getString(0)!="sqlite_stat1" ) {
                    table = rows.getString(0)
                }
                Log.d("data454544", "getTable() ${table}")
                rows.moveToNext()
            }
        }
        rows.close()
        return table
    }

    /**
     * The source directory is asserted non-null, so a null one throws here.
     */
    init {
        this.openHelper = StorageDataBaseHelper(context, name,sourceDirectory!!)
    }


    /**
     * Fetches the ayah's text through DatabaseAccess before opening this database, then reads only
     * the first table row for the sura and ayah pair. Column 0 gives the id and column 3 the
     * result text.
     */
    fun getAyahResult(context: Context, aya: Int, sura: Int): JSONObject {
        val ayah = DatabaseAccess.getInstance(context, null).getAyah(sura, aya)
        open()
        val myCursor = database!!.rawQuery("SELECT * FROM "+getTable()+
                " WHERE sura=$sura AND aya=$aya", null)

        // An ayah the table has no row for throws, once the cursor and the database are closed.
        if (!myCursor.moveToFirst()) {
            myCursor.close()
            close()
            throw CursorIndexOutOfBoundsException("no row for sura $sura, aya $aya")
        }
        val result = JSONObject()
        val col = JSONArray()

        val j = JSONObject()
        j.put("id", myCursor.getInt(0))
        j.put("suraNumber", sura)
        j.put("ayaNumber", aya)
        j.put("result", myCursor.getString(3))
        // Sura 1 maps to index 0, so sura must lie between 1 and the array length.
        j.put("arSuraName", StringUtils.getStringArray(context, "sura_names")[sura - 1])
        j.put("originalText", ayah.text)
        j.put("arTextTashkel", ayah.text)

        col.put(j)

        result.put("tafaser", col)
        myCursor.close()
        close()
        return result
    }

    /**
     * Filters on a sura_number column rather than sura. From the first matching row only, it reads
     * column 1 as the sura name and column 4 as the result.
     */
    fun getSuraResult(sura: Int): JSONObject {
        open()
        val myCursor = database!!.rawQuery(
            "SELECT * FROM "+getTable()+
                    " WHERE sura_number=$sura", null
        )
        // A sura the table has no row for throws, once the cursor and the database are closed.
        if (!myCursor.moveToFirst()) {
            myCursor.close()
            close()
            throw CursorIndexOutOfBoundsException("no row for sura $sura")
        }
        val result = JSONObject()

        result.put("suraName1", myCursor.getString(1))
        result.put("result", myCursor.getString(4))


        myCursor.close()
        close()
        return result
    }

    /**
     * The arabic flag picks which side is filtered. When true, the ayat are narrowed by Arabic
     * text and every table row is scanned. When false, all ayat are taken and the table rows are
     * narrowed by translation text. Each pair with equal sura and ayah numbers becomes one item,
     * and an empty side yields an empty array.
     */
    fun getTranslationSearchResult(arabic: Boolean, text: String, context: Context): JSONArray {
        // single quotes are doubled so the search text stays inside its SQL literal
        val escapedText = text.replace("'", "''")
        val ayat = DatabaseAccess.getInstance(context, null)
            .getAyah(
                if (arabic)
                    "SELECT * FROM ayat WHERE nass_safy LIKE '%$escapedText%' OR text LIKE '%$escapedText%'"
                else
                    "SELECT * FROM ayat"
            )

        val arSuraNames = context.resources.getStringArray(R.array.sura_names)
        val enSuraNames = context.resources.getStringArray(R.array.sura_names_en)

        val col = JSONArray()

        open()
        val query = (if (arabic)
            "SELECT * FROM "+getTable()
        else
            "SELECT * FROM "+getTable()+" WHERE text LIKE ? OR text LIKE ?")
       // The translation text is bound to both placeholders as given, without the quote doubling
       // used for the Arabic literal.
       val myCursor = database!!.rawQuery(query, if (arabic) null else arrayOf("%$text%", "%$text%"))


        myCursor.moveToFirst()
        var resultOfAyat: Ayah
        var ayahText: String?
        if (arabic) {

            // Every row is visited, but the ayah index moves only on a match. With ayat
            // (2,5),(3,7) and rows (1,1),(2,5),(2,6),(3,7), items come from the second and fourth
            // rows. Once all ayat are matched, the remaining rows are skipped.
            val resultSize=ayat.size
            var cursorIndex=0;
            while (!myCursor.isAfterLast) {

                if(cursorIndex<resultSize) {
                    resultOfAyat= ayat[cursorIndex];
                    val aSuraNumber = resultOfAyat.suraNum
                    val aAyaNumber = resultOfAyat.ayahNum

                    // Columns 1 and 2 hold the sura and ayah numbers used for pairing.
                    if(myCursor.getInt(1) == aSuraNumber && myCursor.getInt(2) == aAyaNumber) {
                        ayahText = resultOfAyat.text

                        val item = JSONObject()
                        item.put("id", myCursor.getInt(0))
                        item.put("suraNumber", aSuraNumber)
                        item.put("ayaNumber", aAyaNumber)
                        item.put("page", resultOfAyat.pageNum)
                        item.put("hizb", resultOfAyat.hizb)
                        item.put("juza", resultOfAyat.juza)
                        item.put("translatedText", myCursor.getString(3))
                        item.put("arSuraName", arSuraNames[aSuraNumber-1])
                        item.put("enSuraName", enSuraNames[aSuraNumber-1])
                        item.put("arText", ayahText)
                        item.put("arTextTashkel", ayahText)

                        col.put(item)
                        cursorIndex++
                    }
                }

                myCursor.moveToNext()
            }
        } else {

            val resultSize=ayat.size
            // Here the ayat drive the loop and the cursor moves only on a match, so each matching
            // row is consumed once, and the loop ends early when the rows run out. With rows
            // (2,5),(3,7), the ayat before (2,5) are passed over, then the cursor moves to (3,7)
            // and waits for that ayah.
            for (cursorIndex in 0 until resultSize) {
                resultOfAyat= ayat[cursorIndex];
                val aSuraNumber = resultOfAyat.suraNum
                val aAyaNumber = resultOfAyat.ayahNum

                if (myCursor.isAfterLast) {
                    break
                }

                if(myCursor.getInt(1) == aSuraNumber && myCursor.getInt(2) == aAyaNumber) {
                    ayahText = resultOfAyat.text

                    val item = JSONObject()
                    item.put("id", myCursor.getInt(0))
                    item.put("suraNumber", aSuraNumber)
                    item.put("ayaNumber", aAyaNumber)
                    item.put("page", resultOfAyat.pageNum)
                    item.put("hizb", resultOfAyat.hizb)
                    item.put("juza", resultOfAyat.juza)
                    item.put("translatedText", myCursor.getString(3))
                    item.put("arSuraName", arSuraNames[aSuraNumber-1])
                    item.put("enSuraName", enSuraNames[aSuraNumber-1])
                    item.put("arText", ayahText)
                    item.put("arTextTashkel", ayahText)

                    col.put(item)
                    myCursor.moveToNext()
                }
            }
        }

        myCursor.close()
        close()
        return col
    }

    /**
     * Picks the ayat to show from four cases, then walks table rows against them. It returns one
     * object per match, with the table text under result.
     */
    fun getRows(context: Context, sura: Int, text: String, page: Int): JSONArray {

        // single quotes are doubled so the search text stays inside its SQL literal
        val escapedText = text.replace("'", "''")
        // Text counts as absent when it is empty or "0". A sura with text gives matches in that
        // sura, a sura alone gives the whole sura, and a page alone gives that safha. Otherwise
        // the text is searched everywhere, and a page is ignored whenever a sura is given.
        val ayat = DatabaseAccess.getInstance(context, null)
            .getAyah(
                "SELECT * FROM ayat WHERE " +
                        (if (sura != 0 && !TextUtils.isEmpty(text) && text != "0")
                            "( nass_safy LIKE '%$escapedText%' OR text LIKE '%$escapedText%' )" +
                                    " AND sura=$sura "
                        else if (sura != 0)
                            "sura=$sura"
                        else if (page != 0)
                            "safha=$page"
                        else
                            "nass_safy LIKE '%$escapedText%' OR text LIKE '%$escapedText%'")
            )
        val col = JSONArray()
        // With no ayat, the database is never opened and an empty array is returned.
        if (ayat.size == 0)
            return col
        var safe = ayat[0]

        val arSuraNames = context.resources.getStringArray(R.array.sura_names)
        open()

        var myCursor: Cursor?=null
        // With a sura, only that sura's rows are read. A page or plain text search scans the whole
        // table.
        if (sura != 0) {

            val querySura ="SELECT * FROM "+getTable()+" WHERE sura=$sura"

             myCursor = database!!.rawQuery(querySura, null)

        } else {
            val querySuraAll ="SELECT * FROM "+getTable()
             myCursor = database!!.rawQuery(querySuraAll, null)
        }

        myCursor!!.moveToFirst()
        var i = 0
        while (!myCursor!!.isAfterLast) {

            // Once i passes the end, safe keeps the last ayah, so later rows only match a repeat
            // of it.
            if (i < ayat.size) {
                safe = ayat[i]
            }

            if (myCursor!!.getInt(1) == safe.suraNum && myCursor!!.getInt(2) == safe.ayahNum) {

                    val j = JSONObject()
                    j.put("id", myCursor!!.getInt(0))
                    j.put("suraNumber", myCursor!!.getInt(1))
                    j.put("ayaNumber", myCursor!!.getInt(2))
                    j.put("result", myCursor!!.getString(3))
                    j.put("arSuraName", arSuraNames[myCursor!!.getInt(1) - 1])
                    j.put("originalText", ayat[i].text)
                    j.put("arTextTashkel", ayat[i].text)

                    col.put(j)

                // Without a sura, i stops at the last index. With a sura and text, i moves on
                // every match. For example, sura 2 with ayat (2,5),(2,9) matches rows (2,5) and
                // (2,9) and leaves i at 2.
                if(suraNumberIsZeroAndNotLast(sura, i, ayat.size) || sura != 0 && (!TextUtils.isEmpty(text) && text != "0")){
                    i++
                }
            }

            // With a sura and no text, both sides list the whole sura. The check above never fires
            // in this case, so i moves once per row and row k stays paired with ayah k.
            if (sura != 0 && (TextUtils.isEmpty(text) || text == "0")){
                i++
            }
            myCursor!!.moveToNext()
        }

        myCursor!!.close()
        close()
        return col
    }

    /**
     * True only without a sura and before the last ayah index. For 3 ayat it holds at indexes 0
     * and 1.
     */
    private fun suraNumberIsZeroAndNotLast(sura: Int, index: Int, size: Int): Boolean =
        sura == 0 && index < size - 1

    /**
     * Needs open() to have run, since it does not open the database itself. It reads column 3 of
     * the row with id 1, or returns an empty string when there is no such row.
     */
    fun getFirst():String{
        val query="SELECT * FROM "+getTable()+" WHERE id = 1"
        val rows = database!!.rawQuery(query, null)
        rows.moveToFirst()
        var text=""

        while (!rows.isAfterLast) {
            text = rows.getString(3)
            rows.moveToNext()
        }
        return text
    }


    companion object {
        private var instance: StorageDataBaseAccess? = null


        /**
         * Each call builds a new instance and replaces the stored one, so no instance is shared
         * between calls.
         */
        public fun getStorageInstance(context: Context, name: String,sourceDirectory: String?): StorageDataBaseAccess {
            instance = StorageDataBaseAccess(context, name,sourceDirectory!!)

            return instance!!
        }
    }
}
