package com.evvonia.vertex.lite

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.PixelCopy
import android.view.View
import android.view.Window
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Captures a low-res JPEG of the current screen.
 *
 * Captures run on a background daemon thread; callers get the most
 * recent successful frame immediately. Output is downsampled to fit
 * 640×360 and encoded as JPEG quality 65.
 */
object ScreenshotHelper {
    private const val TAG = "EdgeScreenshot"
    /** Output target dimensions. */
    private const val PREVIEW_W = 640
    private const val PREVIEW_H = 360
    private const val JPEG_QUALITY = 65

    /** Latest JPEG bytes captured on the background thread. */
    private val lastFrame = AtomicReference<ByteArray?>(null)
    /** True while a capture is in flight; prevents overlapping captures. */
    private val busy = AtomicBoolean(false)

    /**
     * Returns the cached JPEG bytes of the last capture and triggers
     * the next capture in the background.
     *
     * Priority order:
     *
     *   1. `/system/bin/screencap -p` shell (skipped when [lightOnly]).
     *   2. `PixelCopy.request(window, …)` on API 26+.
     *   3. The root view's drawing cache below API 26.
     *
     * If a capture fails, the previous cached frame is kept.
     */
    fun captureJpeg(activity: Activity, lightOnly: Boolean = false): ByteArray? {
        triggerAsyncCapture(activity, lightOnly)
        // This returns the frame from an earlier capture, not the one just triggered; the first
        // call returns null.
        return lastFrame.get()
    }

    private fun triggerAsyncCapture(activity: Activity, lightOnly: Boolean) {
        // CAS on busy: only one capture at a time. Concurrent calls
        // just reuse the cached frame.
        if (!busy.compareAndSet(false, true)) return
        // Daemon thread, so a hung capture such as a stuck screencap never keeps the process from
        // exiting.
        val bgThread = Thread({
            try {
                val result = captureInternal(activity, lightOnly)
                if (result != null) lastFrame.set(result)
            } finally {
                // Cleared in finally so a capture that throws still lets the next trigger run.
                busy.set(false)
            }
        }, "EdgeScreenshot")
        bgThread.isDaemon = true
        bgThread.start()
    }

    private fun captureInternal(activity: Activity, lightOnly: Boolean): ByteArray? {
        // lightOnly skips the `screencap` shell path and goes straight
        // to the PixelCopy/rootView capture.
        if (!lightOnly) {
            // Path 1: screencap shell.
            val shot = captureScreencap()
            if (shot != null) return shot
        }
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Path 2: PixelCopy via window.
                capturePixelCopy(activity)
            } else {
                // Path 3: root view drawing cache.
                captureDrawingCache(activity)
            }
        } catch (e: Exception) {
            Log.w(TAG, "capture: ${e.message}")
            null
        }
    }

    /**
     * Shell out to `/system/bin/screencap -p` and decode the PNG.
     * Returns null on any failure or on an output under 1 KB.
     */
    private fun captureScreencap(): ByteArray? {
        return try {
            val proc = Runtime.getRuntime().exec(arrayOf("/system/bin/screencap", "-p"))
            // Read all output before waitFor so the child process cannot block on a full pipe.
            val pngBytes = proc.inputStream.readBytes()
            proc.waitFor()
            if (pngBytes.size < 1024) return null  // tiny payload = no signal
            val src = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.size)
                ?: return null
            val scaled = scaleFit(src, PREVIEW_W, PREVIEW_H)
            // scaleFit returns src itself when no downscale is needed. Recycle only a separate
            // copy, because bitmapToJpeg recycles the bitmap it receives.
            if (scaled !== src) src.recycle()
            bitmapToJpeg(scaled)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Copy the window content into a bitmap via PixelCopy, waiting
     * up to 1.5 s for the result. Returns null on timeout or error.
     */
    private fun capturePixelCopy(activity: Activity): ByteArray? {
        val window = activity.window ?: return null
        val decor = window.decorView
        val w = decor.width
        val h = decor.height
        if (w == 0 || h == 0) return null
        // Fit inside 640×360 and keep the aspect ratio. For example, 1920×1080 gives frac =
        // min(0.333, 0.333), so the output is 640×360. Unlike scaleFit, this also enlarges windows
        // smaller than the target.
        val frac = minOf(
            PREVIEW_W.toFloat() / w,
            PREVIEW_H.toFloat() / h,
        )
        val outW = (w * frac).toInt().coerceAtLeast(1)
        val outH = (h * frac).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        val latch = CountDownLatch(1)
        // Written on the PxCopy thread and read after latch.await, which orders the write before
        // the read.
        var resultCode = -1
        val handlerThread = HandlerThread("PxCopy").apply { start() }
        // Blocks the capture thread for up to 1.5 s. The callback runs on its own handler thread,
        // so it cannot deadlock here. The thread ends even when the request throws.
        val ok = try {
            PixelCopy.request(window, bmp, { code ->
                resultCode = code
                latch.countDown()
            }, Handler(handlerThread.looper))
            latch.await(1500, TimeUnit.MILLISECONDS)
        } finally {
            handlerThread.quitSafely()
        }
        if (!ok || resultCode != PixelCopy.SUCCESS) {
            bmp.recycle()
            return null
        }
        return bitmapToJpeg(bmp)
    }

    private fun captureDrawingCache(activity: Activity): ByteArray? {
        val decor = activity.window?.decorView ?: return null
        val root = decor.rootView ?: return null
        root.isDrawingCacheEnabled = true
        root.buildDrawingCache()
        val src = root.drawingCache ?: return null
        val scaled = scaleFit(src, PREVIEW_W, PREVIEW_H)
        // scaleFit may hand back the cache bitmap itself, so the cache goes only after the encode.
        val jpeg = bitmapToJpeg(scaled)
        root.destroyDrawingCache()
        return jpeg
    }

    private fun scaleFit(src: Bitmap, maxW: Int, maxH: Int): Bitmap {
        val scale = minOf(maxW.toFloat() / src.width, maxH.toFloat() / src.height)
        // Never upscales: a source already within bounds is returned as-is, not copied.
        if (scale >= 1f) return src
        val w = (src.width * scale).toInt().coerceAtLeast(1)
        val h = (src.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, w, h, true)
    }

    private fun bitmapToJpeg(bmp: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        // Recycles its input, so callers must not use the bitmap afterwards.
        bmp.recycle()
        return out.toByteArray()
    }
}
