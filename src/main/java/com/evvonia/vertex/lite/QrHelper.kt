package com.evvonia.vertex.lite

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * On-device QR encoder for the pairing-code splash.
 *
 * Any encode failure returns null.
 */
object QrHelper {
    /**
     * Encode a URL as a square black-on-white QR bitmap.
     *
     * @param url absolute http/https URL the QR should encode.
     * @param sizePx width and height of the bitmap.
     * @return the bitmap, or null for a non-http(s) URL or on any failure.
     */
    fun encode(url: String, sizePx: Int = 220): Bitmap? {
        val trimmed = url.trim()
        // Only http(s) URLs are encoded; anything else returns null before any bitmap is
        // allocated.
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) return null
        return try {
            // A quiet zone of one module instead of ZXing's default of four, so the code fills
            // more of the bitmap.
            val hints = mapOf(EncodeHintType.MARGIN to 1)
            val matrix = QRCodeWriter().encode(trimmed, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
            val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            for (x in 0 until sizePx) {
                for (y in 0 until sizePx) {
                    bmp.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            bmp
        } catch (_: Exception) {
            null
        }
    }
}
