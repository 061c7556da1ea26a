package com.zenvibex.core.audio.medley.analysis

/**
 * Predefined narrative arc templates for emotional journey structuring.
 *
 * Each arc describes a target emotional progression as a normalized
 * value sequence (-1.0 = calmest, 1.0 = most intense).
 */
enum class NarrativeArc {
    /** Rise → tension → climax → resolution. */
    HERO_JOURNEY,
    /** Steady monotonic increase in energy. */
    CLIMBING,
    /** Steady monotonic decrease in energy. */
    DESCENDING,
    /** Start high → dip → end high (bathtub curve). */
    U_SHAPE,
    /** Multiple peaks and valleys — alternating intensity. */
    WAVE;

    companion object {
        /**
         * Each template has eight points in [-1, 1]; interpolateArc stretches or shrinks them to
         * the song count, so this length sets sampling resolution, not medley size.
         */
        internal val TEMPLATES: Map<NarrativeArc, List<Double>> = mapOf(
            HERO_JOURNEY to listOf(-0.5, -0.2, 0.3, 0.6, 0.2, 0.7, 0.9, 0.4),
            CLIMBING to listOf(-0.6, -0.3, 0.0, 0.3, 0.6, 0.8, 0.9, 1.0),
            DESCENDING to listOf(0.8, 0.6, 0.4, 0.2, 0.0, -0.2, -0.4, -0.6),
            U_SHAPE to listOf(0.8, 0.4, 0.0, -0.3, -0.5, -0.3, 0.2, 0.7),
            WAVE to listOf(0.6, -0.4, 0.5, -0.5, 0.4, -0.3, 0.3, -0.2)
        )
    }
}
