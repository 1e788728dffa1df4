/*
 * Holds a mofser title and id; tafserTextId is nullable but starts at 0.
 */
package com.pellelix.islamic.models

class Mofser(var title: String?, var id: Int) {
    var tafserTextId: Int? = 0
}
