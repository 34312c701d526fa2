package com.evvonia.vertex.lite

/**
 * One rotating module. Exactly one representation is filled, keyed by [type]:
 *  - marquee : [text] is an already-formatted scrolling line.
 *  - panel   : [rows] is a structured key→value block.
 *  - weather : [cities] city tiles.
 *  - news / notes : [items] bullet strings.
 */
data class TickerModule(
    val type: String,
    val label: String = "",
    val icon: String = "",
    val text: String = "",
    val city: String = "",
    val tempC: Int? = null,
    val high: Int? = null,
    val low: Int? = null,
    val iconKey: String = "cloud",
    val source: String = "",
    val display: String = "marquee",  // how this module is rendered (default marquee)
    val rows: List<TickerRow> = emptyList(),
    val items: List<String> = emptyList(),
    val cities: List<WeatherCity> = emptyList(),
    val summary: String = "",         // traffic: summary line
    val totalKm: Int? = null,         // traffic: total congestion km
    val lightKm: Int? = null,         // traffic: light km
    val moderateKm: Int? = null,      // traffic: moderate km
    val heavyKm: Int? = null,         // traffic: heavy km
    val ok: Boolean = true,            // false → this module errored
)
