/*
 * Each fetch call starts one Glide request bound to the given activity, with a listener whose only
 * work is to hide the progress bar on either outcome.
 */
package com.pellelix.islamic.controller

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.pellelix.islamic.utils.DownloadUtils

import java.io.File

/**
 * Shows one mushaf page image: the downloaded file at path when it exists, else the page at url.
 * The progress bar shows until the image has loaded or failed.
 */
class ImagePageController {
    fun fetch(path: String, url: String, imageView: ImageView, progress: ProgressBar, activity: Activity) {
        progress.visibility = View.VISIBLE
        // Glide's load takes any model, so a File or the url String can go into the same call; the
        // file wins whenever DownloadUtils finds it.
        val source: Any = if (DownloadUtils.isFileExists(path, activity)) File(path) else url
        Glide.with(activity)
            .load(source)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    progress.visibility = View.GONE
                    // False leaves the failure to Glide, which then handles the target as usual.
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    progress.visibility = View.GONE
                    // False lets Glide put the drawable into imageView itself.
                    return false
                }
            })
            .into(imageView)
    }
}
