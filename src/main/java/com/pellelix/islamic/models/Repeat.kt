/*
 * Describes a repeat-playback range from a start sura and ayah to an end sura and ayah, with its
 * recitation and playback counters.
 */
package com.pellelix.islamic.models

class Repeat {
    var startSura: SuraModel? = null
    var endSura: SuraModel? = null
    var startAyah: Int = 0
    var endAyah: Int = 0

    var recitation: Recitation? = null
    var number: Int = 0
    var playListNumber: Int = 0
    var waiting: Int = 0
    var position: Int = 0

    /**
     * The empty constructor leaves both suras and the recitation null, so readers must handle
     * null.
     */
    constructor()
    constructor(startSura: SuraModel, endSura: SuraModel, startAyah: Int, endAyah: Int, recitation: Recitation, number: Int, playListNumber: Int, waiting: Int) {
        this.startSura = startSura
        this.endSura = endSura
        this.startAyah = startAyah
        this.endAyah = endAyah
        this.recitation = recitation
        this.number = number
        this.playListNumber = playListNumber
        this.waiting = waiting
    }

}
