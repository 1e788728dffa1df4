package com.pellelix.islamic.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import java.io.File

object FileUtils {

    /**
     * Copies the picked content into the app's cache under its display name, so it can be read as
     * a plain file. The map's "path" holds that file's absolute path; a null uri gives null.
     */
    fun getFileInfo(ctx: Context, uri: Uri?): HashMap<String, Any>? {
        if (uri == null) return null
        var name = uri.lastPathSegment ?: "file"
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0)
        }
        val file = File(ctx.cacheDir, File(name).name)
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        }
        val info = HashMap<String, Any>()
        info["path"] = file.absolutePath
        return info
    }
}
