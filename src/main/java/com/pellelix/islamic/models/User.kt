/*
 * Gathers one user's session, settings and playback state in a single mutable holder.
 */
package com.pellelix.islamic.models

class User {
    var loggedUser: LoggedUser? = null
    var openedClipsIdList: ArrayList<Int>? = null
    var appLanguage: Language? = null
    var userLanguage: String? = null
    var theme: Theme? = null
    var repeat: Repeat? = null
    var tahajud: Tahajud? = null
    var ayah: Ayah? = null
    /**
     * With JvmField no accessors are generated, so setMediaRun supplies the setter method.
     */
    @JvmField
    var mediaRun: String? = null
    var newClips: Int? = 0
    var newStories: Int? = 0
    var screenOn: Boolean? = true

    fun setMediaRun(mediaRun: String?) {
        this.mediaRun = mediaRun
    }
}
