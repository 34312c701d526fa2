/*
 * Describes one screen zone by percentage geometry, widget name and optional playlist.
 */
package com.evvonia.vertex.lite

data class LayoutZone(
    val id: String,
    val role: String,
    val xPct: Double,
    val yPct: Double,
    val wPct: Double,
    val hPct: Double,
    val widget: String,
    val playlist: PlaylistPayload? = null
)
