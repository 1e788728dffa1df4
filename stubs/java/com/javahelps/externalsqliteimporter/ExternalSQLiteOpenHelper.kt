// Stand-in for the ExternalSQLiteImporter library (com.javahelps.externalsqliteimporter), which the
// registry doesn't serve: an SQLiteOpenHelper whose database comes ready-made. On first open it is
// copied from <sourceDirectory>/<name> when that file exists, else from assets/databases/<name>.
package com.javahelps.externalsqliteimporter

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

open class ExternalSQLiteOpenHelper private constructor(
    private val context: Context,
    private val name: String,
    private val sourceDirectory: String?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(context, name, factory, version) {

    constructor(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) :
            this(context, name, null, factory, version)

    constructor(context: Context, name: String, sourceDirectory: String, factory: SQLiteDatabase.CursorFactory?) :
            this(context, name, sourceDirectory, factory, 1)

    @Synchronized
    override fun getWritableDatabase(): SQLiteDatabase {
        val target = context.getDatabasePath(name)
        if (!target.exists()) {
            target.parentFile?.mkdirs()
            val source = sourceDirectory?.let { File(it, name) }?.takeIf { it.exists() }
            (source?.inputStream() ?: context.assets.open("databases/$name")).use { input ->
                target.outputStream().use { input.copyTo(it) }
            }
        }
        return super.getWritableDatabase()
    }

    /** The tables come with the copied file. */
    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** A copied file newer than the version asked for is kept as it is. */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
