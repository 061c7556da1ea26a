package com.zenvibex.core.audio.effect

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ReverbEffect : AudioEffect {

    private val _currentPreset = MutableStateFlow(ReverbPreset.OFF)
    val currentPreset: StateFlow<ReverbPreset> = _currentPreset.asStateFlow()

    private var _enabled = false

    override var isEnabled: Boolean
        get() = _enabled
        set(value) {
            _enabled = value
            // Disabling always reports OFF, and re-enabling does not restore the earlier preset.
            if (!value) _currentPreset.value = ReverbPreset.OFF
        }

    private val combDelayLines = Array(4) { FloatArray(MAX_DELAY_LENGTH) }
    private val combIndices = IntArray(4)
    /**
     * All zero until a preset is chosen, so the comb lines start without feedback.
     */
    private val combFeedback = FloatArray(4)
    /**
     * Lengths in samples. Each index wraps at its length, so no length may exceed
     * MAX_DELAY_LENGTH.
     */
    private val combDelays = intArrayOf(1600, 1800, 2000, 2200)

    private val allPassDelayLines = Array(2) { FloatArray(MAX_DELAY_LENGTH) }
    private val allPassIndices = IntArray(2)
    private val allPassDelays = intArrayOf(600, 800)

    private var wetMix = 0.3f
    private var sampleRate = DEFAULT_SAMPLE_RATE

    override fun reset() {
        combDelayLines.forEach { it.fill(0f) }
        allPassDelayLines.forEach { it.fill(0f) }
        combIndices.fill(0)
        allPassIndices.fill(0)
    }

    override fun process(input: FloatArray): FloatArray {
        if (!_enabled) return input
        val output = FloatArray(input.size)

        for (i in input.indices) {
            var sample = input[i]

            // 4 comb filters, each fed the running sample
            for (ci in 0 until 4) {
                val delayLine = combDelayLines[ci]
                val idx = combIndices[ci]
                val delayed = delayLine[idx]
                // The combs are cascaded: each adds half its delayed output to the running sample,
                // which then feeds the next comb.
                delayLine[idx] = sample + delayed * combFeedback[ci]
                sample += delayed * 0.5f
                combIndices[ci] = (idx + 1) % combDelays[ci]
            }

            // 2 allpass in series
            for (ai in 0 until 2) {
                val delayLine = allPassDelayLines[ai]
                val idx = allPassIndices[ai]
                val delayed = delayLine[idx]
                delayLine[idx] = sample + delayed * 0.5f
                // Allpass with gain 0.5: store input plus half the echo, emit the echo minus half
                // the input.
                sample = delayed - sample * 0.5f
                allPassIndices[ai] = (idx + 1) % allPassDelays[ai]
            }

            // Dry/wet blend; wetMix 0.35 keeps 65% of the dry sample.
            val mixed = input[i] * (1f - wetMix) + sample * wetMix
            output[i] = softLimit(mixed)
        }
        return output
    }

    private fun softLimit(x: Float): Float {
        // Values within ±0.8 pass unchanged. Beyond that, tanh bends the excess toward ±1. For
        // 1.2, the excess is 0.4 and the headroom 0.2, so 0.8 + 0.2·tanh(2) ≈ 0.993.
        if (x in -SOFT_CLIP_THRESHOLD..SOFT_CLIP_THRESHOLD) return x
        val excess = kotlin.math.abs(x) - SOFT_CLIP_THRESHOLD
        val headroom = 1f - SOFT_CLIP_THRESHOLD
        val sign = if (x > 0f) 1f else -1f
        return sign * (SOFT_CLIP_THRESHOLD + headroom * kotlin.math.tanh(excess / headroom))
    }

    fun setPreset(preset: ReverbPreset) {
        _currentPreset.value = preset
        _enabled = preset != ReverbPreset.OFF
        // Clears the lines and rewinds the indices to zero before the new lengths apply, so no
        // index is left beyond a shorter length.
        reset()

        when (preset) {
            ReverbPreset.OFF -> _enabled = false
            ReverbPreset.HALL -> {
                wetMix = 0.35f
                // Milliseconds to samples: 48000 × 35 / 1000 = 1680.
                combDelays[0] = sampleRate * 35 / 1000
                combDelays[1] = sampleRate * 40 / 1000
                combDelays[2] = sampleRate * 45 / 1000
                combDelays[3] = sampleRate * 50 / 1000
                combFeedback.fill(HALL_COMB_FEEDBACK)
                allPassDelays[0] = sampleRate * 5 / 1000
                allPassDelays[1] = sampleRate * 7 / 1000
            }
            ReverbPreset.ROOM -> {
                wetMix = 0.25f
                combDelays[0] = sampleRate * 20 / 1000
                combDelays[1] = sampleRate * 24 / 1000
                combDelays[2] = sampleRate * 28 / 1000
                combDelays[3] = sampleRate * 32 / 1000
                combFeedback.fill(ROOM_COMB_FEEDBACK)
                allPassDelays[0] = sampleRate * 3 / 1000
                allPassDelays[1] = sampleRate * 4 / 1000
            }
            ReverbPreset.METAL -> {
                wetMix = 0.35f
                combDelays[0] = sampleRate * 8 / 1000
                combDelays[1] = sampleRate * 10 / 1000
                combDelays[2] = sampleRate * 12 / 1000
                combDelays[3] = sampleRate * 14 / 1000
                combFeedback.fill(METAL_COMB_FEEDBACK)
                allPassDelays[0] = sampleRate * 2 / 1000
                allPassDelays[1] = sampleRate * 3 / 1000
            }
        }
    }

    /**
     * Applies only at the next setPreset, where delay lengths are computed. Non-positive rates are
     * ignored.
     */
    fun setSampleRate(rate: Int) {
        if (rate > 0) sampleRate = rate
    }

    companion object {
        private const val MAX_DELAY_LENGTH = 9600
        private const val DEFAULT_SAMPLE_RATE = 48000
        private const val SOFT_CLIP_THRESHOLD = 0.8f
        private const val HALL_COMB_FEEDBACK = 0.6f
        private const val ROOM_COMB_FEEDBACK = 0.55f
        private const val METAL_COMB_FEEDBACK = 0.58f
    }
}
