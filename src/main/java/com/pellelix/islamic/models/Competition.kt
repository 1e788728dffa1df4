package com.pellelix.islamic.models

/**
 * A competition (id, title, isActive, isAnswered); the site lists come in the same shape (name,
 * nameTranslate, imagePath, typeId, url).
 */
class Competition {
    var id: Int = 0
    var title: String? = null
    var isActive: Boolean = false
    var isAnswered: Int = 0
    var name: String? = null
    var nameTranslate: String? = null
    var imagePath: String? = null
    var typeId: Int = 0
    var url: String? = null
}
