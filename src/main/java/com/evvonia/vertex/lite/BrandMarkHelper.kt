/*
 * Sizes and positions a brand mark over video, scaling it from the display's short edge. apply
 * resizes the logo view and scales four optional text labels, lifting two of them by a fraction of
 * the logo height. centerWithTopBias separately centers the whole mark inside a FrameLayout, using
 * a bottom margin to push it upward.
 */
package com.evvonia.vertex.lite

import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * Marca sobre o vídeo com tamanho proporcional à menor dimensão da tela.
 */
object BrandMarkHelper {

    fun apply(root: View, metrics: DisplayMetrics = root.resources.displayMetrics) {
        val shortEdge = minOf(metrics.widthPixels, metrics.heightPixels)
        val density = metrics.density

        // Without the logo view nothing is changed, not even the labels.
        val logo = root.findViewById<ImageView?>(R.id.brandLogo) ?: return
        // Logo width is 38% of the short edge, kept between 140 and 420 dp; e.g. a 1080 px short
        // edge at density 2 gives 410 px, which is inside 280..840.
        val logoWidth = (shortEdge * 0.38f).toInt().coerceIn((140f * density).toInt(), (420f * density).toInt())
        // Height keeps a 1254:500 width-to-height ratio, so 410 px wide gives 163 px, and it is
        // never below 1.
        val logoHeight = (logoWidth * 500 / 1254).coerceAtLeast(1)
        val logoParams: ViewGroup.LayoutParams = logo.layoutParams
        logoParams.width = logoWidth
        logoParams.height = logoHeight
        logo.layoutParams = logoParams

        // Label sizes are sp values derived from the short edge in dp; 1080 px at density 2 is 540
        // dp, and times 0.055 that gives 29.7.
        val labelDp = (shortEdge / density * 0.055f).coerceIn(28f, 48f)
        val swooshLift = logoHeight * 0.36f

        root.findViewById<TextView?>(R.id.brandPlayerLabel)?.apply {
            textSize = labelDp
            translationY = swooshLift
        }
        root.findViewById<TextView?>(R.id.brandSeparator)?.apply {
            textSize = labelDp * 0.85f
            translationY = swooshLift
        }
        root.findViewById<TextView?>(R.id.brandEdgeLabel)?.apply {
            textSize = (shortEdge / density * 0.022f).coerceIn(12f, 18f)
        }
        root.findViewById<TextView?>(R.id.brandLiteTag)?.apply {
            textSize = (shortEdge / density * 0.018f).coerceIn(11f, 15f)
        }
    }

    /**
     * Centraliza a marca com leve ajuste para cima (margem inferior
     * proporcional à altura).
     */
    fun centerWithTopBias(brand: View, heightPx: Int, biasFraction: Float = 0.10f) {
        // Only FrameLayout params are changed; with other layout params the view is left
        // untouched. A 1080 px height with the default 0.10 gives a 108 px bottom margin, shifting
        // the centered mark up.
        val bias = (heightPx * biasFraction).toInt()
        (brand.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            lp.gravity = Gravity.CENTER
            lp.bottomMargin = bias
            brand.layoutParams = lp
        }
    }
}
