// Stand-in for androidx.media3 (not served by the registries here): only what the app calls.
package androidx.media3.common

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(state: Int) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
