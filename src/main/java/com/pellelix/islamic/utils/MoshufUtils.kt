/*
 * Builds download URLs and local storage paths for the page images of several mushaf editions.
 * Three parallel arrays hold the folder name, image extension and server folder for each 0-based
 * edition position. The integer constants are a separate 1-based set of edition codes.
 * getMoshufPagePath converts between the two numberings and gets the page name from getFileName.
 */
package com.pellelix.islamic.utils

object MoshufUtils {
    const val MOSHUF_TYPE = "moshuf_type"
    /*First getStoragePath(position) path based on data in the arrays below
    call the other methods to get the exact file name/extension + index*/
    val moshuf_storage_names = arrayOf("tajuid", "warsh1260", "qaloon1260", "naskh", "shamraly", "douri", "shuba", "madani1200", "urdu", "turki", "indonesian")
    /**
     * Same order and length as moshuf_storage_names and moshuf_paths; all three are read with the
     * same index.
     */
    val moshuf_extensions = arrayOf("jpg", "png", "png", "png", "png", "jpg", "jpg", "png", "jpg", "jpg", "jpg")
    val moshuf_paths = arrayOf(/*1*/"images/mushaf/images_1053/",
            /*2*/"images/mushaf/Warsh1260/",
            /*3*/"images/mushaf/Qaloon1260/",
            /*4*/"images/mushaf/mfaizanshaikh/",
            /*5*/"images/mushaf/shamraly-images/",
            /*6*/"images/mushaf/DouriFinal/",
            /*7*/"images/mushaf/ShubFinal/",
            /*8*/"images/mushaf/1200/",
            /*9*/"images/mushaf/Urdu/",
            /*10*/"images/mushaf/Turki/",
            /*11*/"images/mushaf/Indonesian/")

    /**
     * These edition codes are not array indices: HAFS is 5 while SHAMRALY is 6.
     */
    const val TAJUID = 1
    const val WARSH = 2
    const val QALOON = 3
    const val NASKH = 4
    const val SHAMRALY = 6
    const val DAURI = 7
    const val SHUBA = 8
    const val HAFS_IMG = 9
    const val HAFS = 5
    const val URDU = 10
    const val TURKI = 11
    const val INDONESIAN = 12

    fun getStoragePath(position: Int) = DownloadUtils.MOSHUF_STORAGE_PATH + moshuf_storage_names[position]

    fun getFileName(type: Int, index: Int): String {
        var filename = ""
        var number = index
        when (type) {
            NASKH -> {
                //begin of Naskh is page2
                filename = "page"; number += 2
            }
            SHAMRALY -> number++ //begin of SHAMRALY is page2
            SHUBA, DAURI, URDU, TURKI, INDONESIAN -> {
                //begin of shopa is page 4
                when (type) {
                    URDU -> number += 6
                    TURKI -> number += 7
                    INDONESIAN -> number += 147
                    else -> number += 3
                }
                // Adds a fourth leading digit below 1000: SHUBA index 0 becomes 3, giving 0003,
                // and INDONESIAN index 0 becomes 147, giving 0147.
                if (number < 1000) filename = "0";
            }
            else -> filename = "page"
        }

        // if < 10
        if (number < 10)
            filename += "00" + number
        // else, if < 100
        else if (number < 100)
            filename += "0" + number
        //else ( >= 100)
        else
            filename += number

        //extras
        if (type == NASKH)
            filename = "qm$number"
        else if (type == TAJUID)
            filename = number.toString()
        return filename
    }

    fun getMoshufPagePath(type: Int, index: Int, minus: Boolean): String {
        var filename: String
        // Without minus, type is a 0-based position mapped to a code that skips 4: position 3
        // becomes HAFS (5) and position 4 becomes SHAMRALY (6).
        filename = if (!minus) getFileName(if (type >= NASKH) type + 2 else type + 1, index)
        else getFileName(type, index)
        // With minus, type is a code turned back into an index, so SHAMRALY (6) gives 4, png and
        // shamraly-images; without minus, type is the index.
        val extension = moshuf_extensions[if (minus && type > HAFS) type - 2 else if (minus) type - 1 else type]
        val path = "http://api.mushaf-host.example/" + moshuf_paths[if (minus && type > HAFS) type - 2 else if (minus) type - 1 else type]
        return "$path$filename.$extension"
    }

    //Number of pages for each moshuf type
    fun getMoshufSize(type: Int): Int {
        // Codes not listed, such as WARSH, get 604.
        return when (type) {
            SHAMRALY, DAURI -> 521
            NASKH -> 610
            URDU -> 1757
            TURKI -> 606
            INDONESIAN -> 1120
            else -> 604
        }
    }
}
