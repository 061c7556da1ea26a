package com.zenvibex.core.audio.analysis

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Extracts energy/mood features from PCM audio.
 *
 * Features:
 * - Energy level: RMS loudness → discrete level (0=low, 1=medium, 2=high)
 * - Beat clarity: onset strength + peak prominence → 0-2
 * - Mood tag: spectral centroid → 0=happy(bright), 1=melancholic(dark)
 */
class EnergyAnalyzer {

    companion object {
        /** -1 = not yet analyzed. Use this as the "not analyzed" sentinel. */
        const val UNANALYZED = -1

        private const val FFT_SIZE = 1024
        private const val LOW_SPECTRAL_CENTROID = 300   // Hz: dark/warm threshold
        private const val HIGH_SPECTRAL_CENTROID = 2000  // Hz: bright/shrill threshold
    }

    data class EnergyAnalysisResult(
        val energyLevel: Int,      // 0=low, 1=medium, 2=high
        val energyValue: Float,    // 0.0-1.0 continuous score
        val beatClarity: Int,      // 0=weak, 1=medium, 2=strong
        val beatClarityValue: Float, // 0.0-1.0
        val mood: Int,             // 0=bright/happy, 1=dark/melancholic
        val moodValue: Float,      // -1.0 (dark) to 1.0 (bright)
        val spectralCentroid: Float // Hz
    )

    /**
     * Run full energy/mood analysis on PCM audio.
     *
     * @param pcmData  PCM float array (mono, range -1.0 to 1.0)
     * @param sampleRate  sample rate in Hz
     * @return EnergyAnalysisResult with all features
     */
    fun analyze(pcmData: FloatArray, sampleRate: Int): EnergyAnalysisResult {
        if (pcmData.isEmpty()) {
            // Empty input has nothing to measure, so every level is UNANALYZED and every
            // continuous value is 0.
            return EnergyAnalysisResult(UNANALYZED, 0f, UNANALYZED, 0f, UNANALYZED, 0f, 0f)
        }
        val energyValue = computeRmsEnergy(pcmData)
        val energyLevel = classifyEnergyLevel(energyValue)

        val beatClarityValue = computeBeatClarity(pcmData, sampleRate)
        val beatClarity = classifyBeatClarity(beatClarityValue)

        val (spectralCentroid, moodValue) = computeSpectralMood(pcmData, sampleRate)
        val mood = classifyMood(moodValue)

        return EnergyAnalysisResult(
            energyLevel = energyLevel,
            energyValue = energyValue,
            beatClarity = beatClarity,
            beatClarityValue = beatClarityValue,
            mood = mood,
            moodValue = moodValue,
            spectralCentroid = spectralCentroid
        )
    }

    /**
     * Compute RMS energy → normalized 0.0-1.0
     * Maps to dB scale: 0dB (full scale) → 1.0, -60dB → 0.0
     */
    private fun computeRmsEnergy(pcmData: FloatArray): Float {
        var sumSquares = 0f
        for (sample in pcmData) {
            sumSquares += sample * sample
        }
        val rms = sqrt(sumSquares / pcmData.size)

        // Convert RMS to dBFS, then map to 0..1 range
        // -60dB = silence, 0dB = full scale
        val energyValue = if (rms > 0f) {
            // 20·log10(rms) gives dBFS; -60 dB and below clamp to 0, and 0 dB maps to 1. Example:
            // rms 0.1 → -20 dB → 40/60 ≈ 0.67, which is level 2.
            val dB = 20f * ln(rms) / ln(10f) // log10
            ((dB + 60f) / 60f).coerceIn(0f, 1f)
        } else {
            // Zero RMS has no logarithm, so it maps straight to 0.
            0f
        }
        return energyValue
    }

    /**
     * Classify energy value → level: 0=low, 1=medium, 2=high
     */
    private fun classifyEnergyLevel(energyValue: Float): Int = when {
        energyValue < 0.35f -> 0
        energyValue < 0.65f -> 1
        else -> 2
    }

    /**
     * Compute beat clarity from onset strength patterns.
     * A song with clear beats has strong, evenly-spaced onsets.
     * A vocal-heavy ballad has weak or irregular onsets.
     */
    private fun computeBeatClarity(pcmData: FloatArray, sampleRate: Int): Float {
        // Compute frame-level energy
        val frameSize = FFT_SIZE
        val hopSize = frameSize / 2
        // Counts whole 1024-sample frames with 50% overlap; 2048 samples give (2048 - 1024 + 512) /
        // 512 = 3 frames, starting at 0, 512 and 1024.
        val frames = (pcmData.size - frameSize + hopSize) / hopSize
        // A frame-to-frame delta needs at least two frames, so shorter input scores 0, a weak
        // beat.
        if (frames < 2) return 0f

        val frameEnergies = FloatArray(frames)
        for (i in 0 until frames) {
            val start = i * hopSize
            var energy = 0f
            // Sum of absolute sample-to-sample differences within the frame
            val end = (start + frameSize).coerceAtMost(pcmData.size)
            for (j in start until end) {
                // Index 0 has no predecessor, so only the first frame loses one difference.
                if (j > 0) {
                    val diff = pcmData[j] - pcmData[j - 1]
                    energy += abs(diff)
                }
            }
            // Dividing by frameSize makes this the mean absolute step per sample, comparable
            // across frames.
            frameEnergies[i] = energy / frameSize
        }

        // Compute variability (how much energy varies frame-to-frame)
        // Strong beat = significant, periodic fluctuations
        var energyVariance = 0f
        var peakCount = 0
        var threshold = 0.05f
        for (i in 1 until frames) {
            val delta = abs(frameEnergies[i] - frameEnergies[i - 1])
            energyVariance += delta
            if (delta > threshold) peakCount++
        }
        val avgDelta = if (frames > 1) energyVariance / (frames - 1) else 0f
        val peakRatio = if (frames > 1) peakCount.toFloat() / (frames - 1) else 0f

        // Combine: high average transients + many peaks = strong beat
        val beatClarity = (avgDelta * 0.6f + peakRatio * 0.4f).coerceIn(0f, 1f)
        return beatClarity
    }

    /**
     * Classify beat clarity → 0=weak, 1=medium, 2=strong
     */
    private fun classifyBeatClarity(clarityValue: Float): Int = when {
        clarityValue < 0.30f -> 0
        clarityValue < 0.60f -> 1
        else -> 2
    }

    /**
     * Compute spectral centroid and mood (dark vs bright).
     * - Low centroid → bass-heavy, warm, often feels melancholic
     * - High centroid → treble-heavy, bright, often feels happy/energetic
     *
     * Returns (centroidHz, moodValue) where moodValue lies in -1.0...1.0
     * Negative = dark, Positive = bright
     */
    private fun computeSpectralMood(pcmData: FloatArray, sampleRate: Int): Pair<Float, Float> {
        val frameSize = FFT_SIZE
        val hopSize = frameSize / 2
        val frames = (pcmData.size - frameSize + hopSize) / hopSize
        // Input shorter than one full frame returns centroid 0 and mood 0, which classifyMood
        // reads as bright, not as UNANALYZED.
        if (frames < 1) return 0f to 0f

        var centroidSum = 0f
        var frameCount = 0f

        for (i in 0 until frames) {
            val start = i * hopSize
            // frames was derived so that start + frameSize never exceeds pcmData.size, which keeps
            // this range in bounds and every frame exactly FFT_SIZE long, as fft needs.
            val frameData = pcmData.copyOfRange(start, start + frameSize)

            // Per-frame centroid from the FFT magnitude spectrum
            val centroid = computeFrameCentroid(frameData, sampleRate)
            centroidSum += centroid
            // Each frame counts once regardless of loudness, so a silent frame adds a centroid of
            // 0 and pulls the average toward dark.
            frameCount += 1f
        }

        val avgCentroid = if (frameCount > 0) centroidSum / frameCount else 0f

        // Map centroid to mood:
        // centroid <= LOW_SPECTRAL_CENTROID → -1..0 (dark, melancholic)
        // centroid >= HIGH_SPECTRAL_CENTROID → 0.5..1 on a log scale (bright, happy)
        // in between → linear 0..0.5
        val mood = when {
            // Between 300 and 2000 Hz the mapping is linear, e.g. 1150 Hz → 0.25. In this branch
            // 150 Hz → 150/300 - 1 = -0.5, and 0 Hz → -1.
            avgCentroid <= LOW_SPECTRAL_CENTROID ->
                (avgCentroid / LOW_SPECTRAL_CENTROID - 1f).coerceIn(-1f, 0f)
            // 2000 Hz gives 0.5, continuing the linear branch; 1.0 is reached at about 13333 Hz.
            avgCentroid >= HIGH_SPECTRAL_CENTROID ->
                ((ln(avgCentroid / HIGH_SPECTRAL_CENTROID) / ln(HIGH_SPECTRAL_CENTROID / LOW_SPECTRAL_CENTROID.toFloat())) * 0.5f + 0.5f).coerceIn(0f, 1f)
            else ->
                (((avgCentroid - LOW_SPECTRAL_CENTROID) / (HIGH_SPECTRAL_CENTROID - LOW_SPECTRAL_CENTROID)) * 0.5f).coerceIn(0f, 0.5f)
        }

        return avgCentroid to mood
    }

    /**
     * Simple spectral centroid via FFT magnitude spectrum.
     * Computes magnitude-weighted average frequency.
     */
    private fun computeFrameCentroid(frameData: FloatArray, sampleRate: Int): Float {
        val n = frameData.size
        // Copy frame into the real part for the in-place FFT
        val real = FloatArray(n) { if (it < frameData.size) frameData[it] else 0f }
        val imag = FloatArray(n)
        fft(real, imag)

        var weightedFreq = 0f
        var totalMagnitude = 0f
        val nyquist = n / 2
        for (k in 0 until nyquist) {
            val magnitude = sqrt(real[k] * real[k] + imag[k] * imag[k])
            // Bin k sits at k·sampleRate/n; at 44100 Hz with n = 1024 the spacing is about 43.07
            // Hz. Bin 0 adds magnitude at 0 Hz, which lowers the centroid when the signal has a DC
            // offset.
            val freq = k.toFloat() * sampleRate / n
            weightedFreq += freq * magnitude
            totalMagnitude += magnitude
        }
        return if (totalMagnitude > 0f) weightedFreq / totalMagnitude else 0f
    }

    /** Minimal FFT (radix-2 Cooley-Tukey) for real input */
    private fun fft(real: FloatArray, imag: FloatArray) {
        val n = real.size
        // Bit reverse
        val bits = Integer.bitCount(n - 1)
        for (i in 0 until n) {
            val j = Integer.reverse(i) ushr (32 - bits)
            // Swapping only when j > i exchanges each pair once; swapping in both orders would
            // undo it.
            if (j > i) {
                var t = real[i]; real[i] = real[j]; real[j] = t
                t = imag[i]; imag[i] = imag[j]; imag[j] = t
            }
        }

        // FFT
        var len = 2
        while (len <= n) {
            val halfLen = len / 2
            // The negative angle gives the forward transform. The output is not normalised, which
            // the centroid ignores because it divides by total magnitude.
            val angleStep = -2f * PI.toFloat() / len
            for (i in 0 until n step len) {
                for (j in 0 until halfLen) {
                    val angle = angleStep * j
                    val cosA = cos(angle)
                    val sinA = sin(angle)
                    val tReal = real[i + j + halfLen] * cosA - imag[i + j + halfLen] * sinA
                    val tImag = real[i + j + halfLen] * sinA + imag[i + j + halfLen] * cosA
                    real[i + j + halfLen] = real[i + j] - tReal
                    imag[i + j + halfLen] = imag[i + j] - tImag
                    real[i + j] += tReal
                    imag[i + j] += tImag
                }
            }
            len *= 2
        }
    }

    /**
     * Classify moodValue → 0=bright/happy, 1=dark/melancholic
     */
    private fun classifyMood(moodValue: Float): Int = when {
        // A moodValue of exactly 0, including the fallback for short input, counts as bright.
        moodValue >= 0f -> 0  // bright: happy, upbeat
        else -> 1             // dark: melancholic, sad
    }
}
