package com.zenvibex.core.audio.analysis

import kotlin.math.sqrt

/**
 * Silence detection used to flag non-music content.
 * Silence threshold is derived from the track's own dynamics, so a uniformly quiet (but still musical)
 * track is not mistaken for silence.
 */
class NonMusicDetector {

    companion object {
        const val DETECTOR_VERSION = 4

        private const val FRAME_SIZE = 1024
        private const val ABSOLUTE_SILENCE_RMS = 0.015f
        private const val RELATIVE_SILENCE_RATIO = 0.25f
        /** A high percentile of frame RMS represents the track's typical loudness. */
        private const val ACTIVE_LEVEL_PERCENTILE = 0.90

        const val NON_MUSIC_SILENCE_RATIO = 0.35f

        private const val MIN_CORE_DURATION_MS = 5_000
        private const val MS_PER_SECOND = 1000
    }

    data class Result(
        val silenceRatio: Float,
        val isNonMusic: Boolean,
        val activeLevel: Float = 0f,
        val silenceThreshold: Float = 0f,
    )

    fun analyze(pcmData: FloatArray, sampleRate: Int): Result {
        /**
         * Samples past the last full 1024-sample frame are ignored.
         */
        val frames = pcmData.size / FRAME_SIZE
        /**
         * Less than one frame of audio gives a zero ratio and is never flagged.
         */
        if (frames == 0) return Result(0f, false, 0f, 0f)

        val rmsValues = frameRms(pcmData, frames)
        val activeLevel = percentile(rmsValues, ACTIVE_LEVEL_PERCENTILE)
        /**
         * With activeLevel 0.2 the threshold is 0.05. With activeLevel 0.04 it would be 0.01, so
         * the 0.015 floor applies instead.
         */
        val threshold = maxOf(ABSOLUTE_SILENCE_RMS, activeLevel * RELATIVE_SILENCE_RATIO)
        val silent = BooleanArray(frames) { rmsValues[it] < threshold }
        /**
         * Multiplying before dividing leaves integer truncation until last. At 44100 Hz this is
         * 5000 * 44100 / 1024 / 1000 = 215 frames.
         */
        val minCoreFrames = MIN_CORE_DURATION_MS * sampleRate / FRAME_SIZE / MS_PER_SECOND

        val (coreSilent, coreFrames) = countCoreSilence(silent)
        /**
         * The all-silent case must be tested first. countCoreSilence then returns a core of 0
         * frames, and the core ratio would be 0/0.
         */
        return when {
            // Every frame is below the threshold → treated as non-music.
            silent.all { it } -> Result(1f, true, activeLevel, threshold)
            // Core too short to judge → never flagged as non-music.
            coreFrames < minCoreFrames -> Result(
                silent.count { it }.toFloat() / frames,
                false,
                activeLevel,
                threshold,
            )
            else -> {
                val coreRatio = coreSilent.toFloat() / coreFrames
                Result(coreRatio, coreRatio >= NON_MUSIC_SILENCE_RATIO, activeLevel, threshold)
            }
        }
    }

    private fun frameRms(pcmData: FloatArray, frames: Int): FloatArray =
        FloatArray(frames) { frame ->
            val start = frame * FRAME_SIZE
            var sumSquares = 0.0
            for (i in start until start + FRAME_SIZE) {
                val s = pcmData[i].toDouble()
                sumSquares += s * s
            }
            sqrt(sumSquares / FRAME_SIZE).toFloat()
        }

    private fun percentile(values: FloatArray, fraction: Double): Float {
        val sorted = values.sorted()
        // The index is floored. With 11 frames, (10 * 0.9) = 9, which picks the second-loudest
        // frame.
        val index = ((sorted.size - 1) * fraction).toInt()
        return sorted[index]
    }

    /** Counts silence only within the track core, ignoring leading/trailing silence bookends. */
    private fun countCoreSilence(silent: BooleanArray): Pair<Int, Int> {
        var first = 0
        while (first < silent.size && silent[first]) first++
        var last = silent.size - 1
        while (last > first && silent[last]) last--
        var coreSilent = 0
        for (i in first..last) if (silent[i]) coreSilent++
        return coreSilent to (last - first + 1)
    }
}
