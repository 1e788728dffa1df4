/*
 * Wraps one SQLite connection, reached through a single shared instance from getInstance. It reads
 * verse rows from the ayat table and word rows from quran_words, and it keeps user tables for
 * conclusions, memory marks, read marks and listened recitations. Most queries use the database
 * field, so open() must run first. The recitation methods and two getAyah overloads call open()
 * and close() themselves, so a caller must open again after them. User tables are created with
 * CREATE TABLE IF NOT EXISTS just before use. Rows become models through fixed column indexes in
 * getAyahFromCursor and getConclusion, so each table's column order is part of the contract.
 */
package com.pellelix.islamic.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.javahelps.externalsqliteimporter.ExternalSQLiteOpenHelper
import com.pellelix.islamic.models.Ayah
import com.pellelix.islamic.models.AyahHelper
import com.pellelix.islamic.models.AyahUnicode
import com.pellelix.islamic.models.Conclusion
import com.pellelix.islamic.models.Line

/**
 * Callers reach the constructor only through getInstance. Its sourceDirectory argument decides
 * whether a helper is created at all.
 */
class DatabaseAccess private constructor(context: Context, sourceDirectory: String?) {
    /**
     * Set once in init: a DatabaseOpenHelper when sourceDirectory is null, otherwise null. Every
     * use through openHelper!! or open() needs it to be non-null.
     */
    private val openHelper: ExternalSQLiteOpenHelper?
    private var database: SQLiteDatabase? = null


    /**
     * Creates the conclusion table if it is absent, so the SELECT also works on a fresh database.
     * Each row then goes through getConclusion(cursor). An empty table gives an empty list,
     * because on zero rows isAfterLast is already true.
     */
    val conclusionValues: ArrayList<Conclusion>
        get() {
            createConclusionTable()
            val allValues = ArrayList<Conclusion>()
            val cursor = database!!.rawQuery("SELECT * FROM $TABLE_CONCLUSION", null)
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val conclusion = getConclusion(cursor)
                allValues.add(conclusion)
                cursor.moveToNext()
            }
            cursor.close()
            return allValues
        }


    /**
     * Returns the full ayat rows for the ids in memories_mark. The join puts the ayat columns
     * first, so the indexes 0 to 8 in getAyahFromCursor still read ayat fields. Mark ids with no
     * matching ayat row are dropped by the inner join.
     */
    val memoriesValues: ArrayList<Ayah>
        get() {
            createMemoriesMarkTable()
            val allValues = ArrayList<Ayah>()
            val cursor = database!!.rawQuery(
                "SELECT * FROM $TABLE_AYAT JOIN" + " $TABLE_MEMORIES ON $TABLE_AYAT.$AYAH_ID = $TABLE_MEMORIES.$MEMORY_ID",
                null
            )
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val ayah = getAyahFromCursor(cursor)
                allValues.add(ayah)
                cursor.moveToNext()
            }
            cursor.close()
            return allValues
        }

    /**
     * Same join as memoriesValues, made against read_mark.
     */
    val readValues: ArrayList<Ayah>
        get() {
            createReadMarkTable()
            val allValues = ArrayList<Ayah>()
            val cursor = database!!.rawQuery(
                "SELECT * FROM $TABLE_AYAT JOIN" + " $TABLE_READ ON $TABLE_AYAT.$AYAH_ID = $TABLE_READ.$READ_ID",
                null
            )
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val ayah = getAyahFromCursor(cursor)
                allValues.add(ayah)
                cursor.moveToNext()
            }
            cursor.close()
            return allValues
        }

    /**
     * Runs the readValues join but keeps only pageNum. A page appears once for each read verse on
     * it, so three read verses on page 5 give 5, 5, 5.
     */
    val readPages: ArrayList<Int>
        get() {
            createReadMarkTable()
            val allValues = ArrayList<Int>()
            val cursor = database!!.rawQuery(
                "SELECT * FROM $TABLE_AYAT JOIN" + " $TABLE_READ ON $TABLE_AYAT.$AYAH_ID = $TABLE_READ.$READ_ID",
                null
            )
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val ayah = getAyahFromCursor(cursor)
                allValues.add(ayah.pageNum)
                cursor.moveToNext()
            }
            cursor.close()
            return allValues
        }


    /**
     * Groups quran_words rows, in the order the query returns them, into one Line per run of equal
     * column 3 values. Column 6 text is joined, and column 1 values are collected into ayahs. Page
     * and type come from the run's last row. Sura keeps the last non-zero column 0 value, so a
     * zero carries the previous sura forward.
     */
    val pageLines: ArrayList<Line>
        get() {
            val allValues = ArrayList<Line>()
            val cursor = database!!.rawQuery("SELECT * FROM quran_words", null)
            cursor.moveToFirst()
            var uniCode = StringBuilder()
            var ayahs = ArrayList<Int>()
            var page = 1
            var type = ""
            var sura = 1
            var line = 1

            // Words are grouped into one Line until the line number (column 3) changes
            while (!cursor.isAfterLast) {
                // The flush happens before the current row's page, type and sura are read, so the
                // emitted Line carries the previous row's values. line starts at 1, so if the
                // first row has another line number, an empty Line with page 1 and sura 1 is
                // emitted first.
                if (line != cursor.getInt(3)) {
                    val temp = Line()
                    temp.uniCode = uniCode.toString()
                    temp.page = page
                    temp.type = type
                    temp.sura = sura
                    temp.ayahs = ayahs
                    allValues.add(temp)
                    uniCode = StringBuilder()
                    ayahs = ArrayList()
                }
                line = cursor.getInt(3)
                uniCode.append(cursor.getString(6))
                if (cursor.getInt(0) != 0)
                    sura = cursor.getInt(0)

                page = cursor.getInt(7)
                type = cursor.getString(5)
                ayahs.add(cursor.getInt(1)) //ayas
                cursor.moveToNext()
            }
            // Emits the final group, which the loop never flushes because no later row changes the
            // line number. On an empty result this still adds one Line with empty text and empty
            // type, page 1 and sura 1.
            val temp = Line()
            temp.uniCode = uniCode.toString()
            temp.page = page
            temp.type = type
            temp.sura = sura
            temp.ayahs = ayahs
            allValues.add(temp)
            cursor.close()
            return allValues
        }

    val allAyat: ArrayList<AyahUnicode>

        get() {
            // Takes text from column 9, not the column 4 that getAyahFromCursor uses. Column 6
            // goes through toInt, so a non-numeric value throws NumberFormatException.
            val allAyat = ArrayList<AyahUnicode>()
            val cursor = database!!.rawQuery("SELECT * FROM $TABLE_AYAT ", null)
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val ayahUnicode = AyahUnicode()
                ayahUnicode.suraNum = cursor.getInt(2)
                ayahUnicode.pageNum = cursor.getString(6).toInt()
                ayahUnicode.text = cursor.getString(9)
                ayahUnicode.ayahNum = cursor.getInt(3)
                allAyat.add(ayahUnicode)
                cursor.moveToNext()
            }
            cursor.close()
            return allAyat
        }


    init {
        if (sourceDirectory == null)
            openHelper = DatabaseOpenHelper(context)
        else
            openHelper = null
    }

    /**
     * Open the database connection.
     */
    fun open() {
        // Reassigns database on every call, taking it from the helper.
        this.database = openHelper!!.writableDatabase
    }

    /**
     * Close the database connection.
     */
    fun close() {
        // Does nothing before the first open(). The field keeps its value after closing, so later
        // null checks still pass.
        if (database != null) {
            this.database!!.close()
        }
    }

    fun createConclusionTable() {
        // This column order fixes the indexes that getConclusion reads: 0 id, 1 name, 2 start
        // date, 3 alarm, 4 total days, 5 alarm repeat, 6 current page, 7 end page.
        database!!.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_CONCLUSION($CONCLUSION_ID INTEGER PRIMARY KEY,$NAME TEXT NOT NULL,$START_DATE TEXT NOT NULL,$ALARM INTEGER NOT NULL,$TORAL_DAYES INTEGER NOT NULL,$ALARM_REPEAT TEXT NOT NULL,$CURRENT_PAGE INTEGER NOT NULL,$ENTITY_PAGE INTEGER NOT NULL);")
    }


    /**
     * Inserts a plan that starts at current page 1. conclusion_id is left out, so SQLite assigns
     * it as the INTEGER PRIMARY KEY rowid. Returns the result of insert: the new row id, or -1 on
     * failure.
     */
    fun addConclusionValue(
        startDate: String, totalDays: Int, name: String, alarm: Boolean,
        alarmTime: String, entityPages: Int
    ): Long {
        createConclusionTable()

        val values = ContentValues()
        values.put(NAME, name)
        values.put(START_DATE, startDate)

        // The flag is stored as 1 or 0 to fit the INTEGER NOT NULL column.
        if (alarm)
            values.put(ALARM, 1)
        else
            values.put(ALARM, 0)
        values.put(ALARM_REPEAT, alarmTime)
        values.put(TORAL_DAYES, totalDays)
        values.put(CURRENT_PAGE, 1)
        values.put(ENTITY_PAGE, entityPages)
        return openHelper!!.writableDatabase.insert(TABLE_CONCLUSION, null, values)
    }

    /**
     * Delete conclusion by id from the database.
     */

    fun deleteConclusionItem(id: Int) {
        // Does nothing at all when open() has never run.
        if (database != null)
            database!!.delete(TABLE_CONCLUSION, "$CONCLUSION_ID = $id", null)
    }

    /**
     * When no row matches, returns a blank Conclusion() instead of null.
     */
    fun getConclusion(id: Int): Conclusion {
        var conclusion = Conclusion()
        val cursor = database!!.rawQuery("SELECT * FROM $TABLE_CONCLUSION WHERE $CONCLUSION_ID = $id", null)
        cursor.moveToFirst()
        if(!cursor.isAfterLast)
            conclusion = getConclusion(cursor)
        return conclusion
    }

    /**
     * Reads by position, using the layout from createConclusionTable. createDate comes from
     * start_date at index 2.
     */
    private fun getConclusion(cursor: Cursor): Conclusion {
        val conclusion = Conclusion()
        conclusion.id = cursor.getInt(0)
        conclusion.name = cursor.getString(1)
        conclusion.alarm = cursor.getInt(3)
        conclusion.totalDays = cursor.getInt(4)
        conclusion.currentPage = cursor.getInt(6)
        conclusion.entityPages = cursor.getInt(7)
        conclusion.alarmTime = cursor.getString(5)
        conclusion.createDate = cursor.getString(2)
        return conclusion
    }

    fun updateCurrentPage(id: Int, page: Int) {
        val values = ContentValues()
        values.put(CURRENT_PAGE, page)
        // Writes through the helper's writable database, not the database field. An unknown id
        // changes no row.
        openHelper!!.writableDatabase.update(TABLE_CONCLUSION, values, "$CONCLUSION_ID = $id", null)
    }

    /**
     * Each listen adds a new row with no uniqueness rule, so the same sheikh and recitation pair
     * can repeat. The counting queries use GROUP BY to fold those repeats.
     */
    private fun createListenedRecitationTable() {

        if (database != null)
            database!!
                .execSQL("CREATE TABLE IF NOT EXISTS $TABLE_LISTENED_RECITATION ($LISTENED_RECITATION_ID INTEGER PRIMARY KEY AUTOINCREMENT,$SHEIKH_ID INTEGER,$RECITATION_ID INTEGER);")
    }


    /**
     * Opens, writes one row and closes again. It needs no earlier open(), but it leaves the
     * connection closed.
     */
    fun insertListenedRecitationValue(sheikhId: Int, recitationId: Int) {
        open()
        createListenedRecitationTable()

        val values = ContentValues()
        values.put(SHEIKH_ID, sheikhId)
        values.put(RECITATION_ID, recitationId)
        openHelper?.writableDatabase?.insert(TABLE_LISTENED_RECITATION, null, values)
        close()
    }

    /**
     * GROUP BY gives one row per sheikh, so cursor.count is the number of distinct sheikhs, not
     * the number of listens. Rows (1,7), (1,7), (2,3) give 2.
     */
    fun getSheikhCount(): Int {
        open()
        createListenedRecitationTable()
        val cursor = if (database != null)
            database!!.rawQuery(
                "SELECT $SHEIKH_ID, COUNT($SHEIKH_ID) FROM $TABLE_LISTENED_RECITATION GROUP BY $SHEIKH_ID", null
            )
        else
            null
        cursor?.moveToFirst()
        val count = cursor?.count
        cursor!!.close()
        close()
        return count!!
    }




    /**
     * For each sheikh id, in input order, adds the number of distinct recitation ids listened to.
     * An id with no rows adds 0. Input [1, 2] with rows (1,7), (1,8), (1,7) gives [2, 0].
     */
    fun getRecitation(sheikhIds: ArrayList<Int>): ArrayList<Int> {
        open()
        createListenedRecitationTable()
        val listenedRecitationCount = ArrayList<Int>()
        for (i in sheikhIds){
            val cursor = if(database != null)
                database!!.rawQuery("SELECT $RECITATION_ID, COUNT($RECITATION_ID) FROM " +
                        "$TABLE_LISTENED_RECITATION WHERE $SHEIKH_ID=$i GROUP BY $RECITATION_ID", null)
            else
                null
            cursor!!.moveToFirst()
            listenedRecitationCount.add(cursor.count)
            cursor.close()
        }
        close()
        return listenedRecitationCount
    }


    /**
     * Returns column 2, the recitation id, for every row of the sheikh. Duplicates and table order
     * are kept.
     */
    fun getListenedRecitation(sheikhId: Int): ArrayList<Int> {
        open()
        createListenedRecitationTable()
        val listenedRecitation = ArrayList<Int>()
        val cursor = if(database != null)
            database!!.rawQuery("SELECT * FROM $TABLE_LISTENED_RECITATION WHERE $SHEIKH_ID= $sheikhId", null)
        else
            null
        cursor?.moveToFirst()
        while (!cursor!!.isAfterLast){
            listenedRecitation.add(cursor.getInt(2))
            cursor.moveToNext()
        }
        cursor.close()
        close()
        return listenedRecitation
    }


    fun createMemoriesMarkTable() {
        // memory_id is the primary key, so a second mark for the same verse fails the insert.
        // insert reports this as -1 and does not throw.
        database!!.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_MEMORIES($MEMORY_ID INTEGER PRIMARY KEY, FOREIGN KEY($MEMORY_ID) REFERENCES $TABLE_AYAT($AYAH_ID) );")
    }


    /**
     * id is an ayat ogc_fid value, which the join in memoriesValues matches against.
     */
    fun addMemoriesValue(id: Int) {
        createMemoriesMarkTable()
        val values = ContentValues()
        values.put(MEMORY_ID, id)
        openHelper!!.writableDatabase.insert(TABLE_MEMORIES, null, values)
    }



    fun deleteMemoryItem(id: Int) {
        database!!.delete(TABLE_MEMORIES, MEMORY_ID + " = " + id, null)
    }

    fun createReadMarkTable() {
        // Same layout as memories_mark: one row per read verse, keyed by its ogc_fid.
        database!!.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_READ($READ_ID INTEGER PRIMARY KEY, FOREIGN KEY($READ_ID) REFERENCES $TABLE_AYAT($AYAH_ID) );")
    }


    fun addReadValue(id: Int) {
        createReadMarkTable()
        val values = ContentValues()
        values.put(READ_ID, id)
        openHelper!!.writableDatabase.insert(TABLE_READ, null, values)
    }

    fun deleteReadItem(id: Int) {
        database!!.delete(TABLE_READ, "$READ_ID = $id", null)
    }

    /**
     * Searches nass_safy and text, and adds without_hamzat when the condition below holds. Each
     * non-zero filter then narrows the result; zero means no filter. Text x with sura 2 and page 0
     * gives WHERE ( nass_safy LIKE '%x%' OR text LIKE '%x%' ) AND sura= 2.
     */
    fun getAyah(
        ayahHelper: AyahHelper, sura: Int, juza: Int, page: Int, hizb: Int,
        text: String
    ): ArrayList<Ayah> {

        val ayahs = ArrayList<Ayah>()
        var select = ""
        var alef = ""
        if (sura != 0)
            select += " AND sura= $sura"
        if (juza != 0)
            select += " AND juza='" + juza + "'"
        if (page != 0)
            select += " AND safha='" + page + "'"
        if (hizb != 0)
            select += " AND hizb='" + hizb + "'"
        // Two arguments match the two fixed placeholders. A third is added only with the extra OR
        // clause, so placeholders and arguments stay equal in number.
        val args = ArrayList<String>()
        args.add("%$text%")
        args.add("%$text%")
        // A plain alef without any hamza form also searches the hamza-free text column
        if (!text.contains("\u0623") && !text.contains("\u0625") && !text.contains("\u0622") && text.contains("\u0627")) {
            alef = "OR without_hamzat LIKE ?"
            args.add("%$text%")
        }
        // Empty text becomes %%, which matches every non-null value, so only the filters limit the
        // rows.
        val cursor = database!!
            .rawQuery("SELECT * FROM $TABLE_AYAT WHERE ( nass_safy LIKE ?" +
                    " OR text LIKE ?" +
                    " " + alef + " )" + select, args.toTypedArray())
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            ayahs.add(getAyahFromCursor(ayahHelper, cursor))
            cursor.moveToNext()
        }
        cursor.close()
        return ayahs
    }

    /**
     * Opens and closes the connection itself. The pair must exist: with no row, reading the cursor
     * throws CursorIndexOutOfBoundsException.
     */
    fun getAyah(sura: Int, aya: Int): Ayah {
        var ayah: Ayah
        open()
        val cursor = database!!.rawQuery(
            "SELECT * FROM $TABLE_AYAT WHERE sura= $sura AND aya= $aya",
            null
        )
        cursor.moveToFirst()
        ayah = getAyahFromCursor(cursor)
        cursor.close()
        close()
        return ayah
    }


    /**
     * Runs the given SQL unchanged. It must return ayat columns in table order, because
     * getAyahFromCursor reads indexes 0 to 8.
     */
    fun getAyah(quary: String): ArrayList<Ayah> {
        open()
        val allAyah = ArrayList<Ayah>()
        val cursor = database!!
            .rawQuery(quary, null)

        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            allAyah.add(getAyahFromCursor(cursor))
            cursor.moveToNext()
        }
        cursor.close()
        close()
        return allAyah

    }


    /**
     * Counts the matching rows by stepping through the cursor. An unknown sura gives 0.
     */
    fun getSuraAyahNum(sura: Int): Int {
        val cursor = database!!.rawQuery(
            "SELECT * FROM $TABLE_AYAT WHERE sura = $sura", null
        )
        cursor.moveToFirst()
        var i = 0
        while (!cursor.isAfterLast) {
            i++
            cursor.moveToNext()
        }
        cursor.close()
        return i
    }

    /**
     * Returns a blank Ayah() when no row matches.
     */
    fun getAyah(ayahHelper: AyahHelper, aya: Int, sura: Int): Ayah {
        var ayah = Ayah()

        val cursor = database!!.rawQuery(
            "SELECT * FROM $TABLE_AYAT WHERE aya = $aya AND sura = $sura",
            null
        )
        cursor.moveToFirst()
        if (!cursor.isAfterLast) {
            ayah = getAyahFromCursor(ayahHelper, cursor)
            Log.d("doneeee", "done" + 1)
        }
        return ayah
    }


    fun getAyahPosition(aya: Int, sura: Int): Long {

        val query = "SELECT * FROM $TABLE_AYAT WHERE aya = $aya AND sura = $sura"

        // simpleQueryForLong returns the first column of the first row, which is ogc_fid at index
        // 0. With no row it throws SQLiteDoneException.
        val statement = database!!.compileStatement(query)
        return statement.simpleQueryForLong()
    }

    /**
     * Returns the first row with that safha in the order SQLite yields it, or a blank Ayah.
     */
    fun getFirstAyahPage(ayahHelper: AyahHelper?, page: Int): Ayah {
        var ayah = Ayah()

        val cursor = database!!.rawQuery(
            "SELECT * FROM $TABLE_AYAT WHERE safha='$page'",
            null
        )
        cursor.moveToFirst()
        if (!cursor.isAfterLast)
            ayah = getAyahFromCursor(ayahHelper, cursor)
        return ayah
    }


    /**
     * With next true, returns the row with the smallest ogc_fid above id, so gaps in ids are
     * skipped. With next false, returns the exact id. Returns null when nothing matches, for
     * example when asking for next after the last verse.
     */
    fun getAyahById(ayahHelper: AyahHelper, id: Int, next: Boolean): Ayah? {
        var ayah: Ayah? = null
        val cursor: Cursor = if (next) database!!.rawQuery(
            "SELECT * FROM $TABLE_AYAT WHERE $AYAH_ID > $id ORDER BY $AYAH_ID LIMIT 1", null
        ) else database!!.rawQuery(
            "SELECT * FROM $TABLE_AYAT WHERE $AYAH_ID = $id",
            null
        )
        cursor.moveToFirst()
        if (!cursor.isAfterLast)
            ayah = getAyahFromCursor(ayahHelper, cursor)
        return ayah

    }

    /**
     * Reads column 3, the aya number, from the last row returned, so the result is the final verse
     * number if rows come in verse order. An unknown sura gives an empty cursor, whose isAfterLast
     * is true, so the result stays 0.
     */
    fun getSuraLength(currentSura: Int): Int {
        var length = 0
        val cursor = database!!.rawQuery("SELECT * FROM $TABLE_AYAT WHERE sura= $currentSura", null)
        cursor.moveToLast()
        if (!cursor.isAfterLast)
            length = cursor.getInt(3)
        return length
    }


    /**
     * Attaches the given helper, which may be null, to the mapped Ayah.
     */
    private fun getAyahFromCursor(ayahHelper: AyahHelper?, cursor: Cursor): Ayah {
        val ayah = getAyahFromCursor(cursor)
        ayah.ayahHelper = ayahHelper
        return ayah
    }

    /**
     * Column map for ayat: 0 id, 2 sura, 3 aya, 4 text, 5 textSafy, 6 page, 7 hizb, 8 juza.
     * Columns 6 to 8 are read as strings and parsed, so a blank value throws
     * NumberFormatException.
     */
    private fun getAyahFromCursor(cursor: Cursor): Ayah {
        val ayah = Ayah()
        ayah.suraNum = cursor.getInt(2)
        ayah.juza = Integer.parseInt(cursor.getString(8))
        ayah.pageNum = Integer.parseInt(cursor.getString(6))
        ayah.hizb = Integer.parseInt(cursor.getString(7))
        ayah.text = cursor.getString(4)
        ayah.textSafy = cursor.getString(5)
        ayah.ayahNum = cursor.getInt(3)
        ayah.id = cursor.getInt(0)
        return ayah
    }


    /**
     * Collects the distinct sura numbers on a page in first-seen order. A page holding the end of
     * sura 2 and the start of sura 3 gives [2, 3].
     */
    fun getPageSuras(page: Int): java.util.ArrayList<Int> {
        val suras = java.util.ArrayList<Int>()
        val cursor = database!!.rawQuery("SELECT * FROM $TABLE_AYAT WHERE safha='$page'", null)
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            if (suras.size == 0 || !suras.contains(Integer.parseInt(cursor.getString(2))))
                suras.add(Integer.parseInt(cursor.getString(2)))
            cursor.moveToNext()
        }
        return suras
    }

    companion object {
        /**
         * Created by the first getInstance call. Later calls ignore their context and
         * sourceDirectory arguments.
         */
        private var instance: DatabaseAccess? = null
        private val TABLE_AYAT = "ayat"
        private val TABLE_CONCLUSION = "conclusion"
        private val CONCLUSION_ID = "conclusion_id"
        private val NAME = "name"
        private val START_DATE = "start_date"
        private val TORAL_DAYES = "total_dayes"
        private val ALARM = "alarm"
        private val ALARM_REPEAT = "alarm_repeat"
        private val CURRENT_PAGE = "current_page"
        private val ENTITY_PAGE = "end_page"


        private val TABLE_LISTENED_RECITATION = "listened_recitation"
        private val LISTENED_RECITATION_ID = "listened_recitation_id"
        private val SHEIKH_ID = "sheikh_id"
        private val RECITATION_ID = "recitation_id"

        private val TABLE_MEMORIES = "memories_mark"
        private val MEMORY_ID = "memory_id"

        private val TABLE_READ = "read_mark"
        private val READ_ID = "read_id"

        /**
         * Key column of ayat. The mark tables store these values, and their joins match on them.
         */
        private val AYAH_ID = "ogc_fid"

        fun getInstance(context: Context, sourceDirectory: String?): DatabaseAccess {
            if (instance == null) {
                instance = DatabaseAccess(context, sourceDirectory)
            }
            return instance!!
        }
    }


}
