package com.pellelix.islamic.database

import com.pellelix.islamic.Host
import com.pellelix.islamic.models.AyahHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** pellelix.db as the app ships and opens it: copied from assets on first open, read by DatabaseAccess. */
@RunWith(RobolectricTestRunner::class)
class DatabaseAccessTest {
    @Test
    fun readsAyatPagesAndSearchResults() {
        val db = DatabaseAccess.getInstance(Host.app, null)
        db.open()
        val helper = AyahHelper()
        val ikhlas = db.getAyah(helper, 1, 112)
        assertEquals(604, ikhlas.pageNum)
        assertEquals(30, ikhlas.juza)
        assertTrue(ikhlas.text!!.isNotBlank())
        val third = db.getFirstAyahPage(helper, 3)
        assertEquals(2 to 6, third.suraNum to third.ayahNum)
        assertEquals(arrayListOf(112, 113, 114), db.getPageSuras(604))
        assertEquals(286, db.getSuraLength(2))
        // the search matches the plain text, and a plain alef also matches the hamza-free text
        val found = db.getAyah(helper, 0, 0, 0, 0, "الرحمن")
        assertTrue(found.isNotEmpty() && found.all { it.textSafy!!.contains("الرحمن") || it.text!!.contains("الرحمن") })
        assertTrue(db.getAyah(helper, 1, 0, 1, 0, "").all { it.suraNum == 1 && it.pageNum == 1 })
        db.close()
    }
}
