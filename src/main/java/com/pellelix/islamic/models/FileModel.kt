/*
 * Describes a file by its type, server path, local storage path, name and extension, plus an int
 * indexType, and is Parcelable so it can be passed between Android components. Neither of the two
 * convenience constructors sets indexType, so it stays 0 in both cases. The Parcel constructor
 * reads the six fields in the same order that writeToParcel writes them.
 */
package com.pellelix.islamic.models

import android.os.Parcel
import android.os.Parcelable

class FileModel() : Parcelable {
    var type: String? = null
    var serverPath: String? = null
    var storagePath: String? = null
    var name: String? = null
    var extension: String? = null
    var indexType: Int = 0

    /**
     * Stores the extensions argument in the extension property.
     */
    constructor(type: String, serverPath: String, storagePath: String, name: String, extensions: String) : this(
    ) {
        this.type = type
        this.serverPath = serverPath
        this.storagePath = storagePath
        this.name = name
        this.extension = extensions
    }


    constructor(serverPath: String, storagePath: String, name: String, fileName: String) : this() {
        this.type = type
        this.serverPath = serverPath
        this.storagePath = storagePath
        this.name = name
        this.extension = fileName
    }

    /**
     * Parcel constructor; indexType is read last as an int, matching its position in
     * writeToParcel.
     */
    constructor(parcel: Parcel) : this() {
        type = parcel.readString()
        serverPath = parcel.readString()
        storagePath = parcel.readString()
        name = parcel.readString()
        extension = parcel.readString()
        indexType = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(serverPath)
        parcel.writeString(storagePath)
        parcel.writeString(name)
        parcel.writeString(extension)
        parcel.writeInt(indexType)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FileModel> {
        override fun createFromParcel(parcel: Parcel): FileModel {
            return FileModel(parcel)
        }

        override fun newArray(size: Int): Array<FileModel?> {
            return arrayOfNulls(size)
        }
    }
}
