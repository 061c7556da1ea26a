/*
 * Bundles overall, per-dimension (keyed by String) and constraint scores with text lists of
 * strengths, weaknesses and suggestions.
 */
package com.zenvibex.core.audio.medley.scoring

data class SequenceScoreReport(
    val overallScore: Float,
    val dimensionScores: Map<String, Float>,
    val constraintScore: Float,
    val strongPoints: List<String>,
    val weakPoints: List<String>,
    val suggestions: List<String>
)
