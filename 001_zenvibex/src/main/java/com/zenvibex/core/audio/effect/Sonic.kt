package com.zenvibex.core.audio.effect

/**
 * Speed change by frame skipping (faster) or overlap-add stretching (slower).
 */
object Sonic {
    private const val MAX_FRAME_SIZE = 8192
    private const val OVERLAP_LENGTH = 2048

    fun changeSpeed(input: FloatArray, speed: Float): FloatArray {
        // Unity speed or empty input returns the same array, not a copy.
        if (speed == 1.0f || input.isEmpty()) return input

        val frameSize = MAX_FRAME_SIZE
        val overlapLength = OVERLAP_LENGTH

        // Faster speeds widen the read step, so speed 1.5 reads 12288 samples per 8192 written.
        // Slower speeds widen the write step, so speed 0.5 writes 16384 per 8192 read.
        val inputStep = if (speed > 1f) (frameSize * speed).toInt() else frameSize
        val outputStep = if (speed > 1f) frameSize else (frameSize / speed).toInt()

        // Sized as input/speed plus one frame of slack; the result is trimmed to writePos at the
        // end.
        val estimatedLength = (input.size.toDouble() / speed).toInt() + frameSize
        val output = FloatArray(estimatedLength.coerceAtLeast(1))

        var readPos = 0
        var writePos = 0

        // Runs only while a full input frame remains and a whole output step still fits.
        while (readPos + frameSize <= input.size && writePos + outputStep <= output.size) {
            if (speed > 1f) {
                // Compression: skip samples between frames
                input.copyInto(output, writePos, readPos, readPos + outputStep)
            } else {
                // Expansion: crossfade overlap
                if (writePos == 0) {
                    input.copyInto(output, 0, readPos, readPos + outputStep.coerceAtMost(input.size - readPos))
                } else {
                    // Crossfade overlap region
                    for (i in 0 until overlapLength) {
                        if (readPos + i >= input.size) break
                        val prev = output[writePos - overlapLength + i]
                        val cur = input[readPos + i]
                        val fade = overlapLength - i
                        // Linear crossfade over the 2048 samples before writePos. The earlier
                        // output's weight falls from 1 to 1/2048.
                        output[writePos - overlapLength + i] = (prev * fade + cur * i) / overlapLength
                    }
                    // Copy remaining frame, up to the next step's overlap region
                    val copyStart = readPos + overlapLength
                    val copyLength = outputStep.coerceAtMost(input.size - copyStart)
                    input.copyInto(output, writePos, copyStart, copyStart + copyLength)
                    // The input ran out inside this frame, so it ends the output
                    if (copyLength < outputStep) return output.copyOf(writePos + copyLength)
                }
            }
            readPos += inputStep
            writePos += outputStep
        }

        // Copy remaining input samples
        val remaining = input.size - readPos
        // The tail after the last full frame is appended as is, clipped to the space left.
        if (remaining > 0 && writePos < output.size) {
            val copyLen = remaining.coerceAtMost(output.size - writePos)
            input.copyInto(output, writePos, readPos, readPos + copyLen)
            writePos += copyLen
        }

        // Drops the unused slack beyond the samples actually written.
        return output.copyOf(writePos)
    }
}
