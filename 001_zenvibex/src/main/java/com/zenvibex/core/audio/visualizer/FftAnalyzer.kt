/*
 * Turns a block of PCM samples into 128 band magnitudes for a visualizer. process applies a Hann
 * window to at most the first 1024 samples and zero-pads shorter input. It then runs an in-place
 * radix-2 FFT, averages bin magnitudes per band and publishes a new array through the StateFlow.
 * The real and imaginary buffers are instance fields that every call shares, with no locking.
 * getAverageMagnitude reads the last published bands for a frequency range.
 */
package com.zenvibex.core.audio.visualizer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FftAnalyzer {
    companion object {
        private const val FFT_SIZE = 1024
        private const val BAND_COUNT = 128
    }

    /**
     * Hann window: 0 at both ends and 1 at the middle.
     */
    private val window = FloatArray(FFT_SIZE) { i ->
        (0.5f * (1f - kotlin.math.cos(2f * Math.PI.toFloat() * i / (FFT_SIZE - 1))))
    }

    private val real = FloatArray(FFT_SIZE)
    private val imag = FloatArray(FFT_SIZE)

    private val _magnitudes = MutableStateFlow(FloatArray(BAND_COUNT))
    val magnitudes: StateFlow<FloatArray> = _magnitudes.asStateFlow()

    fun getCurrentMagnitudes(): FloatArray = _magnitudes.value

    fun getBandCount(): Int = BAND_COUNT

    fun process(pcmData: FloatArray, sampleRate: Int) {
        if (pcmData.isEmpty()) return

        // Samples past index 1023 are ignored.
        val copyLen = minOf(FFT_SIZE, pcmData.size)
        for (i in 0 until copyLen) {
            real[i] = pcmData[i] * window[i]
            imag[i] = 0f
        }
        for (i in copyLen until FFT_SIZE) {
            real[i] = 0f
            imag[i] = 0f
        }

        fft(real, imag)

        val mags = computeBands(real, imag, sampleRate)
        _magnitudes.value = mags
    }

    fun getAverageMagnitude(lowFreq: Int, highFreq: Int, sampleRate: Int): Float {
        val mags = _magnitudes.value
        if (mags.isEmpty()) return 0f
        // At 48000 Hz each band spans 24000 / 128 = 187.5 Hz, so 200 to 2000 Hz maps to bands 1
        // through 10. If lowFreq exceeds highFreq, the range is empty and the result is 0.
        val freqPerBand = sampleRate / 2f / BAND_COUNT
        val lowBand = (lowFreq / freqPerBand).toInt().coerceIn(0, BAND_COUNT - 1)
        val highBand = (highFreq / freqPerBand).toInt().coerceIn(0, BAND_COUNT - 1)
        var sum = 0f
        var count = 0
        for (i in lowBand..highBand) {
            sum += mags[i]
            count++
        }
        return if (count > 0) sum / count else 0f
    }

    fun reset() {
        // Publishes a fresh zero array, so collectors see a new value.
        _magnitudes.value = FloatArray(BAND_COUNT)
        real.fill(0f)
        imag.fill(0f)
    }

    private fun fft(real: FloatArray, imag: FloatArray) {
        val n = real.size
        // For n = 1024, n - 1 has 10 one bits, giving 10 levels; this only holds when n is a power
        // of two.
        val levels = (n - 1).countOneBits()

        for (i in 0 until n) {
            // Reversing all 32 bits and shifting down keeps the low `levels` bits reversed, and
            // the j > i check swaps each pair once.
            val j = Integer.reverse(i) ushr (Int.SIZE_BITS - levels)
            if (j > i) {
                var temp = real[i]; real[i] = real[j]; real[j] = temp
                temp = imag[i]; imag[i] = imag[j]; imag[j] = temp
            }
        }

        // Butterfly stages double len from 2 up to n, with twiddle angle -2πj/len.
        var len = 2
        while (len <= n) {
            val halfLen = len / 2
            val angleStep = -2f * Math.PI.toFloat() / len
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

    private fun computeBands(real: FloatArray, imag: FloatArray, sampleRate: Int): FloatArray {
        val n = real.size
        val magnitudes = FloatArray(BAND_COUNT)
        val nyquist = sampleRate / 2f

        for (band in 0 until BAND_COUNT) {
            val lowFreq = nyquist / BAND_COUNT * band
            val highFreq = nyquist / BAND_COUNT * (band + 1)
            var sum = 0f
            var count = 0
            // The sample rate cancels out here, so with n = 1024 each band always covers 512 / 128
            // = 4 bins. The loop stops before bin 512, so the Nyquist bin is never counted.
            val lowBin = (lowFreq / nyquist * (n / 2)).toInt().coerceIn(0, n / 2)
            val highBin = (highFreq / nyquist * (n / 2)).toInt().coerceIn(0, n / 2)

            for (bin in lowBin until highBin) {
                val mag = kotlin.math.sqrt(real[bin] * real[bin] + imag[bin] * imag[bin])
                sum += mag
                count++
            }
            // The mean magnitude is divided by n and clamped to 0..1.
            magnitudes[band] = if (count > 0) (sum / count / n).coerceIn(0f, 1f) else 0f
        }

        return magnitudes
    }
}
