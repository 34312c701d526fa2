package com.evvonia.vertex.lite

/** One key→value line in a [TickerModule.rows] panel. */
data class TickerRow(
    val name: String = "",
    val value: String = "",
    val delta: String? = null,
    val deltaDir: String = "flat",
    val severity: String = "",
    val km: Int? = null,
    val text: String = "",
    val summary: Boolean = false
)
