package com.zenvibex.core.audio.medley.analysis

/**
 * Spectral features extracted from an audio segment for medley compatibility analysis.
 *
 * @property spectralCentroid Center of mass of the spectrum (Hz). Lower values = bass-heavy,
 *   higher values = treble-heavy.
 * @property spectralBandwidth Spread of the spectrum around the centroid (Hz).
 * @property subBandEnergies Normalized energy distribution across 8 predefined frequency bands:
 *   [0-250Hz], [250-500Hz], [500-1kHz], [1k-2kHz], [2k-4kHz], [4k-8kHz], [8k-12kHz], [12k+Hz].
 *   Sum approximately equals 1f.
 * @property spectralFlux Rate of spectral change between consecutive STFT frames (L1 norm).
 *   Higher values indicate more temporal spectral variation.
 * @property spectralRolloff Frequency below which 85% of spectral energy is contained (Hz).
 * @property zeroCrossingRate Rate of sign changes per sample — correlates with perceived noisiness
 *   and transient content.
 */
data class SpectrumFeature(
    val spectralCentroid: Float,
    val spectralBandwidth: Float,
    val subBandEnergies: FloatArray,
    val spectralFlux: Float,
    val spectralRolloff: Float,
    val zeroCrossingRate: Float
) {
    // Array content is compared instead of the array reference
    override fun equals(other: Any?): Boolean {
        // The identity check makes an instance equal itself even when a field is NaN, which would
        // otherwise fail the Float == comparisons below.
        if (this === other) return true
        if (other !is SpectrumFeature) return false
        return spectralCentroid == other.spectralCentroid &&
            spectralBandwidth == other.spectralBandwidth &&
            spectralFlux == other.spectralFlux &&
            spectralRolloff == other.spectralRolloff &&
            zeroCrossingRate == other.zeroCrossingRate &&
            subBandEnergies.contentEquals(other.subBandEnergies)
    }

    /**
     * contentHashCode is used so that instances with equal array contents hash alike, matching
     * equals.
     */
    override fun hashCode(): Int {
        var result = spectralCentroid.hashCode()
        result = 31 * result + spectralBandwidth.hashCode()
        result = 31 * result + subBandEnergies.contentHashCode()
        result = 31 * result + spectralFlux.hashCode()
        result = 31 * result + spectralRolloff.hashCode()
        result = 31 * result + zeroCrossingRate.hashCode()
        return result
    }
}
