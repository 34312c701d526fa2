package com.evvonia.vertex.lite

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Thin instagram-stories style segmented progress bar — one segment
 * per item.
 */
class StoriesProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x55FFFFFF }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFA78BFA.toInt() }
    private val donePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF8B5CF6.toInt() }

    private var segmentCount = 0
    private var activeIndex = 0
    private var progress = 0f       // 0..1 across the active segment
    private val rect = RectF()
    private val gapPx = dp(3f)
    private val barH = dp(3f)

    fun setup(count: Int, active: Int = 0) {
        segmentCount = maxOf(0, count)
        // With count 0 the upper bound is clamped to 0, so coerceIn always gets a valid range and
        // activeIndex becomes 0.
        activeIndex = active.coerceIn(0, maxOf(0, segmentCount - 1))
        progress = 0f
        visibility = if (segmentCount <= 0) GONE else VISIBLE
        invalidate()
    }

    fun setActive(index: Int, fraction: Float) {
        if (segmentCount <= 0) return
        activeIndex = index.coerceIn(0, segmentCount - 1)
        progress = fraction.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (segmentCount <= 0) return
        val totalGap = gapPx * (segmentCount - 1).coerceAtLeast(0)
        // Gaps go only between segments. For example, width 300 px, 4 segments and 9 px gaps give
        // (300 − 27) / 4 = 68.25 px per segment.
        val segW = ((width - totalGap) / segmentCount).coerceAtLeast(1f)
        val top = (height - barH) / 2f
        var x = 0f
        for (i in 0 until segmentCount) {
            rect.set(x, top, x + segW, top + barH)
            // Track (always full width, dim).
            canvas.drawRoundRect(rect, barH, barH, trackPaint)
            when {
                // Segments before the active one are drawn fully filled in the done colour.
                i < activeIndex -> canvas.drawRoundRect(rect, barH, barH, donePaint)
                // Nothing is drawn at progress 0, so a fresh segment shows no sliver of rounded
                // fill.
                i == activeIndex && progress > 0f -> {
                    // Shrink the rect to the filled fraction; rect.set resets it on the next
                    // iteration.
                    rect.right = x + (segW * progress)
                    canvas.drawRoundRect(rect, barH, barH, fillPaint)
                }
            }
            x += segW + gapPx
        }
    }

    private fun dp(v: Float) = v * resources.displayMetrics.density
}
