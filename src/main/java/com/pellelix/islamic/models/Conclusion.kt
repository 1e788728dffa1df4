package com.pellelix.islamic.models

/**
 * A reading plan (khatma) as stored in the conclusion table; ayah is the text of its current
 * page's first ayah.
 */
class Conclusion {
    var id: Int = 0
    var name: String? = null
    var alarm: Int = 0
    var totalDays: Int = 0
    var currentPage: Int = 0
    var entityPages: Int = 0
    var alarmTime: String? = null
    var createDate: String? = null
    var ayah: String? = null
}
