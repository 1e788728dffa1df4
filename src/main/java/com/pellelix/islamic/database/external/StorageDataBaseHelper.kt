/*
 * Opens a database of the given name through SQLiteAssetHelper, with the absolute source directory
 * path as its storage directory, no cursor factory and version 3. It logs both arguments.
 */
package com.pellelix.islamic.database.external

import android.content.Context
import android.util.Log

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper

import java.io.File

class StorageDataBaseHelper : SQLiteAssetHelper {

    constructor(context: Context, name: String,sourceDirectory:String) : super(
        context,
        name,
        File(sourceDirectory).absolutePath,null,
        3
    ) {
        Log.d("data454544",sourceDirectory)
        Log.d("data454544",name)
    }

}
