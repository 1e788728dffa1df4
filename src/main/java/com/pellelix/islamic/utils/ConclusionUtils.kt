/*
 * Measures progress in a Conclusion reading plan against elapsed time. The days since createDate
 * times entityPages give the expected page. The is/get methods compare currentPage with that page
 * to find whether the reader is on track, ahead or behind, and by how many portions. getCon loads
 * a Conclusion through a short open-read-close database session.
 */
package com.pellelix.islamic.utils

import android.content.Context
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.models.Conclusion
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class ConclusionUtils {


    /**
     * For example, entityPages 5 and 3 elapsed days give total 15, so pages 10 through 15 count as
     * normal.
     */
    fun isUserConNormal(con : Conclusion): Boolean {
        val total = getCurTotalDays(con).toInt() * con.entityPages
        return con.currentPage <= total && con.currentPage >= total - con.entityPages
    }

    fun isUserConForward (con : Conclusion): Boolean = con.currentPage > getCurTotalDays(con).toInt() * con.entityPages

    /**
     * With the same numbers, currentPage 27 gives (27 - 15) / 5 = 2 portions ahead. Long division
     * truncates the result.
     */
    fun getUserConForward(con : Conclusion): Int{
        val total = getCurTotalDays(con)
        return ((con.currentPage - total*con.entityPages)/con.entityPages).toInt()
    }

    /**
     * With total 15, currentPage 3 gives (15 - 3) / 5 = 2 portions behind.
     */
    fun getUserConLate (con : Conclusion):Int{
        val total = getCurTotalDays(con)
        return ((total*con.entityPages - con.currentPage)/con.entityPages).toInt()
    }

    fun  isUserConLate (con :Conclusion):Boolean = con.currentPage < (getCurTotalDays(con).toInt() * con.entityPages)-con.entityPages


    /**
     * Uses integer division: totalDays 30, currentPage 27 and entityPages 5 give 30 - 5 = 25. An
     * entityPages of zero throws ArithmeticException.
     */
    fun getNextWerd (con : Conclusion):Int = con.totalDays - (con.currentPage /con.entityPages)

    fun getPrevWerd(con : Conclusion):Int = (con.currentPage /con.entityPages)

    // createDate is stored as day-month-year
    private fun getCurTotalDays(con : Conclusion): Long {
        // Only the date fields are set, so calPast keeps the current time of day and the
        // difference is whole days. Because of abs, a createDate in the future counts the same as
        // one in the past. A null createDate throws at str!!.
        val calPast = Calendar.getInstance()
        val str = con.createDate?.split("-".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
        calPast.set(Calendar.DAY_OF_MONTH, str!![0].toInt())
        calPast.set(Calendar.MONTH, str[1].toInt()-1)
        calPast.set(Calendar.YEAR, str[2].toInt())
        val calNow = Calendar.getInstance()
        return TimeUnit.MILLISECONDS.toDays(abs(calNow.timeInMillis - calPast.timeInMillis))

    }

    companion object {
        fun getCon(id :Int ,context :Context):Conclusion{
            val db = DatabaseAccess.getInstance(context, null)
            db.open()
            val getCon = db.getConclusion(id)
            db.close()
            return getCon
        }

    }
}
