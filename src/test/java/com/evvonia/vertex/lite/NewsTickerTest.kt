package com.evvonia.vertex.lite

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewsTickerTest : CloudTestBase() {

    @Test
    fun newsCardsShowEachArticleWithPictureOrThemedFallback() {
        val withImage = """{"title":"Juros","body":"Taxa estável","source":"Valor","link":"https://news.example/a","image_url":"/media/news.png"}"""
        val plain = """{"title":"Final","body":"O jogador marcou","source":"Jornal","link":""}"""
        dash("/dashboard/content", content("""{"item_type":"news","duration_sec":6,"articles":[$withImage,$plain]}"""))
        val player = pairAndPlay()
        val picture = java.io.File("stubs/cloud/data/media/news.png").readBytes()
        waitUntil { cached().firstOrNull { it.name == player.imageFile(R.id.newsBg) }?.readBytes()?.contentEquals(picture) == true }
        assertEquals("Taxa estável", player.text(R.id.newsBody))
        assertEquals("Valor", player.text(R.id.newsSource))
        assertTrue(player.shows(R.id.newsQr))
        advance(6_250)
        assertEquals("Final", player.text(R.id.newsTitle))
        assertFalse(player.shows(R.id.newsQr))
        val fallback = (player.findViewById<ImageView>(R.id.newsBg).drawable as BitmapDrawable).bitmap
        assertNull(shadowOf(fallback).createdFromPath)
        assertTrue(fallback.width >= 320)
        val stories = player.findViewById<StoriesProgressView>(R.id.storiesBar)
        assertEquals(1, StoriesProgressView::class.java.getDeclaredField("activeIndex").apply { isAccessible = true }.getInt(stories))
    }

    @Test
    fun tickerBarShowsClockAndRotatesModulesUntilDisabled() {
        val player = pairAndPlay()
        waitUntil { player.shows(R.id.floatingFooter) }
        assertEquals("08:42", player.text(R.id.footerClock))
        assertEquals("AVISO", player.text(R.id.footerModuleLabel))
        assertEquals("Recepção", player.text(R.id.footerModuleSource))
        advance(8_000)
        assertEquals("TEMPO", player.text(R.id.footerModuleLabel))
        assertEquals("Lisboa 21", player.text(R.id.footerModuleValue))
        dash("/dashboard/ticker", """{"enabled":false}""")
        advance(60_000)
        waitUntil { !player.shows(R.id.floatingFooter) }
    }
}
