package com.zenvibex.core.audio

import com.zenvibex.core.model.WaveformPeaks
import kotlin.math.abs
import kotlin.math.min

/**
 * Processes raw PCM audio data into a [WaveformPeaks] structure for UI rendering.
 *
 * Uses a two-stage approach:
 *   1. Extract peaks with a fixed window size of [WINDOW_SIZE] samples per peak.
 *   2. Downsample the peak array to at most [targetPeakCount] peaks.
 *
 * All peak values are normalized to the range [0.0, 1.0].
 *
 * @param targetPeakCount The target number of peaks after downsampling. Defaults to 2000.
 */
class WaveformProcessor(
    private val targetPeakCount: Int = DEFAULT_TARGET_PEAK_COUNT
) {

    /**
     * Process PCM audio samples into waveform peaks.
     *
     * @param pcmData Raw PCM audio as 16-bit signed shorts; peaks are taken as the
     *               absolute maximum per window across all samples.
     * @param sampleRate The audio sample rate in Hz.
     * @return [WaveformPeaks] containing normalized peak data, samples per peak, and metadata.
     */
    fun process(pcmData: ShortArray, sampleRate: Int): WaveformPeaks {
        // Checked before the empty case, so a bad rate fails even when there is no data.
        require(sampleRate > 0) { "sampleRate must be positive, got $sampleRate" }

        if (pcmData.isEmpty()) {
            return WaveformPeaks.EMPTY
        }

        // Step 1: Extract peaks using fixed window size.
        val rawPeaks = extractPeaks(pcmData)

        // Step 2: Downsample to target count.
        val downsampled = downsample(rawPeaks, targetPeakCount)

        // Step 3: Normalize all values to [0.0, 1.0].
        val normalized = normalize(downsampled)

        // Approximate, because downsampled chunks vary in size. For example, 1,000,000 samples
        // give 3907 windows, which become 2000 peaks at 500 samples per peak. A target of 0 yields
        // no peaks and 0 here.
        val samplesPerPeak = if (normalized.isNotEmpty()) pcmData.size / normalized.size else 0

        return WaveformPeaks(
            peaks = normalized.toList(),
            samplesPerPeak = samplesPerPeak,
            totalSamples = pcmData.size.toLong(),
            sampleRate = sampleRate
        )
    }

    /**
     * Extract peak values from raw PCM data using a fixed window size.
     * Each window takes the absolute maximum sample value within the window.
     */
    private fun extractPeaks(pcmData: ShortArray): FloatArray {
        // Ceiling division keeps a trailing partial window. For example, 1000 samples give 4
        // windows, and the last one covers 232 samples.
        val peakCount = (pcmData.size + WINDOW_SIZE - 1) / WINDOW_SIZE
        val peaks = FloatArray(peakCount)

        for (i in 0 until peakCount) {
            val start = i * WINDOW_SIZE
            val end = min(start + WINDOW_SIZE, pcmData.size)
            var maxAbs = 0f
            for (j in start until end) {
                // Widening to Int first means -32768 becomes 32768. In Short range, that value
                // would overflow.
                val absVal = abs(pcmData[j].toInt()).toFloat()
                if (absVal > maxAbs) {
                    maxAbs = absVal
                }
            }
            peaks[i] = maxAbs
        }
        return peaks
    }

    /**
     * Downsample the peaks array to at most [targetCount] entries.
     * Uses maximum of each chunk to preserve peak amplitudes.
     */
    private fun downsample(peaks: FloatArray, targetCount: Int): FloatArray {
        if (peaks.isEmpty()) return FloatArray(0)
        if (peaks.size <= targetCount) return peaks.copyOf()

        val result = FloatArray(targetCount)
        // A fractional chunk size spreads the remainder across chunks. For example, 3907 peaks
        // into 2000 gives 1.9535 per chunk, so each chunk takes 1 or 2 raw peaks.
        val segmentSize = peaks.size.toFloat() / targetCount

        for (i in 0 until targetCount) {
            val start = (i * segmentSize).toInt()
            val end = min(((i + 1) * segmentSize).toInt(), peaks.size)
            var maxVal = 0f
            for (j in start until end) {
                if (peaks[j] > maxVal) {
                    maxVal = peaks[j]
                }
            }
            result[i] = maxVal
        }
        return result
    }

    /**
     * Normalize peak values to [0.0, 1.0] by dividing by the maximum peak value.
     */
    private fun normalize(peaks: FloatArray): FloatArray {
        if (peaks.isEmpty()) return FloatArray(0)

        val maxVal = peaks.max()
        // If the maximum is 1 or less, all values are already in [0, 1] and are returned unscaled
        // as the same array. This also avoids dividing by zero for silence.
        if (maxVal <= MIN_NORMALIZABLE) return peaks

        val result = FloatArray(peaks.size)
        for (i in peaks.indices) {
            // The coercion absorbs float rounding at the top of the range.
            result[i] = (peaks[i] / maxVal).coerceIn(0f, 1f)
        }
        return result
    }

    companion object {
        /** Number of PCM samples per raw peak window. */
        private const val WINDOW_SIZE = 256

        /** Default target number of peaks after downsampling. */
        const val DEFAULT_TARGET_PEAK_COUNT = 2000

        /** Maximum peak value at or below which normalization is skipped. */
        private const val MIN_NORMALIZABLE = 1f
    }
}
