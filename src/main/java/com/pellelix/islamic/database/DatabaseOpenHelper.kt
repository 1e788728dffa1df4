/*
 * Opens the search database pellelix.db through ExternalSQLiteOpenHelper. One constructor passes
 * database version 3, and the other passes a source directory in that position instead.
 */
package com.pellelix.islamic.database

import android.content.Context

import com.javahelps.externalsqliteimporter.ExternalSQLiteOpenHelper

class DatabaseOpenHelper : ExternalSQLiteOpenHelper {

    constructor(context: Context) : super(
        context,
        SEARCH_DATABASE_NAME,
        null,
        DATABASE_VERSION
    ) {

    }

    constructor(context: Context, sourceDirectory: String) : super(
        context,
        SEARCH_DATABASE_NAME,
        sourceDirectory,
        null
    ) {

    }

    companion object {
        private const val DATABASE_VERSION = 3
        val SEARCH_DATABASE_NAME = "pellelix.db"
    }


}
