/*
 * Five weights for the soft-constraint scores, each with a default that callers can override per
 * field.
 */
package com.zenvibex.core.audio.medley.scoring

/**
 * 软约束权重配置
 */
data class SoftConstraintWeights(
    val genreDiversity: Float = 0.08f,
    val eraProgressiveness: Float = 0.08f,
    val energySmoothness: Float = 0.15f,
    val bpmGradualChange: Float = 0.09f,
    val keyCompatibility: Float = 0.20f,
) {
    /**
     * Recomputed on every read; with the defaults it is 0.08+0.08+0.15+0.09+0.20 = 0.60.
     */
    val totalWeight: Float
        get() =
            genreDiversity +
                eraProgressiveness +
                energySmoothness +
                bpmGradualChange +
                keyCompatibility
}
