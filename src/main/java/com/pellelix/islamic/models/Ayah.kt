/*
 * Holds one ayah's numbering, text, page, juza and hizb data, plus its helper settings.
 */
package com.pellelix.islamic.models

class Ayah {
    var id: Int = 0
    var suraNum: Int = 0
    var ayahNum: Int = 0
    var text: String? = null
    var juza: Int = 0
    var hizb: Int = 0
    var pageNum: Int = 0
    var textSafy: String? = null
    var recitationsUrl: String? = null
    var ayahHelper: AyahHelper? = null

    /**
     * Builds a key such as "2-255" from sura 2 and ayah 255, with no padding.
     */
    fun getCurrentHighLight() : String {
        return "$suraNum-$ayahNum"
    }
}
