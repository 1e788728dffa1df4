/*
 * Bundles optional title maps and main item translations, each defaulting to null.
 */
package com.pellelix.islamic.models

import java.util.HashMap

class OfflineLists(
    val title: HashMap<String, String>? = null,
    val titles: HashMap<String, Array<String>>? = null,
    val mainItemsTranslate: Array<MainItemTranslate>? = null
)
