// Stand-in for androidx.media3's ExoPlayer (not served by the registries here). It decodes and
// renders nothing: prepare() reports STATE_READY on the main looper when the item's file exists
// and is not empty, else onPlayerError; play() reports STATE_ENDED a few seconds later; release()
// stops all reports.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.io.File

class ExoPlayer private constructor() : Player {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        fun build() = ExoPlayer()
    }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Player.Listener>()
    private var item: MediaItem? = null
    private var ready = false
    private var playing = false

    fun addListener(listener: Player.Listener) {
        listeners.add(listener)
    }

    fun setVideoTextureView(view: TextureView?) {}

    fun setMediaItem(mediaItem: MediaItem) {
        handler.removeCallbacksAndMessages(null)
        item = mediaItem
        ready = false
    }

    fun prepare() {
        handler.post {
            val file = item?.uri?.path?.let(::File)
            if (file != null && file.isFile && file.length() > 0) {
                ready = true
                listeners.toList().forEach { it.onPlaybackStateChanged(Player.STATE_READY) }
                if (playing) scheduleEnd()
            } else {
                listeners.toList().forEach { it.onPlayerError(PlaybackException("Source error: ${item?.uri}")) }
            }
        }
    }

    fun play() {
        playing = true
        if (ready) scheduleEnd()
    }

    fun release() {
        handler.removeCallbacksAndMessages(null)
        listeners.clear()
    }

    private fun scheduleEnd() {
        handler.postDelayed({
            listeners.toList().forEach { it.onPlaybackStateChanged(Player.STATE_ENDED) }
        }, PLAY_MS)
    }

    private companion object {
        const val PLAY_MS = 3_000L
    }
}
