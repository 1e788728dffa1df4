/*
 * Carries media playback details (storage path, server, track list, position, times, action, name
 * and type) and can cross process or component boundaries as a Parcelable. The public constructor
 * fills everything except currentTime and totalTime, which stay 0 until they are assigned. The
 * parcel constructor reads the fields back in exactly the order that writeToParcel writes them.
 * CREATOR is what the Android framework uses to rebuild instances from a Parcel.
 */
package com.pellelix.islamic.events

import android.os.Parcel
import android.os.Parcelable

class MediaEvent : Parcelable {
    var server: String? = null
        private set
    var storagePath: String? = null
    var position = 0
    var currentTime: Long = 0
    var totalTime: Long = 0
    var action: String? = null
    var tracks: ArrayList<String>
        private set
    var name: String? = null
        private set
    var type: String? = null
        private set

    constructor(
        storagePath: String, type: String, name: String, server: String,
        tracks: ArrayList<String>, position: Int, action: String
    ) {
        this.storagePath = storagePath
        this.name = name
        this.server = server
        this.tracks = tracks
        this.position = position
        this.action = action
        this.type = type
    }

    /**
     * The read order must match writeToParcel field for field; reordering only one side shifts
     * every later value into the wrong field.
     */
    protected constructor(`in`: Parcel) {
        server = `in`.readString()
        storagePath = `in`.readString()
        position = `in`.readInt()
        currentTime = `in`.readLong()
        totalTime = `in`.readLong()
        action = `in`.readString()
        // The list is written with writeSerializable, so it is read back as a Serializable and
        // cast unchecked to ArrayList<String>.
        tracks = `in`.readSerializable() as ArrayList<String>
        name = `in`.readString()
        type = `in`.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(server)
        dest.writeString(storagePath)
        dest.writeInt(position)
        dest.writeLong(currentTime)
        dest.writeLong(totalTime)
        dest.writeString(action)
        dest.writeSerializable(tracks)
        dest.writeString(name)
        dest.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
     * unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<MediaEvent> {
        override fun createFromParcel(parcel: Parcel): MediaEvent {
            return MediaEvent(parcel)
        }

        override fun newArray(size: Int): Array<MediaEvent?> {
            return arrayOfNulls(size)
        }
    }
}
