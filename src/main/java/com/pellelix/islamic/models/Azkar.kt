/*
 * Holds one azkar entry with its category, repeat count, sound locations and translations in
 * several languages. Every property has a private setter, so code outside the class can only read
 * the values.
 */
package com.pellelix.islamic.models

import java.util.ArrayList

class Azkar {
    var id: Int = 0
        private set
    var title: String? = null
        private set
    var details: String? = null
        private set
    var count: Int = 0
        private set
    var azkarCategoryId: Int = 0
        private set
    var azkarCategoryName: String? = null
        private set
    var soundPath: String? = null
        private set
    var soundName: String? = null
        private set
    var soundUrl: String? = null
        private set
    var languages: ArrayList<languagesItem>? = null
        private set

    /**
     * Declared inner, so each item belongs to an enclosing Azkar instance.
     */
    inner class languagesItem {
        var languageId: Int = 0
            private set
        var languageName: String? = null
            private set
        var languageFlagPath: String? = null
            private set
        var translation: String? = null
            private set
    }
}
