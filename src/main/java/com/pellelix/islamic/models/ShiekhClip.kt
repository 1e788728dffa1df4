/*
 * Holds a ShiekhClip's id, names, image path and audio and video counts, and lets it travel in
 * Intents and Bundles as a Parcelable through CREATOR and writeToParcel.
 */
package com.pellelix.islamic.models

import android.os.Parcel
import android.os.Parcelable

class ShiekhClip() : Parcelable {
    var id: Int = 0
    var name: String? = null
    var nameTranslate: String? = null
    var imagePath: String? = null
    var audioCount: Int = 0
    var videoCount: Int = 0

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        name = parcel.readString()
        nameTranslate = parcel.readString()
        imagePath = parcel.readString()
        audioCount = parcel.readInt()
        videoCount = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // This write order is the Parcel constructor's read order; a new field goes at the same
        // place in both, or later fields read the wrong values.
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(nameTranslate)
        parcel.writeString(imagePath)
        parcel.writeInt(audioCount)
        parcel.writeInt(videoCount)
    }

    override fun describeContents(): Int {
        // 0: the contents carry no file descriptors.
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShiekhClip> {
        override fun createFromParcel(parcel: Parcel): ShiekhClip {
            return ShiekhClip(parcel)
        }

        override fun newArray(size: Int): Array<ShiekhClip?> {
            return arrayOfNulls(size)
        }
    }
}
