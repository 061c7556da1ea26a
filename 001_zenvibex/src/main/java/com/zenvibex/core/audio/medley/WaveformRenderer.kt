package com.zenvibex.core.audio.medley

import com.zenvibex.core.model.WaveformPeaks
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Renders [WaveformPeaks] from stereo or mono PCM data.
 *
 * Pure Kotlin — zero Android dependencies.
 */
object WaveformRenderer {

    /** Default target peak count. */
    const val DEFAULT_PEAK_COUNT = 2000
    /** Minimum target peak count. */
    const val MIN_PEAK_COUNT = 100
    /** Maximum target peak count. */
    const val MAX_PEAK_COUNT = 10000

    /** Interleaved vs mono channel representation. */
    enum class ChannelMode { MONO, INTERLEAVED_STEREO }

    /**
     * Render [WaveformPeaks] from PCM samples at a target peak count.
     * Uses abs-value peak magnitude per bucket to show waveform silhouette.
     *
     * @param pcmData Original PCM samples (interleaved if stereo).
     * @param sampleRate Source sample rate in Hz.
     * @param targetPeakCount Desired number of peak buckets. Clamped to [MIN_PEAK_COUNT, MAX_PEAK_COUNT].
     * @param channelMode Interleaved stereo or mono input.
     * @return A [WaveformPeaks] with values in [0, 1].
     */
    fun render(
        pcmData: FloatArray,
        sampleRate: Int,
        targetPeakCount: Int = DEFAULT_PEAK_COUNT,
        channelMode: ChannelMode = ChannelMode.MONO,
    ): WaveformPeaks {
        if (pcmData.isEmpty() || sampleRate <= 0) return WaveformPeaks.EMPTY

        val stride = if (channelMode == ChannelMode.INTERLEAVED_STEREO) 2 else 1
        // An odd-length stereo array drops its trailing sample here.
        val monoSampleCount = pcmData.size / stride
        if (monoSampleCount == 0) return WaveformPeaks.EMPTY

        val clampedPeakCount = targetPeakCount.coerceIn(MIN_PEAK_COUNT, MAX_PEAK_COUNT)
        // Example: 44100 mono samples at 2000 peaks gives 22 samples per peak; 50 samples at the
        // 100 minimum gives 0, raised to 1.
        val samplesPerPeak = max(1, monoSampleCount / clampedPeakCount)
        // Ceiling division: one bucket per started run of samplesPerPeak samples
        val actualPeakCount = (monoSampleCount + samplesPerPeak - 1) / samplesPerPeak

        // The peak count can exceed the target: 44100 samples at 22 per peak gives ceil(44100 /
        // 22) = 2005 buckets.
        val peaks = FloatArray(actualPeakCount)
        var globalMax = 0f
        var peakIdx = 0

        var i = 0
        while (i < monoSampleCount) {
            var bucketMax = 0f
            val bucketEnd = min(i + samplesPerPeak, monoSampleCount)
            var j = i
            while (j < bucketEnd) {
                // For stereo, the louder of the frame's two samples counts.
                val sample = if (stride == 2) max(abs(pcmData[j * 2]), abs(pcmData[j * 2 + 1])) else abs(pcmData[j])
                if (sample > bucketMax) bucketMax = sample
                if (sample > globalMax) globalMax = sample
                j++
            }
            // The last bucket may hold fewer than samplesPerPeak samples.
            peaks[peakIdx++] = bucketMax
            i += samplesPerPeak
        }

        // Normalize to [0, 1]
        if (globalMax > 0f) {
            // All-silent input skips normalization and leaves every peak at 0.
            val invMax = 1f / globalMax
            for (k in peaks.indices) {
                // The clamp keeps float rounding from pushing a value above 1.
                peaks[k] = (peaks[k] * invMax).coerceIn(0f, 1f)
            }
        }

        // totalSamples counts every array element, so for stereo it is twice the frame count.
        return WaveformPeaks(
            peaks = peaks.toList(),
            samplesPerPeak = samplesPerPeak,
            totalSamples = pcmData.size.toLong(),
            sampleRate = sampleRate,
        )
    }

    /**
     * Convenience overload that maps channels Int (1=mono, 2=interleaved stereo) to [ChannelMode].
     */
    fun render(
        pcmData: FloatArray,
        sampleRate: Int,
        channels: Int,
        targetPeakCount: Int = DEFAULT_PEAK_COUNT,
    ): WaveformPeaks = render(
        pcmData, sampleRate, targetPeakCount,
        if (channels >= 2) ChannelMode.INTERLEAVED_STEREO else ChannelMode.MONO,
    )
}
