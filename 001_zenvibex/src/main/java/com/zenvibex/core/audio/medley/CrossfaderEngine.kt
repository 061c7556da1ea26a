/*
 * Mixes two PCM frames into one output frame for a medley transition. The mix style (crossfade,
 * hard cut or beat match) comes from the config type, and progress is clamped to 0..1 first.
 * processFrame sizes the output to the longer input, never below 2048 samples, and hands it to one
 * private mixer. Crossfade mixing and precomputeGainCurve both take their outgoing/incoming gains
 * from calculateGains. Every mixer passes its result through tanh and clamps it to -1..1, and beat
 * alignment is delegated to the injected BeatMatcher, whose phase offset can be passed back into
 * processFrame.
 */
package com.zenvibex.core.audio.medley

import com.zenvibex.core.model.medley.TransitionConfig
import com.zenvibex.core.model.medley.TransitionCurve
import com.zenvibex.core.model.medley.TransitionType
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.tanh

class CrossfaderEngine(
    private val beatMatcher: BeatMatcher
) {
    companion object {
        private const val FRAME_SIZE = 2048
        private const val BEAT_MATCH_GAIN = 0.7f
        /**
         * Integer math gives 5 * 44100 / 1000 = 220 samples per micro-fade in processHardCut,
         * whatever the real stream rate is.
         */
        private const val MICRO_FADE_MS = 5L
        private const val MICRO_FADE_SAMPLE_RATE = 44100
        /**
         * The click-avoiding micro-fade runs only when progress lands within 0.001 of 0.5, so a
         * frame whose progress skips past that window cuts straight from outgoing to incoming.
         */
        private const val MICRO_FADE_PROGRESS_EPSILON = 0.001f
    }

    /**
     * Per-sample gain tables from precomputeGainCurve; both arrays have exactly totalSamples
     * entries.
     */
    data class TransitionCurveData(
        val outGain: FloatArray,
        val inGain: FloatArray,
        val totalSamples: Int
    )

    @JvmOverloads
    fun processFrame(
        outgoing: FloatArray,
        incoming: FloatArray,
        progress: Float,
        config: TransitionConfig,
        phaseOffsetSamples: Int = 0
    ): FloatArray {
        val p = progress.coerceIn(0f, 1f)
        /**
         * Shorter inputs are zero-padded, so two 512-sample inputs still yield a 2048-sample
         * result whose tail is silence.
         */
        val maxLen = maxOf(outgoing.size, incoming.size, FRAME_SIZE)
        val result = FloatArray(maxLen)

        when (config.type) {
            TransitionType.CROSSFADE -> {
                processCrossfade(outgoing, incoming, p, config.curve, result)
            }

            TransitionType.HARD_CUT -> {
                processHardCut(outgoing, incoming, p, result)
            }

            TransitionType.BEAT_MATCH -> {
                processBeatMatch(outgoing, incoming, p, result, phaseOffsetSamples)
            }
        }

        return result
    }

    fun alignBeats(
        outgoingPcm: FloatArray,
        incomingPcm: FloatArray,
        sampleRate: Int,
        matchedBpm: Int
    ): BeatMatcher.PhaseAlignment =
        beatMatcher.alignPhase(outgoingPcm, incomingPcm, sampleRate, matchedBpm)

    fun precomputeGainCurve(
        transitionMs: Long,
        sampleRate: Int,
        config: TransitionConfig
    ): TransitionCurveData {
        // For example, 500 ms at 44100 Hz gives 22050 samples, and 0 ms still gives 1 so the
        // arrays are never empty.
        val totalSamples = ((transitionMs * sampleRate) / 1000).toInt().coerceAtLeast(1)
        val outGain = FloatArray(totalSamples)
        val inGain = FloatArray(totalSamples)

        for (i in 0 until totalSamples) {
            // Progress runs from 0 up to (n-1)/n and never reaches 1, so the last incoming gain is
            // slightly below full.
            val progress = i.toFloat() / totalSamples
            val (out, inVal) = calculateGains(progress, config.curve)
            outGain[i] = out
            inGain[i] = inVal
        }

        return TransitionCurveData(outGain, inGain, totalSamples)
    }

    private fun processCrossfade(
        outgoing: FloatArray,
        incoming: FloatArray,
        progress: Float,
        curve: TransitionCurve,
        result: FloatArray
    ) {
        // One gain pair covers the whole frame, so gain changes only in steps between successive
        // processFrame calls.
        val (outGain, inGain) = calculateGains(progress, curve)

        for (i in result.indices) {
            val out = if (i < outgoing.size) outgoing[i] * outGain else 0f
            val inn = if (i < incoming.size) incoming[i] * inGain else 0f
            // tanh acts as a soft limiter on the summed signal
            result[i] = tanh(out + inn).coerceIn(-1f, 1f)
        }
    }

    private fun processHardCut(
        outgoing: FloatArray,
        incoming: FloatArray,
        progress: Float,
        result: FloatArray
    ) {
        // Capped at half the result so both fades fit: a 2048-sample result keeps 220, while a
        // 300-sample result would drop to 150.
        val microFadeSamples = minOf(
            (MICRO_FADE_MS * MICRO_FADE_SAMPLE_RATE / 1000).toInt(),
            result.size / 2
        ).coerceAtLeast(1)

        when {
            progress < 0.5f -> {
                for (i in result.indices) {
                    result[i] = if (i < outgoing.size) outgoing[i] else 0f
                }
            }

            abs(progress - 0.5f) < MICRO_FADE_PROGRESS_EPSILON -> {
                // Short fade-out/fade-in at the cut point to avoid clicks
                val twoFadeSamples = minOf(microFadeSamples * 2, result.size)
                for (i in result.indices) {
                    result[i] = when {
                        i < microFadeSamples -> {
                            val gain = 1f - (i.toFloat() / microFadeSamples)
                            if (i < outgoing.size) outgoing[i] * gain else 0f
                        }

                        // Incoming ramps from 0 up to (m-1)/m over the second micro-fade window.
                        i < twoFadeSamples -> {
                            val gain = (i - microFadeSamples).toFloat() / microFadeSamples
                            if (i < incoming.size) incoming[i] * gain else 0f
                        }

                        else -> {
                            if (i < incoming.size) incoming[i] else 0f
                        }
                    }
                }
            }

            else -> {
                for (i in result.indices) {
                    result[i] = if (i < incoming.size) incoming[i] else 0f
                }
            }
        }

        // Applied to all three branches, so even an unmixed cut is softened: a full-scale 1.0
        // comes out near 0.76.
        for (i in result.indices) {
            result[i] = tanh(result[i]).coerceIn(-1f, 1f)
        }
    }

    private fun processBeatMatch(
        outgoing: FloatArray,
        incoming: FloatArray,
        progress: Float,
        result: FloatArray,
        phaseOffsetSamples: Int = 0
    ) {
        // The squared gains both equal 0.25 * 0.7 = 0.175 at progress 0.5, so the midpoint is
        // quieter than either end, where one side has 0.7.
        val outGain = (1f - progress).pow(2f) * BEAT_MATCH_GAIN
        val inGain = progress.pow(2f) * BEAT_MATCH_GAIN

        for (i in result.indices) {
            val out = if (i < outgoing.size) outgoing[i] * outGain else 0f
            // A positive offset delays incoming, leaving the first phaseOffsetSamples outputs
            // without it; a negative offset skips the start of incoming.
            val inIdx = i - phaseOffsetSamples
            val inn = if (inIdx in incoming.indices) incoming[inIdx] * inGain else 0f
            result[i] = tanh(out + inn).coerceIn(-1f, 1f)
        }
    }

    /**
     * Out and in gains sum to 1 for LINEAR and S_CURVE (cos symmetry makes out equal 1 minus in).
     * EXPONENTIAL gives 0.75 and 0.25 at 0.5, and LOGARITHMIC gives 0.5 each already at 0.25.
     */
    private fun calculateGains(progress: Float, curve: TransitionCurve): Pair<Float, Float> {
        val outGain = when (curve) {
            TransitionCurve.LINEAR -> 1f - progress
            TransitionCurve.EXPONENTIAL -> 1f - progress.pow(2f)
            TransitionCurve.LOGARITHMIC -> 1f - progress.pow(0.5f)
            TransitionCurve.S_CURVE -> applySCurve(1f - progress)
        }

        val inGain = when (curve) {
            TransitionCurve.LINEAR -> progress
            TransitionCurve.EXPONENTIAL -> progress.pow(2f)
            TransitionCurve.LOGARITHMIC -> progress.pow(0.5f)
            TransitionCurve.S_CURVE -> applySCurve(progress)
        }

        return Pair(outGain.coerceIn(0f, 1f), inGain.coerceIn(0f, 1f))
    }

    private fun applySCurve(t: Float): Float {
        return (1f - cos(t * Math.PI.toFloat())) / 2f
    }
}
