/*
 * Models player notifications as a sealed hierarchy, so exhaustive when expressions over
 * PlayerEvent need no else branch.
 */
package com.zenvibex.core.audio.player

sealed class PlayerEvent {
    data class StateChanged(val state: PlaybackState) : PlayerEvent()
    data class PositionChanged(val positionMs: Long) : PlayerEvent()
    data class DurationChanged(val durationMs: Long) : PlayerEvent()
    data class BufferedPercentage(val percent: Int) : PlayerEvent()
    data class Error(val exception: Throwable) : PlayerEvent()
    data class TrackLoaded(val title: String, val index: Int) : PlayerEvent()
    /**
     * Carries no payload, so one shared instance serves every emission.
     */
    data object PlaylistCompleted : PlayerEvent()
}
