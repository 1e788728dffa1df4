/*
 * Holds a reciter's recitation entry and derives its remote audio address and local download
 * folder.
 */
package com.pellelix.islamic.models

import com.pellelix.islamic.utils.DownloadUtils

class Recitation {
    var sheikhName: String? = null
    var category: String? = null
    var rewaia: String? = null
    var quranRecitationPath: String? = null
    var sheikhId: Int? = 0
    var categoryId: Int? = 0
    var rewaiaId: Int? = 0
    var sheikhImagePath: String? = null

    var sheikhNameTranslate: String? = sheikhName
    var categoryTranslate: String? = category
    var rewaiaTranslate: String? = rewaia

    /**
     * Joins a fixed base address with the relative path, and a null path becomes the text null.
     */
    val recPath: String get() = "http://api.recitations.example/" + quranRecitationPath
    /**
     * Appends the sheikh id to the ayah storage root, so id 7 gives root plus 7.
     */
    val storagePath: String get() = DownloadUtils.AYAH_STORAGE_PATH + sheikhId
}
