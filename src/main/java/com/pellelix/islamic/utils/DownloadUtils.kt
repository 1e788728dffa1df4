/*
 * Holds storage locations and small file helpers for downloaded content. Every path constant sits
 * under one folder at the external storage root and is computed once, when the object is first
 * used. isFileExists also requires the write-storage permission, and saveFile creates the target
 * folder before writing text into it.
 */
package com.pellelix.islamic.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileNotFoundException
import java.io.FileWriter

object DownloadUtils {

    /**
     * Ends in a slash so the subfolder names below can be appended directly.
     */
    val USER_STORAGE_PATH = Environment.getExternalStorageDirectory().toString() + "/pellelix/"
    val AYAH_STORAGE_PATH: String = USER_STORAGE_PATH + "recitation/ayah/"
    val SURA_STORAGE_PATH: String = USER_STORAGE_PATH + "recitation/sura/"


    val TAFSER_AUDIO_STORAGE_PATH: String = USER_STORAGE_PATH + "tafser_audio/"
    val TAFSER_STORAGE_PATH: String = USER_STORAGE_PATH + "tafser/"
    val ERAB_STORAGE_PATH: String = USER_STORAGE_PATH + "erab/"
    val VIRTUE_STORAGE_PATH: String = USER_STORAGE_PATH + "virtue/"
    val NZOLSURA_STORAGE_PATH: String = USER_STORAGE_PATH + "nzol_sura/"
    val STORY_STORAGE_PATH: String = USER_STORAGE_PATH + "quran_stories/"
    val AZKAR_STORAGE_PATH: String = USER_STORAGE_PATH + "azkar/"
    val MAANEE_STORAGE_PATH: String = USER_STORAGE_PATH + "maanee/"
    val TRANSLATION_STORAGE_PATH: String = USER_STORAGE_PATH + "translation/"
    val MOSHUF_STORAGE_PATH: String = USER_STORAGE_PATH + "mushaf/"
    const val SQLLITE = "db"
    const val JPG = "jpg"
    const val PNG = "png"
    const val MP3 = "mp3"
    const val JSON_FILE_NAME = "data_list"
    var FILE_MODEL = "file_model"
    var FILES_MODEL = "files_model"


    /**
     * Returns false when the permission is missing, even if the file exists.
     */
    fun isFileExists(path: String, context: Context): Boolean {
        return File(path).exists() && checkPermission(context)
    }

    fun checkPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

    }

    /**
     * FileWriter is opened without the append flag, so any existing file is replaced by content.
     * FileNotFoundException is caught and ignored, so the call then returns silently; other
     * IOExceptions reach the caller.
     */
    fun saveFile (path : String , fileName: String , content: String) {
        try {
            val directory = File(path)
            // mkdirs also creates any missing parent folders, and its result is not checked.
            if (!directory.exists()) {
                directory.mkdirs()
            }
            val f = File(directory, fileName)
            val writer = FileWriter(f)
            writer.append(content)
            writer.flush()
            writer.close()
        } catch (e: FileNotFoundException) {
        }
    }

}
