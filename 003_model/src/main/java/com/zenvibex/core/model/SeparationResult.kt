/*
 * Holds accompaniment and vocal PCM float buffers with their sample rate, duration and mode, and
 * compares the arrays by content.
 */
package com.zenvibex.core.model

data class SeparationResult(
    val accompanimentPcm: FloatArray,
    val vocalPcm: FloatArray,
    val sampleRate: Int = 48000,
    val durationMs: Long,
    val separationMode: SeparationMode = SeparationMode.AI,
) {
    /**
     * Counts two floats per frame, so 96000 floats give 48000 frames; an odd trailing float is
     * dropped by integer division.
     */
    val totalFrames: Int get() = accompanimentPcm.size / 2

    /**
     * Uses contentEquals and contentHashCode because a data class alone would compare FloatArray
     * fields by reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SeparationResult) return false
        if (!accompanimentPcm.contentEquals(other.accompanimentPcm)) return false
        if (!vocalPcm.contentEquals(other.vocalPcm)) return false
        if (sampleRate != other.sampleRate) return false
        if (durationMs != other.durationMs) return false
        if (separationMode != other.separationMode) return false
        return true
    }

    override fun hashCode(): Int {
        var result = accompanimentPcm.contentHashCode()
        result = 31 * result + vocalPcm.contentHashCode()
        result = 31 * result + sampleRate
        result = 31 * result + durationMs.hashCode()
        result = 31 * result + separationMode.hashCode()
        return result
    }
}
