/*
 * Holds one ayah's translation, and only isSelected can be changed from outside the class.
 */
package com.pellelix.islamic.models

class Translation {
    var suraNumber: Int = 0
        private set
    var ayaNumber: Int = 0
        private set
    var isSelected: Boolean = false
    var result: String? = null
        private set
    var originalText: String? = null
        private set
}
