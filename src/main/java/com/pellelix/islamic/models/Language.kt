/*
 * One language in the list SettingActivity caches, built empty or from id, title and flag image.
 */
package com.pellelix.islamic.models

class Language() {
    var id: Int = 0
    var title: String? = null
    var flagImage: String? = null

    constructor(id: Int, title: String?, flagImage: String?) : this() {
        this.id = id
        this.title = title
        this.flagImage = flagImage
    }
}
