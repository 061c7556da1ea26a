package com.zenvibex.core.audio.analysis

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Detects a beat grid (constant-BPM tempo + phase) from a PCM audio buffer.
 *
 * Pipeline:
 * 1. Onset detection via [OnsetDetector] — positions of transients/beats in time.
 * 2. BPM estimation — use [bpmHint] if plausible, otherwise detect from onset periodicity.
 * 3. Phase optimization — pick the first-beat offset that maximises the aligned onset strength.
 * 4. Grid generation — list of every predicted beat timestamp at the found BPM and phase.
 */
class BeatGridDetector {

    companion object {
        const val BPM_MIN = 40
        const val BPM_MAX = 220

        /** Default grid tolerance: 20% of one beat period. */
        const val DEFAULT_TOLERANCE_RATIO = 0.2f

        private const val MAX_CANDIDATE_PHASES = 64
        private const val MIN_ONSETS_FOR_GRID = 3
    }

    /**
     * Detected beat grid: tempo, beat timestamps and confidence.
     */
    data class BeatGrid(
        val bpm: Int,
        val beatTimesMs: List<Long>,
        val confidence: Float
    ) {
        /** Length of one beat in milliseconds, or 0 if the tempo is unknown. */
        val beatPeriodMs: Double get() = if (bpm > 0) 60_000.0 / bpm else 0.0

        /** Timestamp of the last beat, or -1 if there are none. */
        val lastBeatMs: Long get() = beatTimesMs.lastOrNull() ?: -1L

        /** Timestamp of the first beat, or -1 if there are none. */
        val firstBeatMs: Long get() = beatTimesMs.firstOrNull() ?: -1L
    }

    /**
     * Detects beat grid from PCM.
     *
     * @param pcm Mono float PCM in range -1..1.
     * @param sampleRate Sample rate of [pcm] in Hz (e.g. 44100).
     * @param bpmHint Optional pre-known BPM. Pass -1 to auto-detect.
     * @return [BeatGrid] with absolute timestamps within [0, duration_ms].
     */
    fun detect(pcm: FloatArray, sampleRate: Int, bpmHint: Int = -1): BeatGrid {
        if (pcm.isEmpty() || sampleRate <= 0) {
            return BeatGrid(bpm = -1, beatTimesMs = emptyList(), confidence = 0f)
        }

        val onsets = OnsetDetector.detect(pcm, sampleRate)
        val durationMs = (pcm.size * 1000.0 / sampleRate).toLong()

        val bpm = resolveBpm(bpmHint, onsets, durationMs)
        if (bpm !in BPM_MIN..BPM_MAX) {
            return BeatGrid(bpm = -1, beatTimesMs = emptyList(), confidence = 0f)
        }
        // A valid bpmHint reaches this point even with no onsets. The grid then starts at 0 with a
        // fixed confidence of 0.1.
        if (onsets.size < MIN_ONSETS_FOR_GRID) {
            // Too little transient data — extrapolate a regular grid as best guess
            val beats = buildGrid(phaseMs = 0L, bpm = bpm, durationMs = durationMs)
            return BeatGrid(bpm = bpm, beatTimesMs = beats, confidence = 0.1f)
        }

        val beatPeriodMs = 60_000.0 / bpm
        // For example, 120 BPM gives a 500 ms period, so onsets within 100 ms of a beat count.
        val toleranceMs = (beatPeriodMs * DEFAULT_TOLERANCE_RATIO).toLong()

        // Choose the best phase offset via grid alignment scoring
        val candidates = selectPhaseCandidates(onsets)
        var bestPhaseMs = 0L
        // Starting below zero means the first candidate is always taken, even if it scores 0.
        // Strict > keeps the earliest of equal scores.
        var bestScore = -1f
        for (phase in candidates) {
            val score = scoreGridAlignment(phase, beatPeriodMs, onsets, toleranceMs, durationMs)
            if (score > bestScore) {
                bestScore = score
                bestPhaseMs = phase
            }
        }

        val beats = buildGrid(phaseMs = bestPhaseMs, bpm = bpm, durationMs = durationMs)
        val totalOnsetStrength = onsets.sumOf { it.strength.toDouble() }.toFloat()
        // Confidence is the share of total onset strength that lands on the chosen grid.
        val confidence = if (totalOnsetStrength > 0f) {
            (bestScore / totalOnsetStrength).coerceIn(0f, 1f)
        } else 0f

        return BeatGrid(bpm = bpm, beatTimesMs = beats, confidence = confidence)
    }

    // ------------------------------------------------------------------
    // BPM resolution
    // ------------------------------------------------------------------

    private fun resolveBpm(bpmHint: Int, onsets: List<OnsetDetector.Onset>, durationMs: Long): Int =
        when {
            // A hint inside the range always overrides onset analysis.
            bpmHint in BPM_MIN..BPM_MAX -> bpmHint
            onsets.size >= 2 -> estimateBpmFromOnsets(onsets)
            else -> -1
        }

    /**
     * Estimates the dominant tempo by histogramming inter-onset intervals (IOIs).
     * Works for octave-folded intervals within [BPM_MIN, BPM_MAX].
     */
    private fun estimateBpmFromOnsets(onsets: List<OnsetDetector.Onset>): Int {
        val minPeriodMs = 60_000.0 / BPM_MAX   // shortest beat = fastest tempo
        val maxPeriodMs = 60_000.0 / BPM_MIN   // longest beat = slowest tempo
        val bucketMs = 5.0                     // histogram resolution

        val hist = HashMap<Int, Int>()
        for (i in 1 until onsets.size) {
            var ioi = (onsets[i].timeMs - onsets[i - 1].timeMs).toDouble()
            // Equal or out-of-order onset times are skipped.
            if (ioi <= 0) continue
            // Fold intervals into [minPeriodMs, maxPeriodMs] by doubling/halving
            while (ioi > maxPeriodMs) ioi /= 2.0
            // The range spans more than an octave, so every interval lands in it. For example,
            // 4000 ms halves twice to 1000 ms, and 250 ms doubles to 500 ms.
            while (ioi < minPeriodMs) ioi *= 2.0
            if (ioi in minPeriodMs..maxPeriodMs) {
                val bin = (ioi / bucketMs).roundToInt()
                hist[bin] = (hist[bin] ?: 0) + 1
            }
        }

        if (hist.isEmpty()) return -1
        // Equal counts resolve by HashMap iteration order.
        val bestBin = hist.maxByOrNull { it.value }?.key ?: return -1
        val periodMs = bestBin * bucketMs
        if (periodMs <= 0) return -1
        // For example, bin 100 is 500 ms, which gives 120 BPM.
        return (60_000.0 / periodMs).roundToInt().coerceIn(BPM_MIN, BPM_MAX)
    }

    // ------------------------------------------------------------------
    // Phase optimization
    // ------------------------------------------------------------------

    /** Chooses evenly-spaced onset times (about [MAX_CANDIDATE_PHASES]) as phase candidates. */
    private fun selectPhaseCandidates(onsets: List<OnsetDetector.Onset>): List<Long> {
        if (onsets.size <= MAX_CANDIDATE_PHASES) return onsets.map { it.timeMs }
        // For example, 128 onsets give step 2 and every second onset time. Fractional steps round
        // the index down.
        val step = onsets.size.toDouble() / MAX_CANDIDATE_PHASES
        val result = ArrayList<Long>(MAX_CANDIDATE_PHASES)
        var idx = 0.0
        while (idx < onsets.size) {
            result.add(onsets[idx.toInt()].timeMs)
            idx += step
        }
        return result
    }

    /**
     * Scores how well a `phaseMs + k * beatPeriodMs` grid aligns with [onsets].
     * Returns the sum of onset strengths that fall within [toleranceMs] of a grid beat.
     */
    private fun scoreGridAlignment(
        phaseMs: Long,
        beatPeriodMs: Double,
        onsets: List<OnsetDetector.Onset>,
        toleranceMs: Long,
        durationMs: Long
    ): Float {
        var score = 0f
        for (onset in onsets) {
            // k is the nearest grid beat to the onset and is negative for onsets before phaseMs.
            val k = ((onset.timeMs - phaseMs) / beatPeriodMs).roundToInt()
            val beatMs = phaseMs + k * beatPeriodMs
            // Beats outside [0, durationMs] do not count, so onsets near the edges can be left
            // unscored.
            if (beatMs < 0 || beatMs > durationMs) continue
            val delta = abs(onset.timeMs - beatMs)
            if (delta <= toleranceMs) score += onset.strength
        }
        return score
    }

    // ------------------------------------------------------------------
    // Grid generation
    // ------------------------------------------------------------------

    private fun buildGrid(phaseMs: Long, bpm: Int, durationMs: Long): List<Long> {
        val beatPeriodMs = 60_000.0 / bpm
        val result = mutableListOf<Long>()
        // The grid runs back from the phase to its first beat at or after 0
        var t = phaseMs.toDouble() % beatPeriodMs
        // Advance past negative start times
        while (t < 0) t += beatPeriodMs
        // The end is inclusive, so a beat exactly at durationMs is kept.
        while (t <= durationMs) {
            if (t >= 0) result.add(t.toLong())
            t += beatPeriodMs
        }
        return result
    }
}
