/*
 * Converts float PCM buffers by averaging interleaved stereo down to mono and resampling by
 * picking source samples, with a helper that chains both steps.
 */
package com.zenvibex.core.audio.util

object AudioUtils {
    fun resample(input: FloatArray, srcRate: Int, dstRate: Int): FloatArray {
        // Equal rates return the same array, not a copy.
        if (srcRate == dstRate) return input
        val ratio = srcRate.toDouble() / dstRate.toDouble()
        val outputSize = (input.size / ratio).toInt()
        val output = FloatArray(outputSize)
        for (i in 0 until outputSize) {
            // The source index is truncated, with no interpolation; for 48000 to 22050 the ratio
            // is about 2.177, so output 3 reads input 6.
            val srcIndex = (i * ratio).toInt().coerceIn(0, input.size - 1)
            output[i] = input[srcIndex]
        }
        return output
    }

    fun stereoToMono(interleavedPcm: FloatArray): FloatArray {
        // An odd trailing sample is dropped by the integer division.
        val frameCount = interleavedPcm.size / 2
        val output = FloatArray(frameCount)
        for (i in 0 until frameCount) {
            output[i] = (interleavedPcm[i * 2] + interleavedPcm[i * 2 + 1]) * 0.5f
        }
        return output
    }

    fun vocalToMonoResampled(stereoPcm: FloatArray, sourceSampleRate: Int, targetSampleRate: Int = 22050): FloatArray {
        val mono = stereoToMono(stereoPcm)
        return resample(mono, sourceSampleRate, targetSampleRate)
    }
}
