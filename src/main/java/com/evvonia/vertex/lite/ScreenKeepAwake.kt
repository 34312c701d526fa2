package com.evvonia.vertex.lite

import android.app.Activity
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.WindowManager

/**
 * Keep-awake without an overlay or a foreground service:
 *   1. MediaSession + PlaybackState.STATE_PLAYING, refreshed by a
 *      periodic heartbeat.
 *   2. PARTIAL_WAKE_LOCK with 10 h timeout.
 *   3. FLAG_KEEP_SCREEN_ON on the Activity window.
 */
class ScreenKeepAwake(private val activity: Activity) {

    companion object {
        /** Heartbeat period for the MediaSession playback state. */
        private const val HEARTBEAT_MS = 25_000L
    }

    private var wakeLock: PowerManager.WakeLock? = null
    private var mediaSession: MediaSession? = null
    private val handler = Handler(Looper.getMainLooper())
    private var positionMs = 0L

    private val heartbeat = object : Runnable {
        override fun run() {
            // Advance the reported position each tick so the session keeps showing forward
            // playback; acquire() starts it at 0.
            positionMs += HEARTBEAT_MS
            mediaSession?.setPlaybackState(playingState(positionMs))
            handler.postDelayed(this, HEARTBEAT_MS)
        }
    }

    fun acquire() {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        @Suppress("DEPRECATION")
        activity.window.decorView.keepScreenOn = true

        // Guarded so repeated acquire() calls reuse the existing session and wake lock instead of
        // creating new ones.
        if (mediaSession == null) {
            val s = MediaSession(activity, "VertexLiteKeepAwake")
            @Suppress("DEPRECATION")
            s.setFlags(
                MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
            )
            s.setPlaybackState(playingState(0L))
            s.isActive = true
            mediaSession = s
        }

        if (wakeLock == null) {
            // CPU only; the window flag keeps the screen on.
            val wl = activity.getSystemService(PowerManager::class.java)
                .newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "vertexlite:keepawake"
                )
            // Not reference counted, so one release() frees it. The timeout below is 10 * 60 * 60
            // * 1000 = 36,000,000 ms.
            wl.setReferenceCounted(false)
            // 10 h timeout.
            wl.acquire(10 * 60 * 60 * 1000L)
            wakeLock = wl
        }

        // Remove before posting so repeated acquire() calls leave exactly one heartbeat scheduled.
        handler.removeCallbacks(heartbeat)
        handler.postDelayed(heartbeat, HEARTBEAT_MS)
    }

    fun release() {
        // Stop the heartbeat first so it no longer reschedules itself after the session is gone.
        handler.removeCallbacks(heartbeat)
        mediaSession?.isActive = false
        mediaSession?.release()
        mediaSession = null
        // Keep wakeLock.release() defensive; failures are ignored.
        try {
            // After the 10 h timeout the lock is no longer held, so isHeld avoids releasing it
            // twice.
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (_: Exception) { /* ignore */ }
        wakeLock = null
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity.window.decorView.keepScreenOn = false
    }

    /** Build a STATE_PLAYING PlaybackState at the given position. */
    private fun playingState(posMs: Long): PlaybackState =
        PlaybackState.Builder()
            .setActions(
                PlaybackState.ACTION_PLAY_PAUSE or
                PlaybackState.ACTION_PAUSE or
                PlaybackState.ACTION_PLAY
            )
            .setState(
                PlaybackState.STATE_PLAYING,
                posMs,
                1.0f
            )
            .build()
}
