package com.evvonia.vertex.lite

/**
 * The full view-model the desk ticker bar consumes. One object in, the
 * whole bar out.
 */
data class TickerPayload(
    val items: List<TickerModule> = emptyList(),   // the rotating modules, in rail order
    val clockText: String = "",                    // e.g. "8:42 PM"
    val logoMode: String = "vertex",
    val logoUrl: String? = null,
    val rotateSec: Int = 12,
    val enabled: Boolean = false
)
