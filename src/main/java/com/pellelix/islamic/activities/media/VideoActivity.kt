/*
 * Plays the video at the "url" intent extra in an ExoPlayer PlayerView. playVideo creates the
 * SimpleExoPlayer once in onCreate and attaches it to the view. initializePlayer builds a
 * progressive source from the URL and prepares the player, and it runs again from onStart on API
 * 24 and above, or from onResume on older versions or when the player is null. onPause stops
 * playback, onDestroy releases the player, and orientation changes hide or show the navigation
 * bar.
 */
package com.pellelix.islamic.activities.media

import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity

class VideoActivity : BaseActivity() {


    private var emPlayer: SimpleExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An RTL window is switched to LTR before the layout is inflated, so the player view is
        // laid out left to right.
        if (this.window.decorView.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            window.decorView.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        setContentView(R.layout.activity_video)
        if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
            hideNavigationBar()
        }
        playVideo()

    }

    private fun buildMediaSource(uri: Uri): MediaSource {
       // The second argument is the user agent sent with the HTTP requests for the video.
       val dataSourceFactory  = DefaultDataSourceFactory(this, "exoplayer-codelab")
        val videoUrl = MediaItem.fromUri(uri)
        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(videoUrl)
    }

    override fun onStart() {
        super.onStart()
        // On API 24 and above the player is prepared again here, after the first preparation in
        // onCreate.
        if (Util.SDK_INT >= 24) {
            initializePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        if ((Util.SDK_INT < 24 || emPlayer == null)) {
            initializePlayer()
        }
    }

    override fun onPause() {
        super.onPause()
        // Playback is paused but the player is kept, and playWhenReady is set back to true only by
        // initializePlayer.
        emPlayer?.playWhenReady = false

    }

    override fun onDestroy() {
        super.onDestroy()
        emPlayer?.release()
        emPlayer = null

    }


    fun initializePlayer() {
        val uri = Uri.parse(intent.getStringExtra("url"))
        val mediaSource = buildMediaSource(uri)

        emPlayer?.playWhenReady = true
        // Passing false for resetPosition and resetState lets a repeated preparation continue from
        // the current position instead of restarting.
        emPlayer?.prepare(mediaSource, false, false)
    }

    private fun playVideo() {
        val playerView: PlayerView = findViewById(R.id.video_view)
        emPlayer = SimpleExoPlayer.Builder(playerView.context).build()
        playerView.player = emPlayer
        initializePlayer()

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Orientations other than landscape and portrait leave the navigation bar as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            hideNavigationBar()
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            showNavigationBar()
        }
    }
}
