/*
 * Plain holder of the isNight flag and a size, defaulting to false and 0.
 */
package com.pellelix.islamic.models

class Tahajud {
    var isNight: Boolean = false
    var size: Int = 0
}
