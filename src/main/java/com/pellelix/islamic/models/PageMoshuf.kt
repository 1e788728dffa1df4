/*
 * Page data like PageModel, but non-null and with hizb held as a string.
 */
package com.pellelix.islamic.models

class PageMoshuf(var sura: Array<String>, var hizb: String, var juza: Int)
