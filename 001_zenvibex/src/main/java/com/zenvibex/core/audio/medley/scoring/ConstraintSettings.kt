/*
 * Data class of constraint limits with defaults; duration defaults to 30*60*1000 = 1,800,000 ms
 * (thirty minutes).
 */
package com.zenvibex.core.audio.medley.scoring

data class ConstraintSettings(
    val maxSameArtistConsecutive: Int = 1,
    val maxSameGenderConsecutive: Int = 3,
    val maxTotalDurationMs: Long = 30 * 60 * 1000,
    val minKeyCompatibility: Float = 0.3f,
    val softConstraintWeights: SoftConstraintWeights = SoftConstraintWeights()
)
