package com.pellelix.islamic.models

/**
 * Immutable after construction; all three values are required.
 */
class MainItemTranslate(val isActive: Boolean, val indexNew: Int, val title: String)
