/*
 * Plays a single video full screen from the "VIDEO_PATH" intent extra with ExoPlayer in a
 * PlayerView, and lays a close button over it that ends the activity. The player is built in
 * onCreate only when the path is non-empty, then paused in onStop, set playing in onStart and
 * released in onDestroy. A missing or empty path finishes the activity at once and leaves player
 * null, so the null-safe lifecycle calls do nothing.
 */
package com.ralledor.kiosk

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class VideoPlayerActivity : AppCompatActivity() {
    private lateinit var playerView: PlayerView
    private var player: ExoPlayer? = null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Immersive sticky mode hides the bars again after a swipe briefly shows them.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        val layout = RelativeLayout(this)
        layout.setBackgroundColor(Color.BLACK)
        layout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        playerView = PlayerView(this)
        playerView.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        playerView.useController = true
        layout.addView(playerView)

        val closeBtn = ImageButton(this)
        closeBtn.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        closeBtn.setBackgroundColor(Color.parseColor("#800F172A"))
        closeBtn.setColorFilter(Color.parseColor("#FCA5A5"))
        
        // These sizes are raw pixels, not dp, so the button's physical size changes with screen
        // density, as do its margins and padding.
        val params = RelativeLayout.LayoutParams(120, 120)
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        params.setMargins(40, 40, 40, 40)
        closeBtn.layoutParams = params
        closeBtn.setPadding(20, 20, 20, 20)

        closeBtn.setOnClickListener {
            finish()
        }
        // Added after the player view, so it is drawn on top of the video.
        layout.addView(closeBtn)

        setContentView(layout)

        val videoPath = intent.getStringExtra("VIDEO_PATH")
        if (!videoPath.isNullOrEmpty()) {
            val localPlayer = ExoPlayer.Builder(this).build()
            playerView.player = localPlayer
            
            // The path string is handed to the player as a URI.
            val mediaItem = MediaItem.fromUri(videoPath)
            localPlayer.setMediaItem(mediaItem)
            localPlayer.prepare()
            // Playback begins as soon as the media is prepared.
            localPlayer.playWhenReady = true
            player = localPlayer
        } else {
            finish()
        }
    }

    /**
     * The video pauses once the activity is hidden and plays on when it shows again.
     */
    override fun onStart() {
        super.onStart()
        // After onCreate this is already true; it matters when the activity returns after onStop
        // has paused it.
        player?.playWhenReady = true
    }

    override fun onStop() {
        super.onStop()
        player?.pause()
    }

    /**
     * The player is released when the activity ends.
     */
    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        // Cleared so that no later call reaches a released player.
        player = null
    }
}
