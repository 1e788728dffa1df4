package com.pellelix.islamic.models

/**
 * One line of the mushaf built from quran_words: its words' text, page, type, sura and ayah numbers.
 */
class Line {
    var uniCode: String? = null
    var page: Int = 0
    var type: String? = null
    var sura: Int = 0
    var ayahs: ArrayList<Int>? = null
}
