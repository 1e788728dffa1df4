package com.pellelix.islamic.events

/**
 * Text size in sp for the pages of the texts screens.
 */
class TextSizeEvents {
    var size = 0
}
