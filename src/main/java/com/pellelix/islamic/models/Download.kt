/*
 * Carries download progress counters as a Parcelable so they can be passed between Android
 * components. The five ints are written and read in one fixed order, so the constructor and
 * writeToParcel must change together.
 */
package com.pellelix.islamic.models

import android.os.Parcel
import android.os.Parcelable

class Download() : Parcelable {
    var progress: Int = 0
    var currentFileSize: Int = 0
    var currentFileIndex: Int = 0
    var totalFileSize: Int = 0
    var totalFiles: Int = 0

    /**
     * The order here must match writeToParcel exactly, or values end up in the wrong fields.
     */
    constructor(parcel: Parcel) : this() {
        progress = parcel.readInt()
        currentFileSize = parcel.readInt()
        currentFileIndex = parcel.readInt()
        totalFileSize = parcel.readInt()
        totalFiles = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(progress)
        parcel.writeInt(currentFileSize)
        parcel.writeInt(currentFileIndex)
        parcel.writeInt(totalFileSize)
        parcel.writeInt(totalFiles)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Download> {
        override fun createFromParcel(parcel: Parcel): Download {
            return Download(parcel)
        }

        /**
         * Creates the empty array Android needs when it unparcels arrays of Download.
         */
        override fun newArray(size: Int): Array<Download?> {
            return arrayOfNulls(size)
        }
    }


}
