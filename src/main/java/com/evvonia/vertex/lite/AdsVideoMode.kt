/*
 * Enumerates two playback modes for ad video, with no extra data attached.
 */
package com.evvonia.vertex.lite

enum class AdsVideoMode {
    DUAL,
    ZONE_B_PRIORITY
}
