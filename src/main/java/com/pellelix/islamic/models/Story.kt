/*
 * A story's id, title and image path, cached in SettingActivity.stories and passed between
 * components as a Parcelable through CREATOR.
 */
package com.pellelix.islamic.models

import android.os.Parcel
import android.os.Parcelable

class Story() : Parcelable {
    var id: Int = 0
    var title: String? = null
    var imagePath: String? = null

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        title = parcel.readString()
        imagePath = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The order int, string, string must match the Parcel constructor, which reads the values
        // back by position.
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(imagePath)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Story> {
        override fun createFromParcel(parcel: Parcel): Story {
            return Story(parcel)
        }

        override fun newArray(size: Int): Array<Story?> {
            return arrayOfNulls(size)
        }
    }
}
