package com.zenvibex.core.audio.medley

import com.zenvibex.core.audio.analysis.BeatGridDetector
import com.zenvibex.core.audio.analysis.BpmAnalyzer
import com.zenvibex.core.audio.effect.Sonic
import com.zenvibex.core.model.medley.BpmMatchResult

/**
 * Picks tempo ratios that bring two songs to a shared BPM within ±15% stretching, and measures the
 * beat phase offset between them.
 */
class BeatMatcher(
    private val bpmAnalyzer: BpmAnalyzer
) {

    data class PhaseAlignment(
        val offsetMs: Float,
        val confidence: Float
    )

    private val beatGridDetector: BeatGridDetector by lazy {
        BeatGridDetector()
    }

    companion object {
        const val MIN_TEMPO_RATIO = 0.85f
        const val MAX_TEMPO_RATIO = 1.15f
        const val BPM_MIN = 40
        const val BPM_MAX = 220

        private const val BPM_TOLERANCE = 3
    }

    fun findOptimalBpmMatch(bpmA: Int, bpmB: Int): BpmMatchResult {
        // Outside 40..220 no stretching is attempted, and the outgoing BPM, clamped into range, is
        // reported.
        if (bpmA !in BPM_MIN..BPM_MAX || bpmB !in BPM_MIN..BPM_MAX) {
            return BpmMatchResult(
                tempoA = 1.0f,
                tempoB = 1.0f,
                matchedBpm = bpmA.coerceIn(BPM_MIN, BPM_MAX).toFloat(),
                residualError = 0.0f
            )
        }

        val normalizedOutgoing = bpmA.coerceIn(BPM_MIN, BPM_MAX)
        val normalizedIncoming = bpmB.coerceIn(BPM_MIN, BPM_MAX)

        // If the difference is within the tolerance, no speed adjustment is needed
        if (Math.abs(normalizedOutgoing - normalizedIncoming) <= BPM_TOLERANCE) {
            return BpmMatchResult(
                tempoA = 1.0f,
                tempoB = 1.0f,
                matchedBpm = normalizedOutgoing.toFloat(),
                residualError = 0.0f
            )
        }

        // Speeding the incoming song by this ratio reaches the outgoing BPM. 120 / 110 ≈ 1.09 fits
        // the limits; 120 / 100 = 1.2 does not.
        val ratioOutgoingToIncoming = normalizedOutgoing.toFloat() / normalizedIncoming.toFloat()

        // Check if we can match perfectly by only adjusting the incoming song
        if (ratioOutgoingToIncoming in MIN_TEMPO_RATIO..MAX_TEMPO_RATIO) {
            return BpmMatchResult(
                tempoA = 1.0f,
                tempoB = ratioOutgoingToIncoming,
                matchedBpm = normalizedOutgoing.toFloat(),
                residualError = 0.0f
            )
        }

        // If not, find a middle tempo that requires minimal adjustment for BOTH songs
        return findCombinedMatch(normalizedOutgoing, normalizedIncoming)
    }

    fun analyzeBpm(pcmData: FloatArray, sampleRate: Int): Int {
        val result = bpmAnalyzer.analyze(pcmData, sampleRate)
        return result.bpm
    }

    fun analyzeFileBpm(filePath: String): Int {
        val result = bpmAnalyzer.analyzeFile(filePath)
        return result.bpm
    }

    fun detectBeatGrid(
        pcm: FloatArray,
        sampleRate: Int,
        bpmHint: Int = -1
    ): BeatGridDetector.BeatGrid {
        return beatGridDetector.detect(pcm, sampleRate, bpmHint)
    }

    fun alignPhase(
        outgoingPcm: FloatArray,
        incomingPcm: FloatArray,
        sampleRate: Int,
        matchedBpm: Int
    ): PhaseAlignment {
        if (matchedBpm !in BPM_MIN..BPM_MAX ||
            outgoingPcm.isEmpty() || incomingPcm.isEmpty() || sampleRate <= 0
        ) {
            return PhaseAlignment(0.0f, 0.0f)
        }

        val outgoingGrid = beatGridDetector.detect(outgoingPcm, sampleRate, bpmHint = matchedBpm)
        val incomingGrid = beatGridDetector.detect(incomingPcm, sampleRate, bpmHint = matchedBpm)

        if (outgoingGrid.beatTimesMs.isEmpty() || incomingGrid.beatTimesMs.isEmpty()) {
            return PhaseAlignment(0.0f, 0.0f)
        }

        val outgoingTailBeat = outgoingGrid.lastBeatMs
        val incomingHeadBeat = incomingGrid.firstBeatMs
        if (outgoingTailBeat < 0 || incomingHeadBeat < 0) {
            return PhaseAlignment(0.0f, 0.0f)
        }

        val beatIntervalMs = 60000.0 / matchedBpm
        // This is the offset of the outgoing last beat from the incoming first beat, modulo one
        // beat. At 120 BPM the interval is 500 ms, so a difference of 10100 gives 100 and 10400
        // gives -100.
        val signedOffset = signedModDiff(outgoingTailBeat - incomingHeadBeat, beatIntervalMs)
        // The weaker of the two grids bounds the confidence.
        val confidence = minOf(outgoingGrid.confidence, incomingGrid.confidence)

        return PhaseAlignment(signedOffset.toFloat(), confidence)
    }

    // Wraps the difference into (-interval / 2, interval / 2]
    private fun signedModDiff(diff: Long, beatIntervalMs: Double): Long {
        // Double % keeps the dividend's sign, so adding the interval and taking % again lands in
        // [0, interval): -100 becomes 400, then maps back to -100. toLong truncates toward zero.
        val wrapped = ((diff.toDouble() % beatIntervalMs) + beatIntervalMs) % beatIntervalMs
        return if (wrapped > beatIntervalMs / 2.0) (wrapped - beatIntervalMs).toLong() else wrapped.toLong()
    }

    fun adjustPcmToBpm(
        pcmData: FloatArray,
        currentBpm: Int,
        targetBpm: Int,
        sampleRate: Int
    ): AdjustedPcmResult {
        // The neutral result hands back the same array, unstretched.
        if (currentBpm <= 0 || targetBpm <= 0 || currentBpm == targetBpm) {
            return AdjustedPcmResult(pcmData, currentBpm, 1.0f)
        }

        val tempoRatio = targetBpm.toFloat() / currentBpm.toFloat()
        // Targets beyond ±15% are only partly reached: 100 to 130 BPM clamps to 1.15 and ends near
        // 115. resultBpm is truncated, not rounded.
        val clampedRatio = tempoRatio.coerceIn(MIN_TEMPO_RATIO, MAX_TEMPO_RATIO)

        val adjustedPcm = Sonic.changeSpeed(pcmData, clampedRatio)
        val resultBpm = (currentBpm * clampedRatio).toInt()

        return AdjustedPcmResult(adjustedPcm, resultBpm, clampedRatio)
    }

    /**
     * This is reached only when the BPMs differ by more than 3 and neither limit lets the incoming
     * song cover the gap alone. For 100 and 140 the target is 120. 1.2 clamps to 1.15, giving 115,
     * and 0.857 stays, giving 120, so the residual is 5 and matchedBpm is 117.5. residualError carries
     * this BPM difference.
     */
    private fun findCombinedMatch(outgoingBpm: Int, incomingBpm: Int): BpmMatchResult {
        // Target the exact average of the two songs
        val targetBpm = (outgoingBpm + incomingBpm) / 2.0f

        // Ratio needed for outgoing to reach the target (clamped to allowed limits)
        val rawOutgoingRatio = targetBpm / outgoingBpm
        val outgoingRatio = rawOutgoingRatio.coerceIn(MIN_TEMPO_RATIO, MAX_TEMPO_RATIO)

        // Ratio needed for incoming to reach the target (clamped to allowed limits)
        val rawIncomingRatio = targetBpm / incomingBpm
        val incomingRatio = rawIncomingRatio.coerceIn(MIN_TEMPO_RATIO, MAX_TEMPO_RATIO)

        // Actual achieved BPMs after applying the clamped ratios
        val actualOutgoingBpm = outgoingBpm * outgoingRatio
        val actualIncomingBpm = incomingBpm * incomingRatio

        // Error is the remaining difference between the two songs after stretching
        val residualError = Math.abs(actualOutgoingBpm - actualIncomingBpm)

        // The new matched BPM is the average of the two adjusted BPMs
        val newMatchedBpm = (actualOutgoingBpm + actualIncomingBpm) / 2.0f

        return BpmMatchResult(
            tempoA = outgoingRatio,
            tempoB = incomingRatio,
            matchedBpm = newMatchedBpm,
            residualError = residualError
        )
    }

    data class AdjustedPcmResult(
        val pcmData: FloatArray,
        val adjustedBpm: Int,
        val ratio: Float
    )
}
