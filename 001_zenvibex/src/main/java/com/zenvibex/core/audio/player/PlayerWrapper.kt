package com.zenvibex.core.audio.player

import com.zenvibex.core.audio.effect.ReverbPreset
import com.zenvibex.core.model.medley.MedleySequence
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * State is held in StateFlows, which always carry a current value. One-off notifications such as
 * Error or PlaylistCompleted arrive only through events.
 */
interface PlayerWrapper {
    val playbackState: StateFlow<PlaybackState>
    val currentPosition: StateFlow<Long>
    val duration: StateFlow<Long>
    val bufferedPercent: StateFlow<Int>
    val currentTrackIndex: StateFlow<Int>
    val events: Flow<PlayerEvent>

    fun play(filePath: String, title: String = "")
    fun playIndex(index: Int)
    fun pause()
    fun resume()
    fun togglePlayPause()
    fun seekTo(positionMs: Long)
    fun setPlaylist(filePaths: List<String>)
    fun release()

    /**
     * Plays a preview of [durationMs] beginning at [startMs].
     */
    fun previewAt(filePath: String, startMs: Long, durationMs: Long) {
        // Default: no-op — concrete implementations override.
    }

    fun stopPreview() {
        // Default: no-op — concrete implementations override.
    }

    /**
     * Play a medley sequence with automatic segment cut and transition handling.
     * The default implementation sets the playlist to the segment file paths
     * and uses the existing sequential playback. Platform-specific players
     * override this to apply per-segment cut points and transitions.
     */
    fun playMedleySequence(sequence: MedleySequence) {
        // Cut points and transitions are ignored here, so each segment's whole file plays in
        // order. A path listed twice plays twice.
        val paths = sequence.segments.map { it.filePath }
        setPlaylist(paths)
        // Always restarts from the first segment, whatever the current track index.
        playIndex(0)
    }

    /**
     * Play a dual-track file (original + accompaniment) with independent
     * volume control. Default implementation plays the accompaniment path only.
     * Concrete players override to mix both tracks.
     */
    fun playDualTrack(originalPath: String, accompanimentPath: String, title: String = "") {
        play(accompanimentPath, title)
    }

    /**
     * Set per-track volume multipliers. Default implementation is a no-op
     * because single-track players cannot control independent tracks.
     */
    fun setTrackVolumes(vocalGain: Float, accompanimentGain: Float) {
        // No-op for single-track players.
    }

    /**
     * Adjust playback speed and pitch during playback. Default implementation is a no-op;
     * concrete players override to apply DSP.
     */
    fun setPlaybackParameters(speed: Float, pitchSemitones: Float) {
        // No-op for players that don't support real-time DSP.
    }

    /**
     * Set the real-time reverb preset. Default implementation is a no-op;
     * concrete players override to apply reverb.
     */
    fun setReverbPreset(preset: ReverbPreset) {
        // No-op for players that don't support reverb.
    }

    /**
     * Whether this player supports sample-accurate loop playback.
     */
    fun isLoopingSupported(): Boolean = false

    /**
     * Returns true if the engine has a loop region active and is currently
     * running the loop playback feed loop.
     */
    fun isLoopingActive(): Boolean = false

    /**
     * Starts sample-accurate loop playback from [startMs] to [endMs].
     * Fall back to [play] + [seekTo] if not supported by this implementation.
     */
    fun playLooping(filePath: String, startMs: Long, endMs: Long) {
        // seekTo runs after play so it applies to the file just loaded. endMs is never enforced,
        // so playback continues past it without looping.
        play(filePath)
        seekTo(startMs)
    }

    /**
     * Stops loop playback and restores normal playback semantics.
     */
    fun stopLooping() {
        // no-op for implementations that don't support looping
    }
}
