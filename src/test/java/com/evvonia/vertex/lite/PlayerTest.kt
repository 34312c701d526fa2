package com.evvonia.vertex.lite

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PlayerTest : CloudTestBase() {

    @Test
    fun playsVideoCarouselAndHtmlInOrderThenWraps() {
        val slides = """{"item_type":"carousel","carousel_id":7,"slides":[${media(2, "slide1.png", "image/png")},${media(3, "slide2.png", "image/png")}]}"""
        val html = """{"item_type":"html","html":"<h1>Oi</h1>","duration_sec":8}"""
        dash("/dashboard/content", content(media(1, "clip.mp4", "video/mp4"), slides, html))
        val player = pairAndPlay()
        waitUntil { player.findViewById<ProgressBar>(R.id.syncProgressBar).progress == 100 }
        assertEquals("100%", player.text(R.id.syncProgressPct))
        waitUntil { player.shows(R.id.videoTexture) && !player.shows(R.id.syncOverlay) }
        advance(3_000)
        assertTrue(player.imageFile()!!.startsWith("2_"))
        advance(5_000)
        assertTrue(player.imageFile()!!.startsWith("3_"))
        advance(5_000)
        assertTrue(player.shows(R.id.player_webview) && !player.shows(R.id.player_image))
        advance(8_000)
        waitUntil { player.shows(R.id.videoTexture) }
    }

    @Test
    fun failedDownloadAndUnplayableVideoAreSkippedWithTheirReasons() {
        val noUrl = """{"media_id":64,"item_type":"media","filename":"semurl.mp4","mime_type":"video/mp4","duration_sec":3}"""
        dash("/dashboard/content", content(media(1, "slide1.png", "image/png"), media(2, "missing.png", "image/png"), media(9, "clip.mp4", "video/mp4"), noUrl))
        val player = pairAndPlay()
        waitUntil { player.shows(R.id.player_image) }
        cached().filter { it.name.startsWith("9_") }.forEach { it.delete() }
        advance(5_000)
        assertTrue(player.text(R.id.statusText).contains("Arquivo não encontrado na cloud"))
        advance(1_500)
        waitUntil { player.text(R.id.statusText) == "Erro ao reproduzir vídeo" }
        advance(1_500)
        assertTrue(player.text(R.id.statusText).contains("Item sem download_url"))
        advance(1_500)
        assertTrue(player.imageFile()!!.startsWith("1_"))
    }

    @Test
    fun configWithoutPlaylistShowsIdleScreen() {
        dash("/dashboard/content", """{"entitlement":"active","message":"Sem conteúdo","idle_image_url":"/media/idle.png"}""")
        val player = pairAndPlay()
        waitUntil { player.shows(R.id.idleView) }
        assertTrue(player.shows(R.id.idleContainer))
        assertEquals(BuildConfig.VERSION_NAME, player.text(R.id.idleVersion))
        assertEquals("Sem conteúdo", player.text(R.id.statusText))
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-xhdpi")
    fun screensKeepBrandLabelsVersionAndReasonsInSight() {
        dash("/dashboard/content", """{"entitlement":"active"}""")
        val player = pairAndPlay(beforePlayer = { assertWhole(it.findViewById(R.id.pairingBrand)) })
        waitUntil { player.shows(R.id.idleContainer) && player.shows(R.id.floatingFooter) }
        assertWhole(player.findViewById(R.id.idleBrand))
        val version = Rect().also { player.findViewById<View>(R.id.idleVersion).getGlobalVisibleRect(it) }
        val footer = Rect().also { player.findViewById<View>(R.id.floatingFooter).getGlobalVisibleRect(it) }
        assertFalse(Rect.intersects(version, footer))
        dash("/dashboard/content", content(media(2, "missing.png", "image/png")))
        advance(5_000)
        waitUntil { player.text(R.id.statusText).contains("Arquivo não encontrado na cloud") }
        assertTrue(player.shows(R.id.syncOverlay))
        val root = player.findViewById<ViewGroup>(R.id.playerRoot)
        assertTrue(root.indexOfChild(player.findViewById(R.id.statusText)) > root.indexOfChild(player.findViewById(R.id.syncOverlay)))
    }

    private fun assertWhole(brand: View) = listOf(R.id.brandPlayerLabel, R.id.brandSeparator, R.id.brandEdgeLabel, R.id.brandLiteTag).forEach {
        val label = brand.findViewById<View>(it)
        val shown = Rect()
        assertTrue(label.getGlobalVisibleRect(shown) && shown.width() >= label.width && shown.height() >= label.height)
    }

    @Test
    fun zoneAVideoErrorHandsVideoToZoneB() {
        dash("/dashboard/content", content(media(1, "slide1.png", "image/png"), media(9, "clip.mp4", "video/mp4"), extra = TWO_ZONES))
        val player = pairAndPlay() as PlayerActivity
        waitUntil { player.shows(R.id.player_image) && player.shows(R.id.videoTextureSecondary) }
        assertTrue(player.adsLayoutActive)
        assertEquals(AdsVideoMode.DUAL, player.adsVideoMode)
        val width = player.resources.displayMetrics.widthPixels
        val zoneBParams = player.findViewById<android.view.View>(R.id.videoTextureSecondary).layoutParams as FrameLayout.LayoutParams
        assertEquals((width * 0.7).toInt(), zoneBParams.leftMargin)
        cached().filter { it.name.startsWith("9_") }.forEach { it.delete() }
        advance(5_000)
        waitUntil { player.adsVideoMode == AdsVideoMode.ZONE_B_PRIORITY }
        advance(7_000)
        assertTrue(player.text(R.id.statusText).startsWith("Vídeo na zona B"))
        assertTrue(player.shows(R.id.videoTextureSecondary))
    }

    @Test
    fun newsCardKeepsToZoneABesideZoneBVideo() {
        val news = """{"item_type":"news","articles":[{"title":"Juros","body":"Taxa estável","source":"Valor","link":"https://news.example/a"}]}"""
        dash("/dashboard/content", content(news, extra = TWO_ZONES))
        val player = pairAndPlay()
        waitUntil { player.shows(R.id.newsTitle) && player.shows(R.id.videoTextureSecondary) }
        advance(100)
        val zoneA = Rect(0, 0, (player.resources.displayMetrics.widthPixels * 0.7).toInt(), player.resources.displayMetrics.heightPixels)
        listOf(R.id.newsBg, R.id.storiesBar, R.id.newsQr, R.id.newsTitle, R.id.newsBody, R.id.newsSource).forEach {
            val shown = Rect()
            assertTrue(player.findViewById<View>(it).getGlobalVisibleRect(shown) && zoneA.contains(shown))
        }
    }

    @Test
    fun unauthorizedConfigReturnsToPairing() {
        val player = pairAndPlay(beforePlayer = { dash("/dashboard/revoke") })
        val next = waitFor { shadowOf(player).nextStartedActivity }
        assertEquals(PairingActivity::class.java.name, next.component!!.className)
        assertNull(CloudClient.loadToken(app))
    }

    private companion object {
        val TWO_ZONES = ""","layout":{"id":"ads","zones":[{"id":"a","x_pct":0,"y_pct":0,"w_pct":70,"h_pct":100},""" +
            """{"id":"b","role":"ads","x_pct":70,"y_pct":0,"w_pct":30,"h_pct":100,"playlist":${playlist(media(20, "clip.mp4", "video/mp4"))}}]}"""
    }
}
