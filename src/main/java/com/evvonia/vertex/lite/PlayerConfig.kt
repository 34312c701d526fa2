/*
 * Holds one player configuration snapshot: entitlement, sync version, optional playlist and
 * layout, display assets, plus a 30-second default heartbeat and "active" default publication
 * status.
 */
package com.evvonia.vertex.lite

data class PlayerConfig(
    val entitlement: String,
    val syncVersion: Int,
    val playlist: PlaylistPayload?,
    val message: String? = null,
    val idleImageUrl: String? = null,
    val brandLogoUrl: String? = null,
    val manualOverride: Boolean = false,
    val layout: ScreenLayout? = null,
    val heartbeatIntervalSec: Int = 30,
    val publicationStatus: String = "active",
    val scheduleInvalidated: Boolean = false
)
