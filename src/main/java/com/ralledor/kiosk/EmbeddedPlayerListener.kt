package com.ralledor.kiosk

import android.app.Activity
import android.widget.Toast

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

// The embedded player's listener: a video that can't play is told to the viewer.
class EmbeddedPlayerListener(private val activity: Activity) : Player.Listener {

    override fun onPlayerError(error: PlaybackException) {
        Toast.makeText(activity, "Video can't play: ${error.errorCodeName}", Toast.LENGTH_LONG).show()
    }
}
