package com.zenvibex.core.audio.analysis

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Spectral Centroid analysis for detecting musical energy cadence.
 *
 * Spectral Centroid measures the "center of mass" of the frequency spectrum.
 * A drop in spectral centroid in a vocal track often indicates a slower,
 * more calm section (e.g., ballad verse).
 */
object SpectralCentroid {

    /** Default FFT frame size in samples */
    const val DEFAULT_FFT_SIZE = 1024

    /** Default hop size (50% overlap) */
    const val DEFAULT_HOP_SIZE = 512

    /** Default drop ratio for cadence detection */
    const val DEFAULT_DROP_RATIO = 0.6f

    /** Default low ratio (relative to mean centroid) for cadence detection */
    const val DEFAULT_LOW_RATIO = 0.5f

    /** Minimum magnitude threshold to avoid division by zero */
    private const val MIN_CENTROID = 1e-6f

    /**
     * Computes the spectral centroid for a single audio frame.
     *
     * @param frame PCM samples (must be power of 2 length)
     * @param sampleRate Audio sample rate in Hz (e.g., 44100)
     * @return Spectral centroid frequency in Hz
     */
    fun spectralCentroid(frame: FloatArray, sampleRate: Int): Float {
        // An empty frame or a non-positive sample rate returns 0 Hz instead of throwing.
        val n = frame.size
        if (n == 0 || sampleRate <= 0) return 0f

        // FFT (in-place implementation for power-of-2 sizes)
        val fftSize = n
        // A one-sample frame passes this check, but fft rejects it because it needs n > 1.
        require((fftSize and (fftSize - 1)) == 0) { "frame size must be power of 2: $n" }
        // fft works in place, so the copy keeps the caller's frame unchanged.
        val real = frame.copyOf()
        val imag = FloatArray(fftSize)
        fft(real, imag)

        // Compute magnitude spectrum (only positive frequencies)
        val halfN = n / 2
        // Example: 44100 Hz over 1024 samples gives about 43.07 Hz per bin.
        val freqPerBin = sampleRate.toFloat() / n
        var weightedSum = 0f
        var magnitudeSum = 0f

        // Only bins below n/2 are used because for real input the upper half mirrors the lower
        // half.
        for (i in 0 until halfN) {
            val mag = sqrt(real[i] * real[i] + imag[i] * imag[i])
            val freq = i * freqPerBin
            weightedSum += freq * mag
            magnitudeSum += mag
        }

        // A silent frame has a near-zero magnitude sum, and it reports 0 Hz so the division is
        // never by zero.
        return if (magnitudeSum > MIN_CENTROID) {
            weightedSum / magnitudeSum
        } else {
            0f
        }
    }

    /**
     * Computes a centroid curve for an entire PCM audio buffer.
     *
     * @param pcm Full PCM audio buffer
     * @param sampleRate Audio sample rate in Hz
     * @param fftSize FFT frame size (power of 2)
     * @param hopSize Hop size in samples
     * @return List of pairs (time_ms, centroid_hz)
     */
    fun centroidCurve(
        pcm: FloatArray,
        sampleRate: Int,
        fftSize: Int = DEFAULT_FFT_SIZE,
        hopSize: Int = DEFAULT_HOP_SIZE
    ): List<Pair<Long, Float>> {
        // Input shorter than one frame returns an empty list, and this happens before the
        // power-of-2 check runs.
        if (pcm.isEmpty() || sampleRate <= 0 || pcm.size < fftSize || hopSize <= 0) return emptyList()
        require((fftSize and (fftSize - 1)) == 0) { "fftSize must be power of 2: $fftSize" }

        val result = mutableListOf<Pair<Long, Float>>()
        // Example: 4096 samples with fftSize 1024 and hopSize 512 give (4096 - 1024) / 512 + 1 = 7
        // frames.
        val numFrames = (pcm.size - fftSize) / hopSize + 1

        val window = hannWindow(fftSize)
        // These buffers are reused for every frame, so both must be fully rewritten before each
        // fft call.
        val real = FloatArray(fftSize)
        val imag = FloatArray(fftSize)
        val freqPerBin = sampleRate.toFloat() / fftSize
        val halfN = fftSize / 2

        for (frameIdx in 0 until numFrames) {
            val startSample = frameIdx * hopSize
            if (startSample + fftSize > pcm.size) break

            // Apply window
            for (i in 0 until fftSize) {
                real[i] = pcm[startSample + i] * window[i]
                // fft leaves results in imag, so it must be zeroed again for each frame.
                imag[i] = 0f
            }

            fft(real, imag)

            var weightedSum = 0f
            var magnitudeSum = 0f

            for (i in 0 until halfN) {
                val mag = sqrt(real[i] * real[i] + imag[i] * imag[i])
                val freq = i * freqPerBin
                weightedSum += freq * mag
                magnitudeSum += mag
            }

            val centroid = if (magnitudeSum > MIN_CENTROID) {
                weightedSum / magnitudeSum
            } else {
                0f
            }

            // Long keeps startSample * 1000 from overflowing Int. Multiplying before dividing
            // keeps millisecond precision, so sample 22050 at 44100 Hz gives 500 ms.
            val timeMs = startSample.toLong() * 1000L / sampleRate
            result.add(timeMs to centroid)
        }

        return result
    }

    /**
     * Detects low-energy cadence sections based on centroid drops.
     *
     * @param centroidCurve Output of centroidCurve()
     * @param dropRatio Minimum drop ratio to consider a section "calm" (0.0 - 1.0)
     * @param lowRatio Absolute threshold ratio vs mean (e.g., 0.5 = below 50% of mean)
     * @return List of timestamps (ms) where calm sections begin
     */
    fun detectCadenceDrops(
        centroidCurve: List<Pair<Long, Float>>,
        dropRatio: Float = DEFAULT_DROP_RATIO,
        lowRatio: Float = DEFAULT_LOW_RATIO
    ): List<Long> {
        // A drop needs a previous frame, so fewer than two points cannot contain one.
        if (centroidCurve.size < 2) return emptyList()

        val mean = centroidCurve.map { it.second }.average().toFloat()
        val drops = mutableListOf<Long>()

        for (i in 1 until centroidCurve.size) {
            val prev = centroidCurve[i - 1].second
            val curr = centroidCurve[i].second

            // Detect sharp drop
            if (prev > MIN_CENTROID && curr < prev * dropRatio && curr < mean * lowRatio) {
                // The timestamp recorded is the frame after the drop, not the one before it.
                drops.add(centroidCurve[i].first)
            }
        }

        return drops
    }

    /**
     * Creates a Hann window of the specified size.
     */
    fun hannWindow(size: Int): FloatArray {
        // Sizes 0 and 1 skip the formula, which would divide by size - 1 = 0.
        if (size <= 1) return FloatArray(size) { 1f }
        val window = FloatArray(size)
        val denom = (size - 1).toFloat()
        for (i in 0 until size) {
            // Dividing by size - 1 makes the window symmetric, with both ends at 0.
            window[i] = 0.5f * (1f - cos(2 * PI.toFloat() * i / denom))
        }
        return window
    }

    /**
     * In-place Cooley-Tukey FFT implementation for power-of-2 sizes.
     */
    fun fft(real: FloatArray, imag: FloatArray) {
        val n = real.size
        require(n > 1 && (n and (n - 1)) == 0) { "FFT size must be power of 2: $n" }

        // Bit-reversal permutation
        val bits = Integer.bitCount(n - 1)
        for (i in 0 until n) {
            // Example: for n = 8 (bits = 3), i = 1 (001) maps to j = 4 (100).
            val j = Integer.reverse(i) ushr (32 - bits)
            // Swapping only when j > i exchanges each pair once. Swapping again would undo it.
            if (j > i) {
                var tmp = real[i]; real[i] = real[j]; real[j] = tmp
                tmp = imag[i]; imag[i] = imag[j]; imag[j] = tmp
            }
        }

        var len = 2
        while (len <= n) {
            val half = len / 2
            // The twiddle factor is e^(-2πij/len). The negative sign gives the forward transform.
            val angleStep = -2 * PI.toFloat() / len
            for (i in 0 until n step len) {
                for (j in 0 until half) {
                    val angle = angleStep * j
                    val cosA = cos(angle)
                    val sinA = sin(angle)
                    val tr = real[i + j + half] * cosA - imag[i + j + half] * sinA
                    val ti = real[i + j + half] * sinA + imag[i + j + half] * cosA
                    real[i + j + half] = real[i + j] - tr
                    imag[i + j + half] = imag[i + j] - ti
                    real[i + j] += tr
                    imag[i + j] += ti
                }
            }
            len *= 2
        }
    }
}
