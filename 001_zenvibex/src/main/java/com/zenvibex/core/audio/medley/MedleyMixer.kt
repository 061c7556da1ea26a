package com.zenvibex.core.audio.medley

import com.zenvibex.core.audio.medley.scoring.StreamingPcmLoader
import com.zenvibex.core.model.medley.TransitionConfig
import com.zenvibex.core.model.medley.TransitionType

/**
 * Mixes two channels (Channel A = current outgoing segment, Channel B = incoming segment)
 * into a single output sample stream for a medley transition.
 *
 * Per-segment PCM decode/cache is owned by a [com.zenvibex.core.audio.medley.scoring.StreamingPcmLoader].
 * Callers populate and read the streaming loader directly (see [getCachedPcm]).
 *
 * During non-transitioning phases, only Channel A is played (at [MixerState.channelAGain]).
 * During transitions, both channels are blended according to [TransitionConfig.type].
 *
 * Uses [CrossfaderEngine] for actual blending calculations.
 */
class MedleyMixer(
    private val crossfaderEngine: CrossfaderEngine,
    private val streamingLoader: StreamingPcmLoader? = null,
) {
    // ── State ──

    /**
     * Immutable snapshot of current mixer state for external observation.
     *
     * @property isTransitioning Whether a transition is currently in progress.
     * @property transitionProgress Blend position: 0.0 = Channel A only, 1.0 = Channel B only.
     * @property currentSegmentIndex Index of the active "to" segment.
     * @property transitionConfig The config driving the active transition (if any).
     * @property channelAGain Current gain applied to Channel A (0.0–1.0).
     * @property channelBGain Current gain applied to Channel B (0.0–1.0).
     */
    data class MixerState(
        val isTransitioning: Boolean = false,
        val transitionProgress: Float = 0f,
        val currentSegmentIndex: Int = 0,
        val transitionConfig: TransitionConfig = TransitionConfig(),
        val channelAGain: Float = 1f,
        val channelBGain: Float = 0f,
    )

    /**
     * State is replaced wholesale with copy(), never mutated in place, so a value read from state
     * stays internally consistent.
     */
    private var _state = MixerState()
    val state: MixerState get() = _state

    // ── Public API ──

    /**
     * Generate one mixed frame buffer.
     *
     * @param channelAPcm Current outgoing segment PCM samples.
     * @param channelBPcm Incoming segment PCM samples (used during transitions), already shifted by
     *   the transition's phase offset: the caller applies it once per transition, as
     *   [MedleyExporter] does, so no buffer is shifted again here.
     * @return Mixed PCM samples for this frame.
     */
    fun mixFrame(channelAPcm: FloatArray, channelBPcm: FloatArray): FloatArray {
        // Every path returns a fresh array, never the caller's channelAPcm.
        return if (_state.isTransitioning) {
            mixTransitionFrame(channelAPcm, channelBPcm)
        } else {
            // No transition — play only Channel A
            applyGain(channelAPcm, _state.channelAGain)
        }
    }

    /**
     * Start a transition between channels.
     * Both channels run at full gain (1.0); the blend position comes only from
     * [updateTransitionProgress] (0.0 = pure A, 1.0 = pure B).
     */
    fun startTransition(config: TransitionConfig) {
        // Gains are forced to 1 because the blend comes only from progress; gains set earlier with
        // setChannelGains are overwritten here.
        _state = _state.copy(
            isTransitioning = true,
            transitionProgress = 0f,
            transitionConfig = config,
            channelAGain = 1f,
            channelBGain = 1f,
        )
    }

    /**
     * Update transition blend progress (0.0 = Channel A, 1.0 = Channel B).
     *
     * @param progress Value between 0.0 and 1.0.
     */
    fun updateTransitionProgress(progress: Float) {
        // Out-of-range input is clamped, so 1.2 becomes 1.0 and -0.3 becomes 0.0.
        _state = _state.copy(transitionProgress = progress.coerceIn(0f, 1f))
    }

    /**
     * End the current transition. Channel B takes over as the primary channel.
     * After this call, only Channel B should be mixed (Channel A's PCM can be released).
     */
    fun endTransition() {
        // With isTransitioning false and channelAGain 1, mixFrame plays only Channel A at full
        // gain, so the caller must swap the buffers to hear B.
        _state = _state.copy(
            isTransitioning = false,
            transitionProgress = 1f,
            channelAGain = 1f,
            channelBGain = 0f,
        )
        // Note: caller should swap channel A/B buffers after this
    }

    /**
     * Advance to the next segment after transition ends.
     * The segment-advancing bookkeeping is pure state reset; the per-segment PCM
     * cache is owned and evicted by [streamingLoader], not here.
     *
     * @param newIndex The index of the segment that is now Channel A.
     */
    fun advanceToNextSegment(newIndex: Int) {
        // Progress goes back to 0 here, unlike endTransition, which leaves it at 1.
        _state = _state.copy(
            isTransitioning = false,
            transitionProgress = 0f,
            currentSegmentIndex = newIndex,
            channelAGain = 1f,
            channelBGain = 0f,
        )
    }

    /**
     * Update individual channel gains directly (advanced use).
     *
     * @param channelA Gain for Channel A (0.0–1.0).
     * @param channelB Gain for Channel B (0.0–1.0).
     */
    fun setChannelGains(channelA: Float, channelB: Float) {
        // Both gains are clamped to 0–1, so 1.5 becomes 1.0.
        _state = _state.copy(
            channelAGain = channelA.coerceIn(0f, 1f),
            channelBGain = channelB.coerceIn(0f, 1f),
        )
    }

    /**
     * Reset all state. Does not clear the streaming PCM cache (that is owned by
     * [streamingLoader]).
     */
    fun reset() {
        _state = MixerState()
    }

    /**
     * Return a decoded PCM for [index] from the streaming loader cache.
     * Returns null if no loader is attached or the index is not cached.
     */
    suspend fun getCachedPcm(index: Int, filePath: String): FloatArray? =
        streamingLoader?.getCachedPcm(index, filePath)

    // ── Internal ──

    private fun mixTransitionFrame(channelAPcm: FloatArray, channelBPcm: FloatArray): FloatArray {
        // An empty Channel B plays A at channelAGain, which is 1 after startTransition.
        val hasB = channelBPcm.isNotEmpty()
        if (!hasB) {
            // Fallback: Channel B has no PCM yet — play only A
            return applyGain(channelAPcm, _state.channelAGain)
        }

        return when (_state.transitionConfig.type) {
            TransitionType.HARD_CUT -> {
                // Hard cut: switch at 50% progress (no crossfade)
                if (_state.transitionProgress < 0.5f) {
                    applyGain(channelAPcm, _state.channelAGain)
                } else {
                    // This uses channelBGain, which startTransition sets to 1; a zero gain here
                    // produces silence.
                    applyGain(channelBPcm, _state.channelBGain)
                }
            }
            else -> {
                // Delegate to CrossfaderEngine for all other transitions
                crossfaderEngine.processFrame(
                    outgoing = channelAPcm,
                    incoming = channelBPcm,
                    progress = _state.transitionProgress,
                    config = _state.transitionConfig,
                )
            }
        }
    }

    private fun applyGain(pcm: FloatArray, gain: Float): FloatArray {
        // Copies even at unity gain, so writes to the result never reach the source buffer.
        if (gain == 1.0f) return pcm.copyOf()
        // Returns at least SILENCE_FRAME_SIZE zeros, so an empty input yields 512 zeros rather
        // than an empty array.
        if (gain == 0.0f || pcm.isEmpty()) return FloatArray(pcm.size.coerceAtLeast(SILENCE_FRAME_SIZE))
        // Results are clamped to ±MAX_GAIN, so gain can never push a sample past ±1.0.
        return FloatArray(pcm.size) { i ->
            (pcm[i] * gain).coerceIn(-MAX_GAIN, MAX_GAIN)
        }
    }

    companion object {
        const val BUFFER_SIZE = 2048

        /** Sample ceiling used when clamping gained PCM. */
        private const val MAX_GAIN = 1.0f

        /** Size of a silence buffer when mixing with no PCM data. */
        private const val SILENCE_FRAME_SIZE = 512
    }
}
