package com.zenvibex.core.model.medley.segmenter

import kotlinx.serialization.Serializable

/**
 * Courbe d'énergie échantillonnée à intervalles réguliers.
 *
 * @param sampleIntervalMs Intervalle entre deux échantillons (défaut : 500ms).
 * @param peaks            Valeurs d'énergie échantillonnées.
 * @param centroidTimesMs  Temps centraux en ms (optionnel).
 */
@Serializable
data class EnergyCurve(
    val sampleIntervalMs: Int = 500,
    val peaks: FloatArray,
    val centroidTimesMs: List<Long> = emptyList(),
) {
    /**
     * Overridden because a data class compares FloatArray by reference, so two curves holding the
     * same samples would otherwise be unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false
        other as EnergyCurve
        return sampleIntervalMs == other.sampleIntervalMs &&
            peaks.contentEquals(other.peaks) &&
            centroidTimesMs == other.centroidTimesMs
    }

    /**
     * Must match equals: peaks are hashed by content so equal curves land in the same hash bucket.
     */
    override fun hashCode(): Int {
        var result = sampleIntervalMs
        result = 31 * result + peaks.contentHashCode()
        result = 31 * result + centroidTimesMs.hashCode()
        return result
    }
}
