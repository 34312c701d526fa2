/*
 * Tests CloudClient against the CloudStub servers that CloudTestBase starts on both ports. One
 * test pairs a screen and then checks how layout zones, ticker modules and the flat ticker text
 * are read, along with a cached download. The other test checks that an interrupted download
 * leaves nothing cut short in the cache, and that two URLs for the same media_id map to two files.
 */
package com.evvonia.vertex.lite

import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudClientTest : CloudTestBase() {

    @Test
    fun parsesLayoutAndTickerFromTheirKeysAndCachesByUrl() {
        // The screen must be paired, activated and claim its token before the config or ticker can
        // be fetched.
        val code = CloudClient.requestPairingAll(app).first().code
        dash("/dashboard/activate?code=$code")
        CloudClient.claimToken(app)
        val zoneB = """{"id":"b","x_pct":70,"y_pct":5,"w_pct":30,"h_pct":90,"playlist":{"id":8,"name":"B","items":[]}}"""
        // Zone a has no percentages; only zone b is checked field by field.
        dash("/dashboard/content", """{"entitlement":"active","playlist":{"id":4,"name":"A","items":[]},"layout":{"id":"ads","zones":[{"id":"a"},$zoneB]}}""")

        val config = CloudClient.fetchConfig(app)
        assertEquals(4, config.playlist!!.id)
        assertEquals("ads", config.layout!!.id)
        val b = config.layout!!.zones[1]
        // The percentages are read as Double.
        assertEquals(listOf(70.0, 5.0, 30.0, 90.0), listOf(b.xPct, b.yPct, b.wPct, b.hPct))
        assertEquals("b", b.id)
        assertEquals(8, b.playlist!!.id)

        val ticker = CloudClient.fetchTickerPayload(app)
        // The clock and ticker values come from the stub's ticker data.
        assertEquals("08:42", ticker.clockText)
        val weather = ticker.items.first { it.type == "weather" }
        assertEquals(15, weather.low)
        assertEquals(12, weather.cities[1].low)
        assertFalse(weather.cities[1].ok)
        val traffic = ticker.items.first { it.type == "traffic" }
        assertEquals(3, traffic.rows[0].km)
        assertTrue(traffic.rows[1].summary)
        val text = CloudClient.fetchTicker(app)
        assertTrue(text, text.contains("Bem-vindos à recepção • Lisboa 21"))
        assertTrue(text, text.contains("Marginal lento · TOTAL 12 km"))

        // The relative downloadUrl is resolved against the configured cloud base.
        val file = CloudClient.downloadToCache(app, PlaylistItem(mediaId = 3, filename = "slide1.png", downloadUrl = "/media/slide1.png"))
        assertTrue(file.isFile && file.length() > 0)
    }

    @Test
    fun downloadsKeepNoCutFileAndNameEachUrlApart() {
        // The first answer drops the connection partway; the second one is whole.
        val server = ServerSocket(0)
        // Answers two connections: first 3,000 of the announced 20,000 bytes followed by a reset
        // (SO_LINGER 0), then the whole body.
        thread(isDaemon = true) {
            for (whole in listOf(false, true)) server.accept().use { s ->
                s.getInputStream().read(ByteArray(4096))
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 20000\r\n\r\n".toByteArray() + ByteArray(if (whole) 20_000 else 3_000))
                if (!whole) s.setSoLinger(true, 0).also { Thread.sleep(500) }
            }
        }
        val clip = PlaylistItem(mediaId = 8, filename = "clip.mp4", downloadUrl = "http://127.0.0.1:${server.localPort}/media/clip.mp4")
        // The first download is expected to fail, so runCatching ignores its error.
        runCatching { CloudClient.downloadToCache(app, clip) }
        // The second download yields the full 20,000 bytes, so the cut-off first attempt was not
        // taken as cached.
        assertEquals(20_000L, CloudClient.downloadToCache(app, clip).length())
        server.close()

        // Without a sha256, a new URL for the same media_id is a new file.
        val old = PlaylistItem(mediaId = 3, filename = "slide1.png", downloadUrl = "/media/slide1.png?v=1&source=dashboard")
        val replaced = old.copy(downloadUrl = "/media/slide1.png?v=2&source=dashboard")
        assertNotEquals(CloudClient.downloadToCache(app, old), CloudClient.downloadToCache(app, replaced))
    }
}
