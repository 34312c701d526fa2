/*
 * Forwards the main player's state changes and errors to PlayerActivity, which owns all flags read
 * here. In dual ads mode errors hand video priority to zone B; otherwise the item is skipped.
 */
package com.evvonia.vertex.lite

import android.util.Log

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PlaybackStateListener(private val playerActivity: PlayerActivity) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY && playerActivity.syncUiActive) {
            playerActivity.onPlaybackReady()
        }
        if (state == Player.STATE_ENDED && !playerActivity.videoEndedHandled) {
            // Set before advancing so a repeated ENDED callback for the same video cannot advance
            // the playlist twice.
            playerActivity.videoEndedHandled = true
            playerActivity.advancePlaylistAfterCurrent()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("VertexLite", "Primary ExoPlayer error: ${error.message}")
        if (playerActivity.adsLayoutActive && playerActivity.adsVideoMode == AdsVideoMode.DUAL) {
            playerActivity.enterZoneBVideoPriority(error.message ?: "decoder")
        } else {
            playerActivity.skipToNextItem("Erro ao reproduzir vídeo")
        }
    }
}
