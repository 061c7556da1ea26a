package com.zenvibex.core.audio.medley.analysis

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * FFT-based spectral analysis for medley compatibility assessment.
 * Extracts spectral centroid, bandwidth, sub-band energies, spectral flux,
 * spectral rolloff, and zero crossing rate from PCM audio data.
 *
 * Algorithm: STFT with Hann window (2048-point FFT, 512 hop size)
 */
class SpectralAnalyzer {

    companion object {
        private const val FFT_SIZE = 2048
        private const val HOP_SIZE = 512
        private const val SUB_BAND_COUNT = 8

        /**
         * Pre-computed Hann window coefficients: 0.5 * (1 - cos(2π·i/(N-1)))
         * Reduces spectral leakage from finite-length signal segments.
         */
        private val hannWindow = FloatArray(FFT_SIZE) { i ->
            0.5f * (1f - cos(2f * Math.PI.toFloat() * i / (FFT_SIZE - 1)))
        }

        /**
         * Frequency band boundaries (Hz) for sub-band energy splitting.
         * The 8 sub-bands cover: DC-250, 250-500, 500-1k, 1k-2k, 2k-4k, 4k-8k, 8k-12k, 12k+
         */
        private val SUB_BAND_LIMITS = floatArrayOf(
            0f, 250f, 500f, 1000f, 2000f, 4000f, 8000f, 12000f
        )
    }

    /**
     * Main entry point: extract all spectral features from a mono PCM audio buffer.
     *
     * @param pcmData Mono audio float samples in range [-1f, 1f]
     * @param sampleRate Sampling rate in Hz (e.g., 44100)
     * @return Aggregated SpectrumFeature over all frames
     */
    fun analyzeSpectrum(pcmData: FloatArray, sampleRate: Int): SpectrumFeature {
        // Non-positive rates would break the Hz-to-bin mapping, so they get the same all-zero
        // result as empty input.
        if (pcmData.isEmpty() || sampleRate <= 0) {
            return SpectrumFeature(
                spectralCentroid = 0f, spectralBandwidth = 0f,
                subBandEnergies = FloatArray(SUB_BAND_COUNT), spectralFlux = 0f,
                spectralRolloff = 0f, zeroCrossingRate = 0f
            )
        }

        // Zero crossing rate (time domain, independent of FFT)
        val zcr = computeZeroCrossingRate(pcmData)

        // Process all STFT frames
        val frameFeatures = processAllFrames(pcmData, sampleRate)

        // Input shorter than FFT_SIZE yields no frames: spectral fields stay zero, but the zero
        // crossing rate is still reported.
        if (frameFeatures.isEmpty()) {
            return SpectrumFeature(0f, 0f, FloatArray(SUB_BAND_COUNT), 0f, 0f, zcr)
        }

        // Aggregate: average feature values across frames
        val frameCount = frameFeatures.size
        var totalCentroid = 0f
        var totalBandwidth = 0f
        var totalFlux = 0f
        var totalRolloff = 0f
        val totalSubBand = FloatArray(SUB_BAND_COUNT)

        // Silent frames still count in frameCount, so they pull the averaged centroid, bandwidth,
        // rolloff and flux toward zero.
        for (feat in frameFeatures) {
            totalCentroid += feat.centroid
            totalBandwidth += feat.bandwidth
            totalRolloff += feat.rolloff
            totalFlux += feat.flux
            for (i in 0 until SUB_BAND_COUNT) {
                totalSubBand[i] += feat.subBandEnergy[i]
            }
        }

        // Each non-silent frame's sub-bands already sum to 1, so this total equals the number of
        // non-silent frames. Dividing by it renormalises the average to sum to 1.
        val globalEnergySum = totalSubBand.sum()

        return SpectrumFeature(
            spectralCentroid = totalCentroid / frameCount,
            spectralBandwidth = totalBandwidth / frameCount,
            subBandEnergies = if (globalEnergySum > 0f) {
                totalSubBand.map { it / globalEnergySum }.toFloatArray()
            } else FloatArray(SUB_BAND_COUNT),
            spectralFlux = totalFlux / frameCount,
            spectralRolloff = totalRolloff / frameCount,
            zeroCrossingRate = zcr
        )
    }

    /**
     * Calculate spectral compatibility score between two audio segments.
     *
     * @param featureA Spectral features of segment A
     * @param featureB Spectral features of segment B
     * @return Compatibility value between 0f and 1f (1f = highly compatible)
     */
    fun calculateSpectralCompatibility(
        featureA: SpectrumFeature,
        featureB: SpectrumFeature
    ): Float {
        // Centroid distance: smaller difference → higher compatibility
        val centroidDiff = abs(featureA.spectralCentroid - featureB.spectralCentroid)
        // A centroid gap of 5000 Hz or more scores 0. A gap of 1000 Hz scores 0.8.
        val centroidScore = 1f - min(centroidDiff / 5000f, 1f)

        // Sub-band energy distribution: cosine similarity
        val subBandSim = cosineSimilarity(featureA.subBandEnergies, featureB.subBandEnergies)

        // Spectral flux similarity
        val fluxDiff = abs(featureA.spectralFlux - featureB.spectralFlux)
        // A flux gap of 2 or more scores 0. The weights below sum to 1, so the result stays in [0,
        // 1].
        val fluxScore = 1f - min(fluxDiff / 2f, 1f)

        // Weighted combination
        return (centroidScore * 0.3f) + (subBandSim * 0.4f) + (fluxScore * 0.3f)
    }

    // ---- Private implementation ----

    private data class FrameFeature(
        val centroid: Float,
        val bandwidth: Float,
        val subBandEnergy: FloatArray,
        val rolloff: Float,
        val flux: Float
    )

    /**
     * Process all STFT frames (HOP_SIZE step between frames) and extract per-frame features.
     *
     * For each frame:
     *   1. Apply Hann window to reduce spectral leakage
     *   2. Run FFT (2048-point Cooley-Tukey)
     *   3. Extract: centroid, bandwidth, 8-band energy, rolloff, spectral flux
     */
    private fun processAllFrames(pcmData: FloatArray, sampleRate: Int): List<FrameFeature> {
        /**
         * These buffers are overwritten on every frame and must be exactly FFT_SIZE long, because
         * fft() derives its bit count from the array size.
         */
        val reusedReal = FloatArray(FFT_SIZE)
        val reusedImag = FloatArray(FFT_SIZE)
        val nyquistFreq = sampleRate / 2.0f
        /**
         * Bins 0..1023 are kept. The bins above N/2 mirror them for real input.
         */
        val fftMagnitudeSize = FFT_SIZE / 2          // positive frequencies only

        val binMapping = Array(SUB_BAND_COUNT) { idx ->
            val minFreq = SUB_BAND_LIMITS[idx]
            val maxFreq = if (idx < SUB_BAND_COUNT - 1) SUB_BAND_LIMITS[idx + 1] else nyquistFreq
            // At 44100 Hz the Nyquist frequency is 22050, so 250 Hz maps to bin round(11.6) = 12
            // and 500 Hz maps to bin 23. Limits above Nyquist clamp to bin 1023, so at 16000 Hz
            // both top bands collapse to 1023..1023.
            val startBin = (minFreq / nyquistFreq * fftMagnitudeSize).roundToInt()
                .coerceIn(0, fftMagnitudeSize - 1)
            val endBin = (maxFreq / nyquistFreq * fftMagnitudeSize).roundToInt()
                .coerceIn(startBin, fftMagnitudeSize - 1)
            startBin..endBin
        }

        val frames = mutableListOf<FrameFeature>()
        var prevMagnitudes: FloatArray? = null
        var frameStart = 0

        /**
         * Only full frames are analysed, and a trailing remainder is dropped. 44100 samples give
         * (44100 - 2048) / 512 + 1 = 83 frames.
         */
        while (frameStart + FFT_SIZE <= pcmData.size) {
            // Apply Hann window
            for (i in 0 until FFT_SIZE) {
                reusedReal[i] = pcmData[frameStart + i] * hannWindow[i]
                reusedImag[i] = 0f
            }

            // Run FFT
            fft(reusedReal, reusedImag)

            // Compute magnitude spectrum (positive frequencies only)
            val magnitudes = FloatArray(fftMagnitudeSize) { idx ->
                sqrt(reusedReal[idx] * reusedReal[idx] + reusedImag[idx] * reusedImag[idx])
            }

            val feat = extractFrameFeatures(
                magnitudes, nyquistFreq, binMapping, prevMagnitudes
            )
            frames.add(feat)

            // This keeps a reference to the array, not a copy, so magnitudes must be freshly
            // allocated each frame or flux would always be zero.
            prevMagnitudes = magnitudes
            frameStart += HOP_SIZE
        }

        return frames
    }

    /**
     * Extract all spectral features from a single magnitude spectrum.
     */
    private fun extractFrameFeatures(
        magnitudes: FloatArray,
        nyquistFreq: Float,
        binMapping: Array<IntRange>,
        prevMagnitudes: FloatArray?
    ): FrameFeature {
        val magnitudeSize = magnitudes.size
        val energySum = magnitudes.sum()

        // Magnitudes are non-negative, so a zero sum means an all-zero frame. Returning early
        // avoids dividing by zero below.
        if (energySum <= 0f) {
            return FrameFeature(
                centroid = 0f, bandwidth = 0f,
                subBandEnergy = FloatArray(SUB_BAND_COUNT),
                rolloff = 0f, flux = 0f
            )
        }

        // 1. Spectral Centroid = Σ(freq[i] · magnitude[i]) / Σ(magnitude[i])
        var weightedSum = 0f
        for (i in 0 until magnitudeSize) {
            weightedSum += i * magnitudes[i]
        }
        val centroidBin = weightedSum / energySum
        // Convert bin index to frequency
        val centroidFreq = centroidBin * nyquistFreq / (magnitudeSize - 1)

        // 2. Spectral Bandwidth = sqrt(Σ((i - centroid)² · magnitude[i]) / Σ(magnitude[i]))
        var bwSum = 0f
        for (i in 0 until magnitudeSize) {
            val diff = i - centroidBin
            bwSum += diff * diff * magnitudes[i]
        }
        val bandwidthBins = sqrt(bwSum / energySum)
        val bandwidthFreq = bandwidthBins * nyquistFreq / (magnitudeSize - 1)

        // 3. Sub-band Energy
        val subBand = FloatArray(SUB_BAND_COUNT)
        for (sb in 0 until SUB_BAND_COUNT) {
            val startIdx = binMapping[sb].first
            val endIdx = binMapping[sb].last
            for (i in startIdx..endIdx) {
                // Energy here is squared magnitude, while centroid, bandwidth, rolloff and flux
                // weight by plain magnitude.
                subBand[sb] += magnitudes[i] * magnitudes[i] // energy = magnitude²
            }
        }
        // Normalize sub-band energies
        val subBandSum = subBand.sum()
        if (subBandSum > 0f) {
            for (i in 0 until SUB_BAND_COUNT) {
                subBand[i] /= subBandSum
            }
        }

        // 4. Spectral Rolloff = frequency below which 85% of total magnitude lies
        var cumulativeEnergy = 0.0
        val totalEnergyDouble = magnitudes.sum().toDouble()
        val rolloffThreshold = totalEnergyDouble * 0.85
        // This is the fallback when float rounding keeps the cumulative sum just below the
        // threshold.
        var rolloffBin = magnitudeSize - 1
        for (i in 0 until magnitudeSize) {
            // The sum accumulates in Double so that rounding over 1024 bins does not skip past the
            // threshold.
            cumulativeEnergy += magnitudes[i].toDouble()
            if (cumulativeEnergy >= rolloffThreshold) {
                rolloffBin = i
                break
            }
        }
        val rolloffFreq = rolloffBin * nyquistFreq / (magnitudeSize - 1)

        // 5. Spectral Flux = L1 norm of magnitude difference between consecutive frames
        var flux = 0f
        // The first frame has no predecessor, so its flux stays 0 and is still included in the
        // average.
        if (prevMagnitudes != null) {
            for (i in 0 until magnitudeSize) {
                flux += abs(magnitudes[i] - prevMagnitudes[i])
            }
            // The flux is the mean absolute change per bin across the 1024 bins.
            flux /= magnitudeSize // normalized per frequency bin
        }

        return FrameFeature(
            centroid = centroidFreq,
            bandwidth = bandwidthFreq,
            subBandEnergy = subBand,
            rolloff = rolloffFreq,
            flux = flux
        )
    }

    /**
     * Cosine similarity between two vectors.
     */
    private fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
        if (a.size != b.size || a.isEmpty()) return 0f
        var dotProduct = 0f
        var normA = 0f
        var normB = 0f
        for (i in a.indices) {
            dotProduct += a[i] * b[i]
            normA += a[i] * a[i]
            normB += b[i] * b[i]
        }
        val denom = sqrt(normA) * sqrt(normB)
        // Sub-band energies are non-negative, so the clamp only trims rounding just above 1. Two
        // silent vectors are alike; a silent one shares nothing with one that has energy.
        return if (denom > 0f) (dotProduct / denom).coerceIn(0f, 1f) else if (normA == normB) 1f else 0f
    }

    /**
     * Zero Crossing Rate — time-domain computation.
     * ZCR = number of sign changes / (total samples - 1).
     */
    private fun computeZeroCrossingRate(pcmData: FloatArray): Float {
        if (pcmData.size < 2) return 0f
        var crossings = 0
        for (i in 1 until pcmData.size) {
            // Zero counts as non-negative. For [1, -1, 1] there are 2 crossings over 2 gaps,
            // giving a rate of 1.
            if (pcmData[i] >= 0f && pcmData[i - 1] < 0f) crossings++
            else if (pcmData[i] < 0f && pcmData[i - 1] >= 0f) crossings++
        }
        return crossings.toFloat() / (pcmData.size - 1)
    }

    /**
     * In-place Cooley-Tukey radix-2 FFT.
     *
     * @param real Real part of input/output (size must be power of 2)
     * @param imag Imaginary part of input/output (size must be power of 2)
     *
     * Computational complexity: O(N log N)
     */
    private fun fft(real: FloatArray, imag: FloatArray) {
        val n = real.size
        // This equals log2(n) only for power-of-two sizes: 2048 - 1 has 11 set bits.
        val bits = Integer.bitCount(n - 1)

        // Bit-reversal permutation for in-place FFT
        for (i in 0 until n) {
            // The top `bits` bits of the reversed int give the bit-reversed index. The j > i test
            // swaps each pair once rather than swapping it back.
            val j = Integer.reverse(i) ushr (32 - bits)
            if (j > i) {
                var temp = real[i]
                real[i] = real[j]
                real[j] = temp
                temp = imag[i]
                imag[i] = imag[j]
                imag[j] = temp
            }
        }

        // Cooley-Tukey butterfly
        var len = 2
        while (len <= n) {
            val halfLen = len / 2
            // The negative angle gives the forward transform (e^(-2πik/N)).
            val angleStep = -2f * Math.PI.toFloat() / len

            for (i in 0 until n step len) {
                for (j in 0 until halfLen) {
                    // Twiddle factor computed directly for each index
                    val angle = angleStep * j
                    val cosA = cos(angle)
                    val sinA = sin(angle)
                    // This rotates the odd half by the twiddle factor before the add/subtract
                    // pair. The odd element is overwritten first, so the even element is still the
                    // original when it is read.
                    val uReal = real[i + j + halfLen] * cosA - imag[i + j + halfLen] * sinA
                    val uImag = real[i + j + halfLen] * sinA + imag[i + j + halfLen] * cosA
                    real[i + j + halfLen] = real[i + j] - uReal
                    imag[i + j + halfLen] = imag[i + j] - uImag
                    real[i + j] += uReal
                    imag[i + j] += uImag
                }
            }
            len *= 2
        }
    }
}
