package com.evvonia.vertex.lite

/**
 * Screen layout: an id, an orientation and the zones it is split into.
 */
data class ScreenLayout(
    val id: String,
    /** Screen orientation; defaults to "landscape". */
    val orientation: String = "landscape",
    val zones: List<LayoutZone>,
)
