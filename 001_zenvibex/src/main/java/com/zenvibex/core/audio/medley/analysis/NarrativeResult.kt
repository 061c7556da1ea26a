package com.zenvibex.core.audio.medley.analysis

/**
 * Result of narrative-arc optimisation for a medley.
 *
 * @property optimizedIndices Song indices reordered to best match the target arc.
 * @property arcType The target arc template used for optimisation.
 * @property matchScore How well the arrangement matches the target arc (higher = better, range 0–1).
 * @property originalEmotionSequence Normalized emotion scores in the original (input) order.
 * @property targetArcSequence Interpolated target arc values for the track count.
 */
data class NarrativeResult(
    val optimizedIndices: IntArray,
    val arcType: NarrativeArc,
    val matchScore: Double,
    val originalEmotionSequence: List<Double>,
    val targetArcSequence: List<Double>
) {
    /**
     * A data class compares IntArray by identity, so equality is rewritten to compare the indices
     * by content.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NarrativeResult) return false
        return optimizedIndices.contentEquals(other.optimizedIndices) &&
            arcType == other.arcType &&
            matchScore == other.matchScore &&
            originalEmotionSequence == other.originalEmotionSequence &&
            targetArcSequence == other.targetArcSequence
    }

    /**
     * Mirrors equals field by field, hashing the array by content rather than identity so results
     * that compare equal by content also hash alike.
     */
    override fun hashCode(): Int {
        var result = optimizedIndices.contentHashCode()
        result = 31 * result + arcType.hashCode()
        result = 31 * result + matchScore.hashCode()
        result = 31 * result + originalEmotionSequence.hashCode()
        result = 31 * result + targetArcSequence.hashCode()
        return result
    }
}
