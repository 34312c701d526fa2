package com.evvonia.vertex.lite

/**
 * temporary defaults to false, so callers that omit it get a regular playlist.
 */
data class PlaylistPayload(
    val id: Int,
    val name: String,
    val items: List<PlaylistItem>,
    val temporary: Boolean = false,
)
