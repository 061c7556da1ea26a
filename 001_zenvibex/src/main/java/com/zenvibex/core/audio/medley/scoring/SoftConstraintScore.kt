package com.zenvibex.core.audio.medley.scoring

/**
 * 软约束评分结果
 */
data class SoftConstraintScore(
    val genreDiversityScore: Float,
    val eraProgressivenessScore: Float,
    val energySmoothnessScore: Float,
    val bpmGradualChangeScore: Float,
    val keyCompatibilityScore: Float,
    val weightedTotal: Float,
)
