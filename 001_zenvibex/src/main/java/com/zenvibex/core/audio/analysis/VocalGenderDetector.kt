package com.zenvibex.core.audio.analysis

import kotlin.math.sqrt

/**
 * Detects vocal gender in an audio stem using pitch (F0) analysis.
 *
 * Algorithm:
 * 1. Compute F0 using autocorrelation on overlapping frames of the vocal stem.
 * 2. Classify based on bimodal separation:
 *    - Two distinct peaks separated by >40Hz → likely duet (mixed genders)
 *    - Single dominant peak in 85-180Hz → male
 *    - Single dominant peak in 165-255Hz → female
 * 3. If vocal-to-mix energy ratio is below threshold, flag as instrumental.
 */
class VocalGenderDetector {

    companion object {
        private const val VOCAL_RATIO_THRESHOLD = 0.05f
        private const val MALE_F0_MIN = 85f
        private const val MALE_F0_MAX = 180f
        private const val FEMALE_F0_MIN = 165f
        private const val FEMALE_F0_MAX = 255f
        private const val FRAME_SIZE = 2048
        private const val MIN_FREQ = 50f
        private const val MAX_FREQ = 300f
        private const val PEAK_SEPARATION = 40f
        private const val MIN_CLUSTER_RATIO = 0.15f
        private const val KMEANS_MAX_ITER = 15
        private const val KMEANS_CONVERGENCE = 0.5f
    }

    data class GenderResult(val gender: Int, val confidence: Float, val medianF0: Float)

    /**
     * Detect vocal gender from a PCM stem.
     * @param vocalPcm PCM audio of the isolated vocal stem
     * @param fullMixPcm PCM audio of the full mix (for energy ratio)
     * @param sampleRate Audio sample rate in Hz
     * @return Result with gender (0=male, 1=female, 2=duet, 3=instrumental), confidence, and median F0
     */
    fun detect(vocalPcm: FloatArray, fullMixPcm: FloatArray, sampleRate: Int): GenderResult {
        val vocalEnergy = computeEnergy(vocalPcm)
        val fullEnergy = computeEnergy(fullMixPcm)
        /**
         * An all-silent mix gives a ratio of 0, which is reported as instrumental.
         */
        val vocalRatio = if (fullEnergy > 0f) vocalEnergy / fullEnergy else 0f

        /**
         * Both energies are RMS values, so 0.05 means the vocal RMS is below 5% of the mix RMS.
         */
        if (vocalRatio < VOCAL_RATIO_THRESHOLD) {
            return GenderResult(gender = 3, confidence = 0.8f, medianF0 = 0f)
        }

        val f0Values = detectF0(vocalPcm, sampleRate)
        if (f0Values.isEmpty()) {
            // Gender -1 means no frame produced an F0 within 50-300 Hz. This includes stems
            // shorter than 2048 samples.
            return GenderResult(gender = -1, confidence = 0f, medianF0 = 0f)
        }

        val sortedF0 = f0Values.sorted()
        /**
         * For an even count this takes the upper of the two middle values.
         */
        val medianF0 = sortedF0[sortedF0.size / 2]

        // Check for bimodal distribution (duet)
        if (isBimodal(sortedF0)) {
            return GenderResult(gender = 2, confidence = 0.7f, medianF0 = medianF0)
        }

        // Classify based on median F0
        val gender: Int
        val confidence: Float
        when {
            // The male and female ranges overlap at 165-180 Hz. Male is checked first, so 170 Hz
            // is classified as male.
            medianF0 in MALE_F0_MIN..MALE_F0_MAX -> {
                gender = 0
                confidence = computeConfidence(medianF0, MALE_F0_MIN, MALE_F0_MAX)
            }
            medianF0 in FEMALE_F0_MIN..FEMALE_F0_MAX -> {
                gender = 1
                confidence = computeConfidence(medianF0, FEMALE_F0_MIN, FEMALE_F0_MAX)
            }
            // Values outside both ranges but still within 50-300 Hz get a fixed low confidence.
            medianF0 < FEMALE_F0_MIN -> {
                gender = 0
                confidence = 0.4f
            }
            else -> {
                gender = 1
                confidence = 0.4f
            }
        }

        return GenderResult(gender = gender, confidence = confidence, medianF0 = medianF0)
    }

    private fun computeEnergy(pcm: FloatArray): Float {
        if (pcm.isEmpty()) return 0f
        var sumSq = 0.0
        for (s in pcm) sumSq += s * s
        // Accumulating in Double limits rounding error on long buffers.
        return sqrt(sumSq / pcm.size).toFloat()
    }

    /**
     * Detect F0 using autocorrelation on overlapping frames.
     * Returns only values in the vocal frequency range.
     */
    private fun detectF0(pcm: FloatArray, sampleRate: Int): List<Float> {
        val frameSize = FRAME_SIZE
        val hopSize = frameSize / 2
        val f0List = mutableListOf<Float>()

        var offset = 0
        while (offset + frameSize <= pcm.size) {
            val frame = pcm.sliceArray(offset until offset + frameSize)
            val f0 = computeF0Autocorrelation(frame, sampleRate)
            if (f0 in MIN_FREQ..MAX_FREQ) {
                f0List.add(f0)
            }
            offset += hopSize
        }
        return f0List
    }

    /**
     * Compute F0 using simplified autocorrelation.
     * Finds the lag with maximum autocorrelation in the vocal frequency range.
     */
    private fun computeF0Autocorrelation(frame: FloatArray, sampleRate: Int): Float {
        val n = frame.size
        // Example at 44100 Hz: minLag 147 (300 Hz), maxLag 882 (50 Hz), within the 2048-sample
        // frame.
        val minLag = (sampleRate / MAX_FREQ).toInt().coerceAtLeast(1)
        val maxLag = (sampleRate / MIN_FREQ).toInt().coerceAtMost(n)

        var bestLag = minLag
        // bestCorr starts at 0, so if no lag correlates positively (a pause, an unvoiced frame)
        // the result is 0, which the range filter drops.
        var bestCorr = 0f

        // Simplified autocorrelation: R(tau) = sum(x[i] * x[i+tau])
        for (lag in minLag..maxLag) {
            var corr = 0f
            for (i in 0 until n - lag) {
                corr += frame[i] * frame[i + lag]
            }
            // Dividing by the frame length, not the number of terms, lets longer lags, which sum
            // fewer products, weigh less, so a multiple of the period never beats the period.
            corr /= n.toFloat()
            if (corr > bestCorr) {
                bestCorr = corr
                bestLag = lag
            }
        }

        return if (bestCorr > 0f) sampleRate.toFloat() / bestLag else 0f
    }

    /**
     * Check if the pitch distribution is bimodal using simple clustering.
     * Detects two clusters separated by more than [PEAK_SEPARATION] Hz.
     */
    private fun isBimodal(sortedF0: List<Float>): Boolean {
        // Fewer than 20 F0 values are never treated as a duet.
        if (sortedF0.size < 20) return false

        // Simple 2-cluster k-means
        val mid = sortedF0.size / 2
        // Starting centroids are the means of the lower and upper halves of the sorted values.
        var c1 = sortedF0.subList(0, mid).average().toFloat()
        var c2 = sortedF0.subList(mid, sortedF0.size).average().toFloat()

        // Halves less than 20 Hz apart are taken as unimodal before any clustering runs.
        if (kotlin.math.abs(c2 - c1) < 20f) return false

        val cluster1 = mutableListOf<Float>()
        val cluster2 = mutableListOf<Float>()

        for (iter in 0 until KMEANS_MAX_ITER) {
            cluster1.clear()
            cluster2.clear()
            for (f0 in sortedF0) {
                val d1 = kotlin.math.abs(f0 - c1)
                val d2 = kotlin.math.abs(f0 - c2)
                // Ties go to cluster1.
                if (d1 <= d2) cluster1.add(f0) else cluster2.add(f0)
            }
            // If a cluster empties, the smaller size is 0, so the ratio check below returns false.
            if (cluster1.isEmpty() || cluster2.isEmpty()) break
            val newC1 = cluster1.average().toFloat()
            val newC2 = cluster2.average().toFloat()
            if (kotlin.math.abs(newC1 - c1) < KMEANS_CONVERGENCE && kotlin.math.abs(newC2 - c2) < KMEANS_CONVERGENCE) {
                c1 = newC1
                c2 = newC2
                break
            }
            c1 = newC1
            c2 = newC2
        }

        val separation = kotlin.math.abs(c2 - c1)
        if (separation <= PEAK_SEPARATION) return false

        // Check that both clusters are substantial (at least MIN_CLUSTER_RATIO)
        val minClusterSize = minOf(cluster1.size, cluster2.size).toFloat()
        val ratio = minClusterSize / sortedF0.size.toFloat()
        // Example: with 100 values, the smaller cluster needs at least 16.
        return ratio > MIN_CLUSTER_RATIO
    }

    /**
     * Compute confidence based on how centered the F0 is within the expected range.
     */
    private fun computeConfidence(f0: Float, rangeMin: Float, rangeMax: Float): Float {
        val center = (rangeMin + rangeMax) / 2f
        val halfRange = (rangeMax - rangeMin) / 2f
        val distance = kotlin.math.abs(f0 - center)
        // Example for male: center 132.5, half-range 47.5. An f0 of 150 Hz gives 1 - 17.5/47.5 ≈
        // 0.63, and results are clamped to 0.3-0.95.
        return (1f - distance / halfRange).coerceIn(0.3f, 0.95f)
    }
}
