/*
 * Describes a media item whose fields are all nullable strings, with Gson mapping the server field
 * from its capitalised JSON key, and makes it Parcelable. The Parcel constructor and writeToParcel
 * keep the same eight-field order. storagePath is computed from type and id on each access instead
 * of being stored, so it is not parcelled.
 */
package com.pellelix.islamic.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

import com.pellelix.islamic.utils.DownloadUtils

class Media() : Parcelable {
    var id: String? = null
    var name: String? = null
    /**
     * The JSON key is capitalised: "Server".
     */
    @SerializedName("Server")
    var server: String? = null
    var rewaya: String? = null
    var count: String? = null
    var letter: String? = null
    var suras: String? = null
    var type: String? = null


    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        name = parcel.readString()
        server = parcel.readString()
        rewaya = parcel.readString()
        count = parcel.readString()
        letter = parcel.readString()
        suras = parcel.readString()
        type = parcel.readString()
    }

    /**
     * Only the type "sura_audio" produces a path; for example, id "5" gives SURA_STORAGE_PATH +
     * "5". Any other type, or a null type, gives an empty string.
     */
    val storagePath: String get() {

        if (type == "sura_audio") {
            return DownloadUtils.SURA_STORAGE_PATH + id
        } else return ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(server)
        parcel.writeString(rewaya)
        parcel.writeString(count)
        parcel.writeString(letter)
        parcel.writeString(suras)
        parcel.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Media> {
        override fun createFromParcel(parcel: Parcel): Media {
            return Media(parcel)
        }

        override fun newArray(size: Int): Array<Media?> {
            return arrayOfNulls(size)
        }
    }


}
