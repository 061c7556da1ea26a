/*
 * Lists the lifecycle phases a player reports, including analysis and error.
 */
package com.zenvibex.core.audio.player

enum class PlaybackState {
    IDLE, ANALYZING, READY, PLAYING, PAUSED, COMPLETED, ERROR
}
