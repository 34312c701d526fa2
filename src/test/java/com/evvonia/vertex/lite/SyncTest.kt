package com.evvonia.vertex.lite

import android.content.Intent
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest : CloudTestBase() {

    @Before
    fun oneImage() {
        dash("/dashboard/content", content(media(1, "slide1.png", "image/png")))
    }

    @Test
    fun contentChangeIsPickedUpByTheNextPoll() {
        val player = pairAndPlay()
        waitUntil { player.shows(R.id.player_image) }
        dash("/dashboard/content", content("""{"item_type":"html","html":"<p>Novo</p>"}"""))
        advance(5_000)
        waitUntil { player.shows(R.id.player_webview) }
        assertEquals(3, CloudClient.getLastSyncVersion(app))
    }

    @Test
    fun previewUploadsCapturesOfTheScreen() {
        val player = pairAndPlay()
        waitUntil { player.shows(R.id.player_image) }
        dash("/dashboard/preview?on=true")
        waitUntil(30_000) {
            advance(5_000)
            dash("/dashboard/screenshot").isNotEmpty()
        }
    }

    @Test
    fun singleScreenshotCommandLeavesACapture() {
        val player = pairAndPlay()
        waitUntil { player.shows(R.id.player_image) }
        // No frame left over from an earlier test in this JVM.
        (ScreenshotHelper::class.java.getDeclaredField("lastFrame").apply { isAccessible = true }.get(null) as AtomicReference<*>).set(null)
        dash("/dashboard/command?name=screenshot")
        waitUntil(30_000) {
            advance(100)
            dash("/dashboard/screenshot").isNotEmpty()
        }
    }

    @Test
    fun manualOverridePlaysTheTemporaryPlaylistThenPurgesIt() {
        val player = pairAndPlay()
        waitUntil { player.imageFile() != null }
        dash("/dashboard/manual?on=true", playlist(media(5, "slide2.png", "image/png")))
        advance(5_000)
        waitUntil { player.imageFile()?.startsWith("5_") == true }
        assertTrue(cached("edgelite-manual").isNotEmpty())
        dash("/dashboard/manual?on=false")
        advance(5_000)
        waitUntil { player.imageFile()?.startsWith("1_") == true }
        assertTrue(cached("edgelite-manual").isEmpty())
    }

    @Test
    fun clearCacheAndUpdateCommands() {
        val player = pairAndPlay()
        waitUntil { player.shows(R.id.player_image) }
        val apk = File(app.cacheDir, "edgelite-ota/update.apk")
        val marker = File(app.cacheDir, "edgelite-media/marker.bin").apply { writeText("x") }
        dash("/dashboard/app-update", """{"update_available":true,"latest_version_code":46,"download_url":"/media/update.apk"}""")
        dash("/dashboard/command?name=update_app")
        dash("/dashboard/command?name=clear_cache")
        waitUntil {
            advance(5_000)
            !marker.exists()
        }
        assertFalse(apk.exists())
        dash("/dashboard/app-update", """{"update_available":true,"latest_version_code":47,"download_url":"/media/update.apk"}""")
        dash("/dashboard/command?name=update_app")
        advance(5_000)
        val install = waitFor { shadowOf(player).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("com.evvonia.vertex.lite.fileprovider", install.data!!.authority)
        assertTrue(apk.length() > 1024)
    }

    @Test
    fun heartbeatCarriesTelemetryAndRevokedDeviceReturnsToPairing() {
        val player = pairAndPlay()
        val beat = waitFor { dash("/dashboard/heartbeat").takeIf { it.contains("app_version") } }
        assertTrue(beat.contains(BuildConfig.VERSION_NAME))
        waitUntil { cached().isNotEmpty() }
        dash("/dashboard/revoke")
        advance(30_000)
        val next = waitFor { shadowOf(player).nextStartedActivity }
        assertEquals(PairingActivity::class.java.name, next.component!!.className)
        assertNull(CloudClient.loadToken(app))
        assertTrue(cached().isEmpty())
    }
}
