/*
 * Estimates the musical key of mono PCM samples and scores how well two keys mix. detect() cuts
 * the samples into overlapping Hann-windowed frames and runs an in-place radix-2 FFT on each. It
 * sums the bin magnitudes between 65 Hz and 2 kHz into a 12-bin pitch-class profile, averaged over
 * the frames. That profile is scaled to sum 1 and Pearson-correlated against the major and minor
 * templates rotated to each of the 12 roots, and the highest of the 24 scores picks the key.
 * calculateKeyCompatibility works apart from this, using only the keys' camelot positions.
 */
package com.zenvibex.core.audio.medley.analysis

import kotlin.math.log2
import kotlin.math.roundToInt
import kotlin.math.sqrt

// Semitones in circle-of-fifths order, starting from C
val CIRCLE_OF_FIFTHS_INDEX = intArrayOf(0, 7, 2, 9, 4, 11, 6, 1, 8, 3, 10, 5)

class KeyDetector {

    companion object {
        const val PITCH_CLASS_COUNT = 12
        private const val FFT_SIZE = 4096
        private const val MIN_FFT_SIZE = 256
        private const val HOP_SIZE = 2048
        private const val A4_MIDI_NOTE = 69
        private const val A4_FREQUENCY = 440.0
        private const val MIN_FREQUENCY = 65.0
        private const val MAX_FREQUENCY = 2000.0

        /**
         * Krumhansl-Schmuckler key profiles.
         * Index 0 = tonic, rotated for each root.
         */
        private val MAJOR_TEMPLATE = floatArrayOf(
            6.35f, 2.23f, 3.48f, 2.33f, 4.38f, 4.09f,
            2.52f, 5.19f, 2.39f, 3.66f, 2.29f, 2.88f
        )

        private val MINOR_TEMPLATE = floatArrayOf(
            6.33f, 2.68f, 3.52f, 5.38f, 2.60f, 3.53f,
            2.54f, 4.75f, 3.98f, 2.69f, 3.34f, 3.17f
        )

        // Precomputed rotated templates: [rootSemitone][mode][pitchClass]
        private val ksTemplates: Array<Array<FloatArray>> by lazy {
            // Built on first use. Index [root][0] is major and [root][1] is minor, matching the
            // even and odd slots that detect() writes.
            Array(PITCH_CLASS_COUNT) { rootIdx ->
                arrayOf(
                    rotateTemplate(MAJOR_TEMPLATE, rootIdx),
                    rotateTemplate(MINOR_TEMPLATE, rootIdx)
                )
            }
        }

        private fun rotateTemplate(template: FloatArray, rootSemitone: Int): FloatArray {
            val rotated = FloatArray(PITCH_CLASS_COUNT)
            for (i in 0 until PITCH_CLASS_COUNT) {
                // Moves the tonic weight to the root: for root 2, template[0] lands at pitch class
                // 2 and template[10] wraps to 0.
                rotated[(i + rootSemitone) % PITCH_CLASS_COUNT] = template[i]
            }
            return rotated
        }
    }

    // Pre-computed Hann window (reused across detect() calls)
    private val hannWindow: FloatArray = FloatArray(FFT_SIZE) { i ->
        0.5f * (1 - kotlin.math.cos(2 * Math.PI.toFloat() * i / (FFT_SIZE - 1)))
    }

    fun detect(pcmData: FloatArray, sampleRate: Int): KeyDetectionResult {
        // Empty input or a non-positive rate yields no frames or bin frequencies, so the fallback
        // result is returned.
        if (pcmData.isEmpty() || sampleRate <= 0) {
            return emptyResult()
        }

        // Step 1: Compute PCP via overlapping frames
        val pcp = computePcp(pcmData, sampleRate)
        // Magnitudes are never negative, so this means all zeros. That happens when no full frame
        // fits (under 256 samples) or no bin falls in the band, and it also keeps the division
        // below from dividing by zero.
        if (pcp.all { it <= 0f }) {
            return emptyResult()
        }

        // Step 2: Normalize PCP (divide by sum)
        val pcpSum = pcp.sum()
        val normalizedPcp = pcp.map { it / pcpSum }.toFloatArray()

        // Step 3: Pearson correlation with all 24 KS templates
        val correlations = FloatArray(24)

        for (root in 0 until PITCH_CLASS_COUNT) {
            // Slot 2*root holds the major score and slot 2*root+1 the minor score, so bestIdx/2 is
            // the root ordinal and bestIdx%2 is the mode.
            correlations[root * 2] = pearsonCorrelation(normalizedPcp, ksTemplates[root][0])
            correlations[root * 2 + 1] = pearsonCorrelation(normalizedPcp, ksTemplates[root][1])
        }

        // Step 4: Find best match
        val bestIdx = correlations.indices.maxByOrNull { correlations[it] } ?: 0
        // The root is looked up by KeyRoot declaration order, which is what ties a template
        // rotation to a root.
        val bestRoot = KeyRoot.values()[bestIdx / 2]
        val bestMode = if (bestIdx % 2 == 0) KeyMode.MAJOR else KeyMode.MINOR
        val bestKey = MusicKey(bestRoot, bestMode)

        // Step 5: Sort all 24 keys by score descending and take top alternatives
        val sortedAlternatives = correlations.indices
            .sortedByDescending { correlations[it] }
            .take(6)
            .mapNotNull { idx ->
                if (idx == bestIdx) return@mapNotNull null
                // Six indices are taken and bestIdx is dropped. The stable sort keeps bestIdx
                // first among equal scores, so exactly five alternatives remain.
                MusicKey(
                    KeyRoot.values()[idx / 2],
                    if (idx % 2 == 0) KeyMode.MAJOR else KeyMode.MINOR
                )
            }

        // Step 6: Confidence = normalized correlation (0 to 1 scale)
        // Pearson correlation is [-1, 1], map to [0, 1]
        val confidence = ((correlations[bestIdx] + 1f) / 2f).coerceIn(0f, 1f)

        // Confidence maps a correlation r to (r+1)/2, so 0.6 gives 0.8.
        return KeyDetectionResult(
            musicKey = bestKey,
            confidence = confidence,
            alternativeKeys = sortedAlternatives,
            pitchClassProfile = normalizedPcp
        )
    }

    fun calculateKeyCompatibility(keyA: MusicKey, keyB: MusicKey): Float {
        if (keyA == keyB) return 1.0f

        val posA = keyA.camelotPosition
        val posB = keyB.camelotPosition
        val sameMode = keyA.mode == keyB.mode

        // Circular distance in Camelot wheel
        val diff = ((posA - posB) % 12 + 12) % 12
        // diff is the forward distance made non-negative, and circDist folds it to 0..6. For
        // example, positions 8 and 3 give diff 5, circDist 5 and a score of 0.2.
        val circDist = minOf(diff, 12 - diff)

        // Only a distance of 6 reaches else.
        return when (circDist) {
            0 -> 0.7f       // Same position, different mode
            1 -> if (sameMode) 0.8f else 0.6f  // Adjacent
            2 -> 0.5f       // 2 steps
            3, 4 -> 0.5f    // 3-4 steps
            5 -> 0.2f       // 5 steps
            else -> 0.0f
        }
    }

    // Adds each full frame's magnitudes per pitch class, then divides by the frame count. A
    // trailing partial frame is skipped.
    private fun computePcp(pcmData: FloatArray, sampleRate: Int): FloatArray {
        val fftSize = chooseFftSize(pcmData.size)
        val hopSize = minOf(HOP_SIZE, fftSize / 2)
        // Only the 4096 size reuses the cached window; smaller sizes build a new one on each call.
        val window = if (fftSize == FFT_SIZE) hannWindow else computeHannWindow(fftSize)

        // Pre-compute bin-to-pitch-class mapping for this fftSize + sampleRate
        val binPcMap = computeBinPitchClasses(fftSize, sampleRate)

        val pcp = FloatArray(PITCH_CLASS_COUNT)
        val real = FloatArray(fftSize)
        val imag = FloatArray(fftSize)

        var frameCount = 0
        var startIdx = 0
        while (startIdx + fftSize <= pcmData.size) {
            for (j in 0 until fftSize) {
                real[j] = pcmData[startIdx + j] * window[j]
                // fft() leaves the previous frame's spectrum in these buffers, so the imaginary
                // part is cleared for each frame.
                imag[j] = 0f
            }

            fft(real, imag)

            val halfFft = fftSize / 2
            // Bin 0 and the mirrored upper half are skipped. Bins outside the band are mapped to
            // -1 and ignored.
            for (binIdx in 1 until halfFft) {
                val pc = binPcMap[binIdx]
                if (pc < 0) continue

                val mag = sqrt(real[binIdx].toDouble() * real[binIdx] +
                               imag[binIdx].toDouble() * imag[binIdx])

                pcp[pc] += mag.toFloat()
            }

            frameCount++
            startIdx += hopSize
        }

        if (frameCount > 0) {
            for (i in pcp.indices) {
                pcp[i] /= frameCount.toFloat()
            }
        }

        return pcp
    }

    // Halves from 4096 until the input fits or 256 is reached. For 1000 samples it gives 512, and
    // computePcp then hops 256, fitting frames at 0 and 256.
    private fun chooseFftSize(inputSize: Int): Int {
        var size = FFT_SIZE
        while (size > inputSize && size > MIN_FFT_SIZE) {
            size /= 2
        }
        return size
    }

    private fun computeHannWindow(size: Int): FloatArray {
        return FloatArray(size) { i ->
            0.5f * (1 - kotlin.math.cos(2 * Math.PI.toFloat() * i / (size - 1)))
        }
    }

    // Example at 44100 Hz with fftSize 4096: bin 41 is about 441.4 Hz, MIDI about 69.06, which
    // rounds to 69 and gives pitch class 9. The double modulo keeps the class in 0..11.
    private fun computeBinPitchClasses(fftSize: Int, sampleRate: Int): IntArray {
        val halfFft = fftSize / 2
        val pcMap = IntArray(halfFft) { -1 }
        for (binIdx in 1 until halfFft) {
            val freq = binIdx.toDouble() * sampleRate / fftSize
            if (freq < MIN_FREQUENCY || freq > MAX_FREQUENCY) continue

            val midiNote = A4_MIDI_NOTE + 12.0 * log2(freq / A4_FREQUENCY)
            pcMap[binIdx] = ((midiNote.roundToInt() % 12) + 12) % 12
        }
        return pcMap
    }

    // Iterative in-place radix-2 transform. n must be a power of two, as chooseFftSize ensures,
    // because only then does countOneBits(n-1) equal log2 n.
    private fun fft(real: FloatArray, imag: FloatArray) {
        val n = real.size
        val bits = (n - 1).countOneBits()

        var i = 0
        while (i < n) {
            // Bit-reversal permutation. Swapping only when j > i exchanges each pair once.
            val j = (Integer.reverse(i) ushr (32 - bits))
            if (j > i) {
                var tmp = real[i]; real[i] = real[j]; real[j] = tmp
                tmp = imag[i]; imag[i] = imag[j]; imag[j] = tmp
            }
            i++
        }

        var len = 2
        while (len <= n) {
            val halfLen = len / 2
            // Each pass merges butterflies of span len with the twiddle e^(-2πij/len), recomputed
            // for every j.
            val angleStep = -2.0f * Math.PI.toFloat() / len
            for (i in 0 until n step len) {
                for (j in 0 until halfLen) {
                    val angle = angleStep * j
                    val cosA = kotlin.math.cos(angle)
                    val sinA = kotlin.math.sin(angle)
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

    // Single-pass Pearson formula in double over the 12 bins. A zero-variance input makes den 0,
    // and 0 is returned instead of NaN.
    private fun pearsonCorrelation(x: FloatArray, y: FloatArray): Float {
        val n = PITCH_CLASS_COUNT
        var sumX = 0.0
        var sumY = 0.0
        var sumXY = 0.0
        var sumX2 = 0.0
        var sumY2 = 0.0

        for (i in 0 until n) {
            sumX += x[i]; sumY += y[i]; sumXY += x[i].toDouble() * y[i]
            sumX2 += x[i].toDouble() * x[i]; sumY2 += y[i].toDouble() * y[i]
        }

        val num = n * sumXY - sumX * sumY
        val den = sqrt((n * sumX2 - sumX * sumX) * (n * sumY2 - sumY * sumY))

        return if (den > 0.0) (num / den).toFloat() else 0f
    }

    // The empty alternatives list tells this fallback apart from real detections, which always
    // carry five.
    private fun emptyResult() = KeyDetectionResult(
        musicKey = MusicKey(KeyRoot.C, KeyMode.MAJOR),
        confidence = 0f,
        alternativeKeys = emptyList(),
        pitchClassProfile = FloatArray(PITCH_CLASS_COUNT)
    )
}
