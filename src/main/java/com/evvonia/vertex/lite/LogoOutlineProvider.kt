/*
 * Clips a view to an oval filling its bounds, falling back to the given size for any width or
 * height not laid out yet.
 */
package com.evvonia.vertex.lite

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class LogoOutlineProvider(private val size: Int) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        val w = if (view.width > 0) view.width else size
        val h = if (view.height > 0) view.height else size
        outline.setOval(0, 0, w, h)
    }
}
