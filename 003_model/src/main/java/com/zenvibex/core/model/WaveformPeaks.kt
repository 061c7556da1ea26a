/*
 * Stores one peak value per bucket of samples and converts between milliseconds and peak indices
 * through samplesPerPeak and sampleRate.
 */
package com.zenvibex.core.model

data class WaveformPeaks(
    val peaks: List<Float>,
    val samplesPerPeak: Int,
    val totalSamples: Long,
    val sampleRate: Int,
) {
    val size: Int get() = peaks.size

    val isEmpty: Boolean get() = peaks.isEmpty()

    operator fun get(index: Int): Float = if (index in peaks.indices) peaks[index] else 0f

    fun timeToIndex(timeMs: Long): Int {
        if (totalSamples <= 0 || samplesPerPeak <= 0) return 0
        // Example: 1500 ms at 48000 Hz is sample 72000, and with 1024 samples per peak that gives
        // index 70.
        val sampleIndex = (timeMs * sampleRate / 1000L).coerceIn(0L, totalSamples - 1)
        return (sampleIndex / samplesPerPeak).toInt().coerceIn(0, peaks.size - 1)
    }

    fun indexToTime(index: Int): Long {
        if (samplesPerPeak <= 0 || sampleRate <= 0) return 0L
        val sampleIndex = index.toLong() * samplesPerPeak
        // Returns the start of the bucket: index 70 gives 71680 samples, or 1493 ms.
        return sampleIndex * 1000L / sampleRate
    }

    companion object {
        val EMPTY = WaveformPeaks(emptyList(), 0, 0L, 0)
    }
}
