package com.pellelix.islamic.models

/**
 * Colours of the reading screens as "#RRGGBB" strings.
 */
class Theme {
    var background: String? = null
    var title: String? = null
    var sign: String? = null
    var number: String? = null
}
