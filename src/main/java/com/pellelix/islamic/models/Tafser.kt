/*
 * Holds a commentary entry for one ayah, and every constructor parameter has a default, so it can
 * be built empty.
 */
package com.pellelix.islamic.models

class Tafser constructor(
        var id: Int? = null,
        var arSuraName: String? = null,
        var originalText: String? = null,
        var arTextTashkel: String? = null,
        var result: String? = null,
        var ayaNumber: Int = 0,
        var suraNumber: Int = 0
)
