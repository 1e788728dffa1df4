/*
 * Holds one story page whose fields can be read from outside but only set inside this class.
 */
package com.pellelix.islamic.models

import com.pellelix.islamic.utils.DownloadUtils

class StoryPage {
    var id: Int = 0 ; private set
    var pageNumber: Int = 0 ; private set
    var text: String? = null ; private set
    var imageName: String? = null ; private set
    var audioName: String? = null ; private set
    var imagePath: String? = null ; private set
    var audioPath: String? = null ; private set
    var audioUrl: String? = null ; private set
    var quranStoryId: Int = 0 ; private set
    /**
     * Builds the local image path from the story storage root, the story id, a slash and the image
     * name, so story 3 with a.png gives root plus 3/a.png.
     */
    val imageStoragePath : String get() = DownloadUtils.STORY_STORAGE_PATH + quranStoryId + "/" + imageName
}
