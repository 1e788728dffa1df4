/*
 * Holds an ayah's sura and ayah numbers, its text and its page number.
 */
package com.pellelix.islamic.models

class AyahUnicode {
    var suraNum: Int = 0
    var ayahNum: Int = 0
    var text: String? = null
    var pageNum: Int = 0
}
