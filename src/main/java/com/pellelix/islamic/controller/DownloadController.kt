/*
 * Downloads batches of files for one FileModel to local storage and reports progress, errors and
 * completion to a DownloadListener. downloadSurasAudios stores the context that downloadFile and
 * downloadTafserDB need, then works on the io scheduler. It picks a list method from the model's
 * type and then passes fileModels to downloadStories. Each list method builds names and URLs, runs
 * each call synchronously in turn, and hands the body to downloadFile, which writes the file under
 * a working name and renames it when the stream ends. An IOException escaping a list method stops
 * the remaining downloads, yet onDownloadComplete still follows on the main thread.
 */
package com.pellelix.islamic.controller

import android.content.Context
import android.util.Log
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.models.Download
import com.pellelix.islamic.models.FileModel
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.MoshufUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.pow
import kotlin.math.roundToInt
import okhttp3.ResponseBody

class DownloadController(private val downloadCallbackListener: DownloadListener) {
    /**
     * Set by downloadSurasAudios before any download; downloadFile and downloadTafserDB
     * dereference it with !!, so they must not run before that call.
     */
    private var context: Context? = null


    /**
     * Both parts may run in one call: first the type-based list for fileModel, then every model in
     * fileModels; a null argument is skipped.
     */
    fun downloadSurasAudios(context: Context, suras: String?, notificationId: Int, fileModel: FileModel?, fileModels: ArrayList<FileModel>?) {
        this.context = context
        Observable.fromCallable {

            try {
                // A null type or one not listed here downloads nothing for fileModel; a "sura"
                // type with null suras does likewise.
                fileModel?.type?.let {
                    when(it) {
                        "ayah" -> downloadAyahList(context, fileModel, notificationId)
                        "sura" -> suras?.let { suraList -> downloadSuraList(suraList, fileModel, notificationId) }
                        "tafser" -> downloadTafserDB(fileModel, notificationId)
                        "tafser_audio" -> downloadTafserAudioList(fileModel, notificationId)
                        "moshuf_type" -> downloadMoshufPages(fileModel, notificationId)
                        else -> {}
                    }
                }
                fileModels?.let { downloadStories(it, notificationId) }
            } catch (e: IOException) {
                // A request that fails (no connection) ends the list.
                downloadCallbackListener.onDownloadError(notificationId, e.toString())
            }
            // The callable also reaches this value after a caught IOException, so the subscriber
            // reports completion then too.
            true

        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result: Boolean? ->
                    if (result!!) downloadCallbackListener.onDownloadComplete(notificationId)
                    else downloadCallbackListener.onDownloadError(notificationId, "result_false") }
    }

    /**
     * Ensures a version.info file exists in the storage folder, then downloads one file as 1 of 1,
     * so that downloadFile reports byte-level progress. The file is named indexType until
     * complete, then indexType.extension. Its own catch keeps an IOException from reaching
     * downloadSurasAudios.
     */
    private fun downloadTafserDB(fileModel: FileModel, notfId: Int) {
        try {
            val fileStorage = fileModel.storagePath!! + "version.info"
            if (!DownloadUtils.isFileExists(fileStorage, context!!)) {
                DownloadUtils.saveFile(fileModel.storagePath!!, "version.info", "3")
            }
            Log.d("path4545", fileModel.serverPath!!)
            val call = APIClient.getClient().downloadFile(fileModel.serverPath)
            val response = call?.execute()
            downloadFile("${fileModel.name}", "${fileModel.indexType}",  "${fileModel.indexType}.${fileModel.extension!!}", response?.body(), 1, 1, fileModel.storagePath!!, notfId)

        }catch (e: IOException) {
            downloadCallbackListener.onDownloadError(notfId, e.printStackTrace().toString())
        }

    }

    /**
     * Fetches every ayah of all 114 suras in order, opening the database only around each per-sura
     * ayah-count query.
     */
    @Throws(IOException::class)
    private fun downloadAyahList(context: Context, fileModel: FileModel, notfId: Int) {

        val dbAccess = DatabaseAccess.getInstance(context, null)
        var down = 1
        for(i in 1..114) {
            dbAccess.open()
            val ayahNumber = dbAccess.getSuraAyahNum(i)
            dbAccess.close()
            for(j in 1..ayahNumber) {
                // Sura and ayah are each padded to three digits and joined, e.g. sura 2, ayah 255
                // gives 002255.
                val fileName =
                        (if(i < 10) "00$i" else if(i < 100) "0$i" else "$i") +
                                if(j < 10) "00$j" else if(j < 100) "0$j" else "$j"
                // The template tail is cut from serverPath and replaced by folder and file, e.g.
                // .../2/002255.mp3.
                val ayahUrl = fileModel.serverPath?.replace("{souraNumber}/{000000}.mp3", "") + "$i/$fileName.mp3"
                val call = APIClient.getClient().downloadFile(ayahUrl)
                val response = call?.execute()
                // down counts across all suras, so progress runs from 1 up to the fixed total of
                // 6236.
                downloadFile("${fileModel.name}", fileName, "$fileName.mp3", response?.body(), down, 6236, "${fileModel.storagePath}", notfId)
                down++
            }
        }

    }

    @Throws(IOException::class)
    private fun downloadMoshufPages(fileModel: FileModel, notfId: Int) {

        // indexType is mapped to the type MoshufUtils expects: below 4 it adds 1, from 4 up it
        // adds 2, e.g. 3 gives 4 and 4 gives 6. fileType sets the page count and names, while the
        // URL still uses indexType.
        val fileType = if(fileModel.indexType >= 4) fileModel.indexType + 2 else fileModel.indexType + 1
        val fileSize = MoshufUtils.getMoshufSize(fileType)

        for(i in 1..fileSize) {
            val fileName = MoshufUtils.getFileName(fileType, i)
            val ayahUrl = MoshufUtils.getMoshufPagePath(fileModel.indexType, i, false)
            val call = APIClient.getClient().downloadFile(ayahUrl)
            val response = call?.execute()
            downloadFile("${fileModel.name}", fileName, "$fileName.${fileModel.extension}", response?.body(), i, fileSize, "${fileModel.storagePath}", notfId)

        }

    }

    @Throws(IOException::class)
    private fun downloadTafserAudioList(fileModel: FileModel, notfId: Int) {

        for(i in 1..114) {
            // Sura numbers are padded to three digits, e.g. 7 gives 007.mp3, which fills the
            // {000}.mp3 placeholder in serverPath; the file is saved as 007 and then renamed 007
            // plus the extension.
            val fileName = if(i < 10) "00$i.mp3" else if(i < 100) "0$i.mp3" else "$i.mp3"
            val tafserUrl = "${fileModel.serverPath?.replace("{000}.mp3", fileName)}"
            val call = APIClient.getClient().downloadFile(tafserUrl)
            val response = call?.execute()
            val f = if(i < 10) "00$i" else if(i < 100) "0$i" else "$i"
            downloadFile("${fileModel.name}", f, "$f.${fileModel.extension}", response?.body(), i, 114, "${fileModel.storagePath}", notfId)

        }

    }

    @Throws(IOException::class)
    private fun downloadStories(fileModels: ArrayList<FileModel>, notfId: Int) {

        // Each model uses its own URL and folder; the working name is its indexType, the final
        // name is its extension value as it stands, and progress counts i+1 of the list size.
        for(i in fileModels.indices) {
            val call = APIClient.getClient().downloadFile(fileModels[i].serverPath)
            val response = call?.execute()
            downloadFile("${fileModels[i].name}", "${fileModels[i].indexType}", "${fileModels[i].extension}", response?.body(), i+1, fileModels.size, "${fileModels[i].storagePath}", notfId)

        }

    }

    @Throws(IOException::class)
    private fun downloadSuraList(suras: String, fileModel: FileModel, notfId: Int) {

        // suras is a comma-separated list of sura numbers, e.g. "1,36" fetches serverPath/001.mp3
        // then serverPath/036.mp3 as files 1 and 2 of 2.
        val suraId = suras.split(",")
        for(i in suraId.indices) {
            val fileName = if(suraId[i].toInt() < 10) "00${suraId[i]}" else if(suraId[i].toInt() < 100) "0${suraId[i]}" else "${suraId[i]}"
            val tafserUrl = "${fileModel.serverPath}/$fileName.mp3"
            val call = APIClient.getClient().downloadFile(tafserUrl)
            val response = call?.execute()
            downloadFile("${fileModel.name}", fileName, "$fileName.${fileModel.extension}", response?.body(), i+1, suraId.size, "${fileModel.storagePath}", notfId)

        }

    }

    /**
     * Copies the body in 4 KB reads through an 8 KB buffer into folder/entryName and renames the
     * result to finalName once the stream ends. On an IOException it deletes the partial file and
     * reports the error instead of throwing.
     */
    private fun downloadFile(title: String, entryName: String, finalName: String, response: ResponseBody?, fileNumber: Int, totalFiles: Int, folder: String, notificationId: Int) {
        var outStream: FileOutputStream? = null
        var file: File? = null
        try {
            val data = ByteArray(4096)
            var total: Long = 0
            val fileSize = response?.contentLength()
            val inStream = BufferedInputStream(response?.byteStream(), 1024 * 8)
            val outFile = File(folder)

            if (!DownloadUtils.isFileExists(folder, context!!)) outFile.mkdirs()

            file = File(outFile, entryName)
            outStream = FileOutputStream(file)
            val startTime = System.currentTimeMillis()
            var timeCount = 1
            while (true) {
                val count = inStream.read(data)
                if (count == -1) break
                total += count.toLong()
                // Sizes are whole mebibytes and progress is a percentage: for a 5,242,880-byte
                // body after 2,621,440 bytes, totalFileSize is 5, current rounds 2.5 to 3 and
                // progress is 50.
                val totalFileSize = (fileSize!! / 1024.0.pow(2.0)).toInt()
                val current = (total / 1024.0.pow(2.0)).roundToInt()
                val progress = (total * 100 / fileSize).toInt()
                val currentTime = System.currentTimeMillis() - startTime
                val download = Download()
                download.totalFileSize = totalFileSize
                download.totalFiles = totalFiles
                download.currentFileIndex = fileNumber
                // Report progress at most once per elapsed second
                if (currentTime > 1000*timeCount) {
                    download.currentFileSize = current
                    // Byte counts go to the listener only for a one-file job (1 of 1), with the
                    // flag false.
                    if(fileNumber == 1 && totalFiles == 1) downloadCallbackListener.onDownloadProgress(notificationId, total.toInt(), fileSize.toInt(), title, false)
                    timeCount++
                }

                outStream.write(data, 0, count)
            }
            outStream.flush()
            outStream.close()
            inStream.close()
            file.renameTo(File(outFile, finalName))
            // File-level progress, with the flag true, is sent only when neither the index nor the
            // total is 1.
            if(fileNumber != 1 && totalFiles != 1)downloadCallbackListener.onDownloadProgress(notificationId, fileNumber, totalFiles, title, true)
        }
        catch (e: IOException) {
            file?.delete()
            downloadCallbackListener.onDownloadError(notificationId, e.printStackTrace().toString())
        }
    }

    /**
     * A progress flag of false means index and total are byte counts of one file; true means they
     * count files in a list.
     */
    interface DownloadListener {
        fun onDownloadProgress(notificationId: Int, index: Int, total: Int, title: String, progress: Boolean)
        fun onDownloadComplete(notificationId: Int)
        fun onDownloadError(notificationId: Int, error: String)
    }
}
