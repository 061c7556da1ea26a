package com.zenvibex.core.audio.medley

import com.zenvibex.core.audio.player.PlaybackState
import com.zenvibex.core.audio.player.PlayerWrapper
import com.zenvibex.core.model.medley.MedleySequence
import com.zenvibex.core.model.medley.TransitionConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Preview highlight duration in milliseconds. */
private const val PREVIEW_HIGHLIGHT_MS = 1000L // 1 second

/**
 * MedleyPlayer ties together playback position tracking, segment transitions
 * and mixer state for medley (multi-song sequence) playback.
 *
 * State flows exposed:
 *   [playbackState]         — current player state (PLAYING, PAUSED, etc.)
 *   [currentPositionMs]     — playback position within the medley
 *   [currentSegmentIndex]   — which segment is currently playing
 *   [totalDurationMs]       — total duration of all segments
 */
class MedleyPlayer(
    val medleyMixer: MedleyMixer,
    private val crossfaderEngine: CrossfaderEngine,
    private val beatMatcher: BeatMatcher,
    private val playerWrapper: PlayerWrapper
) {
    private val _playbackState = MutableStateFlow(PlaybackState.IDLE)
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    private val _currentPositionMs = MutableStateFlow(0L)
    val currentPositionMs: StateFlow<Long> = _currentPositionMs.asStateFlow()

    private val _currentSegmentIndex = MutableStateFlow(0)
    val currentSegmentIndex: StateFlow<Int> = _currentSegmentIndex.asStateFlow()

    private val _totalDurationMs = MutableStateFlow(0L)
    val totalDurationMs: StateFlow<Long> = _totalDurationMs.asStateFlow()

    // Remaining duration in the current audio segment (updated during playback)
    private val _segmentRemainingMs = MutableStateFlow(0L)
    val segmentRemainingMs: StateFlow<Long> = _segmentRemainingMs.asStateFlow()

    // Preview state: which segment is currently being previewed and its cut point
    data class PreviewState(
        val segmentId: String,
        val cutPointMs: Long,
        val isCutIn: Boolean,
        val isActive: Boolean
    )

    private val _previewState = MutableStateFlow<PreviewState?>(null)
    val previewState: StateFlow<PreviewState?> = _previewState.asStateFlow()
    private var previewJob: Job? = null
    private var sequence: MedleySequence? = null
    private var segmentDurations: LongArray = LongArray(0)
    private var currentTransition: TransitionConfig = TransitionConfig()

    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs. Once release() cancels
     * this scope, launches from it never run.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var playJob: Job? = null
    private var pollJob: Job? = null

    /**
     * Prepares the player with a new medley sequence.
     * Resets playback state and loads segment durations.
     */
    fun prepare(medleySequence: MedleySequence) {
        // stop() clears sequence, so it must run before the new sequence is stored, or the new one
        // would be wiped.
        stop()
        this.sequence = medleySequence
        segmentDurations = LongArray(medleySequence.segments.size) { i ->
            val seg = medleySequence.segments[i]
            if (seg.cutOutPointMs > seg.cutInPointMs) {
                seg.cutOutPointMs - seg.cutInPointMs
            } else {
                // Cut points that are unset, equal or reversed give every such segment 30000 ms,
                // so each duration is positive. For example, cut-in 10000 and cut-out 40000 give
                // 30000.
                30_000L // Default segment length if cut points not set
            }
        }
        // This sum is the upper bound that seekTo clamps to, and segmentStartTime adds up the same
        // array.
        _totalDurationMs.value = segmentDurations.sum()
        _currentSegmentIndex.value = 0
        _currentPositionMs.value = 0L
        _segmentRemainingMs.value = 0L
        medleyMixer.reset()
        _playbackState.value = PlaybackState.READY

        // Hand the medley playlist to the player when any segment has a file.
        val filePaths = medleySequence.segments.map { it.filePath }
        // If every segment has an empty path, no playlist is handed over and the player keeps
        // whatever it had.
        if (filePaths.any { it.isNotEmpty() }) {
            playerWrapper.setPlaylist(filePaths)
        }
    }

    /**
     * Starts playback from the current position.
     * Drives the multi-segment transition loop and updates state flows continuously.
     */
    fun play() {
        val seq = sequence ?: return
        if (!seq.isValid) return
        // This guard keeps a second poll loop from starting on top of a running one.
        if (_playbackState.value == PlaybackState.PLAYING) return

        _playbackState.value = PlaybackState.PLAYING

        // Start the medley on the player when the first segment has a file.
        val firstSegment = seq.segments.firstOrNull()
        if (firstSegment != null && firstSegment.filePath.isNotEmpty()) {
            playerWrapper.playMedleySequence(seq)
        }

        // Start polling job to read the player's position and state.
        pollJob = scope.launch {
            pollPlaybackPosition()
        }
    }

    /**
     * Pauses playback.
     */
    fun pause() {
        if (_playbackState.value == PlaybackState.PLAYING) {
            _playbackState.value = PlaybackState.PAUSED
            playerWrapper.pause()
        }
    }

    /**
     * Resumes playback.
     */
    fun resume() {
        if (_playbackState.value == PlaybackState.PAUSED) {
            _playbackState.value = PlaybackState.PLAYING
            playerWrapper.resume()
        }
    }

    /**
     * Stops playback and resets state.
     */
    fun stop() {
        playJob?.cancel()
        playJob = null
        pollJob?.cancel()
        pollJob = null
        previewJob?.cancel()
        previewJob = null
        _previewState.value = null
        _playbackState.value = PlaybackState.IDLE
        _currentPositionMs.value = 0L
        _currentSegmentIndex.value = 0
        _segmentRemainingMs.value = 0L
        medleyMixer.reset()
        playerWrapper.stopPreview()
        // With the sequence cleared, play() and seekTo() do nothing until prepare() runs again.
        sequence = null
    }

    /**
     * Plays a short preview of a segment's audio from a given start position.
     *
     * @param filePath   the audio file path for the song
     * @param startMs    position in the audio file to start at
     * @param durationMs length of the preview clip
     * @param segmentId  ID of the segment being previewed
     * @param cutPointMs the cut-in or cut-out point for this segment
     * @param isCutIn    true for cut-in scrub, false for cut-out scrub
     */
    fun previewSegment(
        filePath: String,
        startMs: Long,
        durationMs: Long,
        segmentId: String,
        cutPointMs: Long,
        isCutIn: Boolean
    ) {
        // Stop any ongoing playback
        playJob?.cancel()
        playJob = null
        pollJob?.cancel()
        pollJob = null
        _playbackState.value = PlaybackState.IDLE
        _segmentRemainingMs.value = 0L

        // Cancel previous preview and start new one
        previewJob?.cancel()
        previewJob = null

        // Set preview state for UI feedback
        _previewState.value = PreviewState(
            segmentId = segmentId,
            cutPointMs = cutPointMs,
            isCutIn = isCutIn,
            isActive = true
        )

        // Start the single-segment preview on the player
        playerWrapper.previewAt(filePath, startMs, durationMs)

        // Auto-clear preview state after playback ends
        previewJob = scope.launch {
            try {
                // Wait for playback to reach completed, idle or error
                playerWrapper.playbackState.first { state ->
                    state == PlaybackState.COMPLETED ||
                    state == PlaybackState.IDLE ||
                    state == PlaybackState.ERROR
                }
                // Mark the preview inactive, then clear it after a second
                _previewState.value = _previewState.value?.copy(isActive = false)
                // The inactive state stays visible for one second before it is cleared. A new
                // preview or stopPreview cancels this wait.
                delay(PREVIEW_HIGHLIGHT_MS)
                _previewState.value = null
            } catch (_: kotlinx.coroutines.CancellationException) {
                // Cancelled — already handled by stopPreview/stop
            }
        }
    }

    /**
     * Stops any active scrub preview immediately.
     */
    fun stopPreview() {
        previewJob?.cancel()
        previewJob = null
        playerWrapper.stopPreview()
        _previewState.value = null
    }

    /**
     * Seeks to a specific position in the full medley.
     */
    fun seekTo(positionMs: Long) {
        if (sequence == null) return
        // A position equal to the total matches no segment in the loop below, so the segment index
        // keeps its old value.
        val clampedPosition = positionMs.coerceIn(0L, _totalDurationMs.value)
        _currentPositionMs.value = clampedPosition
        playerWrapper.seekTo(clampedPosition)

        // Determine which segment contains this position
        var accumulatedMs = 0L
        for (i in segmentDurations.indices) {
            accumulatedMs += segmentDurations[i]
            // The comparison is strict, so a boundary position belongs to the later segment. For
            // durations [30000, 20000], 30000 maps to index 1 and 29999 maps to index 0.
            if (clampedPosition < accumulatedMs) {
                _currentSegmentIndex.value = i
                break
            }
        }
    }

    /**
     * Releases all resources. Call when the player is no longer needed.
     */
    fun release() {
        stop()
        scope.cancel()
    }

    /**
     * Main playback loop that follows the player's playback position and track index,
     * and updates StateFlows. Handles segment transitions and mixer state.
     * Keeps looping while paused without advancing segments.
     *
     * Transition progress is based on segment playback progress
     * (position within segment).
     */
    private suspend fun pollPlaybackPosition() {
        // coroutineScope makes the two collectors children of this call, and it does not return
        // until they finish.
        coroutineScope {
            val tickMs = 50L // Poll every 50ms for smooth UI updates
            val seq = sequence ?: return@coroutineScope

            // Collect the player's position and track index flows in parallel.
            val positionJob = launch {
                try {
                    playerWrapper.currentPosition.collect { pos ->
                        _currentPositionMs.value = pos
                    }
                } catch (e: kotlinx.coroutines.CancellationException) {
                    // Cancellation is rethrown so the cancel in the finally block takes effect.
                    // Any other error silently ends that collection.
                    throw e
                } catch (_: Exception) {
                    // Ignore errors during shutdown
                }
            }
            val trackIndexJob = launch {
                try {
                    playerWrapper.currentTrackIndex.collect { index ->
                        if (index >= 0 && index < seq.segments.size) {
                            _currentSegmentIndex.value = index
                        }
                    }
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // Ignore errors during shutdown
                }
            }

            try {
                while (isActive) {
                    // Don't auto-advance segments when paused/stopped
                    if (_playbackState.value != PlaybackState.PLAYING) {
                        delay(tickMs)
                        continue
                    }

                    val segmentIndex = _currentSegmentIndex.value

                    // The medley ends when the player has played all segments or has failed.
                    val playerState = playerWrapper.playbackState.value
                    if (playerState == PlaybackState.COMPLETED || playerState == PlaybackState.ERROR) {
                        _segmentRemainingMs.value = 0L
                        _playbackState.value = playerState
                        break
                    }

                    // This position is treated as medley-wide, so the segment start is subtracted
                    // below.
                    val position = _currentPositionMs.value
                    val currentSegment = seq.segments[segmentIndex]
                    val currentSegDuration = segmentDurations[segmentIndex]

                    // Calculate segment-relative progress from the player's position
                    val segStart = segmentStartTime(segmentIndex)
                    val segRelativeProgress = if (currentSegDuration > 0) {
                        ((position - segStart).toFloat() / currentSegDuration).coerceIn(0f, 1f)
                    } else {
                        1f
                    }

                    // Update remaining duration in current segment
                    val segmentElapsedMs = position - segStart
                    // For example, a segment starting at 30000 with duration 20000, at position
                    // 45000, has 5000 ms remaining. A position before the segment start can give
                    // more than the full duration.
                    _segmentRemainingMs.value = (currentSegDuration - segmentElapsedMs).coerceAtLeast(0L)

                    // Trigger crossfade transition near end of current segment
                    // using segment playback progress.
                    val transitionThreshold = 0.7f
                    // A transition starts after 70% of the segment has played and only when a next
                    // segment exists, so the last segment never crossfades out.
                    if (!medleyMixer.state.isTransitioning && segRelativeProgress > transitionThreshold && segmentIndex + 1 < seq.segments.size) {
                        currentTransition = currentSegment.transitionOut
                        medleyMixer.startTransition(currentTransition)
                    }

                    // During transition, update crossfader progress based on playback position
                    if (medleyMixer.state.isTransitioning) {
                        // This maps segment progress 0.7..1.0 onto 0..1. For example, 0.85 gives
                        // 0.15 / 0.3 = 0.5.
                        val transitionProgress = ((segRelativeProgress - transitionThreshold) / (1f - transitionThreshold)).coerceIn(0f, 1f)
                        medleyMixer.updateTransitionProgress(transitionProgress)

                        // Complete transition when near end of current segment
                        if (transitionProgress >= 1f) {
                            medleyMixer.advanceToNextSegment(segmentIndex + 1)
                        }
                    }

                    delay(tickMs)
                }
            } finally {
                // Stop the flow collection jobs
                positionJob.cancel()
                trackIndexJob.cancel()
            }
        }
    }

    private fun segmentStartTime(index: Int): Long {
        var start = 0L
        // The cap keeps an index past the end from reading outside the array. Such an index
        // returns the total duration.
        for (i in 0 until index.coerceAtMost(segmentDurations.size)) {
            start += segmentDurations[i]
        }
        return start
    }
}
