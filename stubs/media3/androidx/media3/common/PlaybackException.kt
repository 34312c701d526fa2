// Stand-in for androidx.media3 (not served by the registries here): only what the app calls.
package androidx.media3.common

class PlaybackException(message: String?) : Exception(message)
