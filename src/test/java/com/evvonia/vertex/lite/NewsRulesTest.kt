package com.evvonia.vertex.lite

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NewsRulesTest {

    @Test
    fun themeDetectionOrder() {
        // The source wins over the words.
        assertEquals(NewsThemeFallback.Theme.ESPORTE, NewsThemeFallback.detect("Presidente fala", "", "ESPN"))
        // The first matching group wins.
        assertEquals(NewsThemeFallback.Theme.POLITICA, NewsThemeFallback.detect("Presidente vê futebol", ""))
        assertEquals(NewsThemeFallback.Theme.GERAL, NewsThemeFallback.detect("Sem tema", "nada aqui"))
    }

    @Test
    fun qrOnlyForHttpLinks() {
        assertNull(QrHelper.encode("ftp://files.example/a"))
    }
}
