/*
 * Describes a page's sura names together with its hizb and juza, and is Parcelable. The sura array
 * is written with writeStringArray and read back with createStringArray, which also round-trips a
 * null array. The two ints follow in the same order in both directions.
 */
package com.pellelix.islamic.models

import android.os.Parcel
import android.os.Parcelable

class PageModel() : Parcelable {
    var sura: Array<String>? = null
    var hizb: Int = 0
    var juza: Int = 0

    constructor(parcel: Parcel) : this() {
        sura = parcel.createStringArray()
        hizb = parcel.readInt()
        juza = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringArray(sura)
        parcel.writeInt(hizb)
        parcel.writeInt(juza)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PageModel> {
        override fun createFromParcel(parcel: Parcel): PageModel {
            return PageModel(parcel)
        }

        override fun newArray(size: Int): Array<PageModel?> {
            return arrayOfNulls(size)
        }
    }
}
