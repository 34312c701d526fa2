/*
 * Picks a topic theme for a news item and paints a placeholder image in that theme's colors.
 * detect maps the title, body and source to a Theme by substring checks. create draws a bitmap
 * from that Theme's gradient and accent colors, with its label in the corner. The two share
 * nothing beyond the Theme enum, so either can be called alone.
 */
package com.evvonia.vertex.lite

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface

object NewsThemeFallback {

    /**
     * Each theme carries a display label plus three ARGB colors: top and bottom for the background
     * gradient, and accent for the circle and label tint.
     */
    enum class Theme(
        val label: String,
        val top: Int,
        val bottom: Int,
        val accent: Int
    ) {
        POLITICA("Política", 0xFF1E293B.toInt(), 0xFF7C2D12.toInt(), 0xFFFBBF24.toInt()),
        EDUCACAO("Educação", 0xFF0F2744.toInt(), 0xFF0369A1.toInt(), 0xFF7DD3FC.toInt()),
        ESPORTE("Esporte", 0xFF052E16.toInt(), 0xFF15803D.toInt(), 0xFF86EFAC.toInt()),
        ECONOMIA("Economia", 0xFF422006.toInt(), 0xFFB45309.toInt(), 0xFFFCD34D.toInt()),
        MUNDO("Mundo", 0xFF083344.toInt(), 0xFF0E7490.toInt(), 0xFF67E8F9.toInt()),
        SAUDE("Saúde", 0xFF4A044E.toInt(), 0xFF9D174D.toInt(), 0xFFF9A8D4.toInt()),
        TECNOLOGIA("Tecnologia", 0xFF1E1B4B.toInt(), 0xFF6D28D9.toInt(), 0xFFC4B5FD.toInt()),
        GERAL("Notícias", 0xFF111827.toInt(), 0xFF374151.toInt(), 0xFFA78BFA.toInt())
    }

    fun detect(title: String, body: String, source: String = ""): Theme {
        // The combined text includes the source, and lowercasing makes matching case-insensitive;
        // the joining spaces let needles with a trailing space, such as "gol ", match at the end
        // of the title.
        val text = (title + " " + body + " " + source).lowercase()
        val src = source.lowercase()
        // Source names are checked first, so a source containing "sport" yields ESPORTE even for
        // an article about elections.
        when {
            src.contains("espn") || src.contains("lance") || src.contains("ge.globo") ||
                src.contains("sport") -> return Theme.ESPORTE
            src.contains("valor") || src.contains("infomoney") || src.contains("exame") ||
                src.contains("bloomberg") -> return Theme.ECONOMIA
            src.contains("cnn") || src.contains("bbc") || src.contains("reuters") -> return Theme.MUNDO
        }
        when {
            hasAny(text, "eleição", "eleicao", "presidente", "ministro", "congresso", "senado",
                "câmara", "camara", "governo", "deputado", "política", "politica",
                "diplomá", "diploma") -> return Theme.POLITICA
            hasAny(text, "escola", "universidade", "aluno", "educação", "educacao",
                "professor", "enem", "vestibular", "mec ") -> return Theme.EDUCACAO
            hasAny(text, "futebol", "campeonato", "jogador", "gol ", "gols", "olimp",
                "nba", "copa", "brasileirão", "brasileirao", "atlet", "esporte") -> return Theme.ESPORTE
            hasAny(text, "dólar", "dolar", "bolsa", "inflação", "inflacao", "pib",
                "juros", "mercado", "ações", "acoes", "selic", "economia", "banco central") -> return Theme.ECONOMIA
            hasAny(text, "internacional", "eua", "estados unidos", "china", "guerra",
                "ucrânia", "ucrania", "europa", "onu", "mundo", "exterior") -> return Theme.MUNDO
            hasAny(text, "saúde", "saude", "hospital", "médico", "medico", "vacina",
                "covid", "doença", "doenca", "sus ") -> return Theme.SAUDE
            hasAny(text, "tecnologia", "inteligência artificial", "inteligencia artificial",
                "startup", "app ", "digital", "chip", "software") -> return Theme.TECNOLOGIA
        }
        // Text matching no group falls back to the generic theme.
        return Theme.GERAL
    }

    private fun hasAny(text: String, vararg needles: String): Boolean =
        needles.any { text.contains(it) }

    fun create(width: Int, height: Int, theme: Theme): Bitmap {
        // Requested sizes are clamped, so the bitmap can differ from what the caller asked for;
        // 100x100 becomes 320x240, and 4000x3000 becomes 1920x1920.
        val w = width.coerceIn(320, 1920)
        val h = height.coerceIn(240, 1920)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        paint.shader = LinearGradient(
            0f, 0f, w * 0.35f, h.toFloat(),
            theme.top, theme.bottom, Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
        // The shader has to be cleared after each gradient; otherwise the following color fills
        // would still paint with the gradient.
        paint.shader = null

        // The accent circle, at alpha 40, sits in the upper right; for 1280x720 its center is
        // (1049.6, 158.4) with radius 201.6.
        paint.color = Color.argb(40, Color.red(theme.accent), Color.green(theme.accent), Color.blue(theme.accent))
        canvas.drawCircle(w * 0.82f, h * 0.22f, Math.min(w, h) * 0.28f, paint)
        // A faint white wave fills the area under a curve that runs from 55% down on the left to
        // 70% down on the right.
        paint.color = Color.argb(28, 255, 255, 255)
        val wave = Path().apply {
            moveTo(0f, h * 0.55f)
            quadTo(w * 0.4f, h * 0.40f, w.toFloat(), h * 0.70f)
            lineTo(w.toFloat(), h.toFloat())
            lineTo(0f, h.toFloat())
            close()
        }
        canvas.drawPath(wave, paint)

        // A vertical gradient from transparent to mostly opaque black darkens the lower 55% of the
        // image.
        paint.shader = LinearGradient(
            0f, h * 0.45f, 0f, h.toFloat(),
            Color.TRANSPARENT,
            Color.argb(180, 0, 0, 0),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, h * 0.45f, w.toFloat(), h.toFloat(), paint)
        paint.shader = null

        val label = theme.label.uppercase()
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(200, Color.red(theme.accent), Color.green(theme.accent), Color.blue(theme.accent))
            // Text size is 5.5% of the shorter side, at least 28 px; 720 px gives 39.6.
            textSize = Math.max(28f, Math.min(w, h) * 0.055f)
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            letterSpacing = 0.12f
        }
        // The y value is the text baseline, 12% down, and x is 6% in from the left.
        canvas.drawText(label, w * 0.06f, h * 0.12f, labelPaint)

        return bmp
    }
}
