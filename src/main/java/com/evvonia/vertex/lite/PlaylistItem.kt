/*
 * Describes one playlist entry, either a downloadable file or a container whose slides nest
 * further items; every field has a default, so partial payloads still construct.
 */
package com.evvonia.vertex.lite

data class PlaylistItem(
    val mediaId: Int = 0,
    val filename: String = "",
    val mimeType: String = "",
    val sha256: String = "",
    val durationSec: Int = 10,
    val downloadUrl: String = "",
    val itemType: String = "media",
    val carouselId: Int? = null,
    val newsWidgetId: Int? = null,
    val zoneWidgetId: Int? = null,
    val title: String = "",
    val slides: List<PlaylistItem> = emptyList(),
    val headlines: List<String> = emptyList(),
    val articles: List<NewsArticle> = emptyList(),
    val templateId: String = "",
    val displayMode: String = "single",
    val progressSegments: Int = 0,
    val html: String = ""
) {
    /**
     * True only for "media" or "pdf" items with a non-blank downloadUrl; a "pdf" with a blank URL
     * gives false.
     */
    val needsDownload: Boolean
        get() = itemType in setOf("media", "pdf") && downloadUrl.isNotBlank()
}
