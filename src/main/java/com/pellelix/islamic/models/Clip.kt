/*
 * Describes a sheikh's audio or video clip that covers an ayah range, and makes it Parcelable so
 * it can be passed between Android components in Intents or Bundles. writeToParcel and the Parcel
 * constructor must write and read the same ten fields in the same order, because a Parcel stores
 * no field names.
 */
package com.pellelix.islamic.models

import android.os.Parcel
import android.os.Parcelable

open class Clip() : Parcelable {
    var id: Int = 0
    var sheikhId: Int = 0
    var sheikhName: String? = null
    var sheikhImagePath: String? = null
    var title: String? = null
    var description: String? = null
    var audioPath: String? = null
    var fromAya: Int = 0
    var toAya: Int = 0
    var videoPath: String? = null


    /**
     * Reads fields in writeToParcel's order, so a new field has to go in at the same position in
     * both methods.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        sheikhId = parcel.readInt()
        sheikhName = parcel.readString()
        sheikhImagePath = parcel.readString()
        title = parcel.readString()
        description = parcel.readString()
        audioPath = parcel.readString()
        fromAya = parcel.readInt()
        toAya = parcel.readInt()
        videoPath = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(sheikhId)
        parcel.writeString(sheikhName)
        parcel.writeString(sheikhImagePath)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(audioPath)
        parcel.writeInt(fromAya)
        parcel.writeInt(toAya)
        parcel.writeString(videoPath)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this companion by the name CREATOR and uses it to rebuild Clip objects.
     */
    companion object CREATOR : Parcelable.Creator<Clip> {
        override fun createFromParcel(parcel: Parcel): Clip {
            return Clip(parcel)
        }

        override fun newArray(size: Int): Array<Clip?> {
            return arrayOfNulls(size)
        }
    }

}
