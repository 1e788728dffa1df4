/*
 * Holds an azkar category's id, title and index, which can be set only inside the class.
 */
package com.pellelix.islamic.models

class AzkarCategory {
    var id: Int = 0
        private set
    var title: String? = null
        private set
    var index: Int = 0
        private set
}
