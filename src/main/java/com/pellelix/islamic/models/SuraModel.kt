/*
 * Stores an immutable sura record whose name, ayah count, page and number are all integers.
 */
package com.pellelix.islamic.models

class SuraModel(val name: Int, val ayahNum: Int, val page: Int, val number: Int)
