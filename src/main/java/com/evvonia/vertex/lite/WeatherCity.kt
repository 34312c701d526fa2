package com.evvonia.vertex.lite

/** Weather data for a single city. */
data class WeatherCity(
    val city: String = "",
    val tempC: Int? = null,
    val high: Int? = null,
    val low: Int? = null,
    val iconKey: String = "cloud",
    val ok: Boolean = true,
)
