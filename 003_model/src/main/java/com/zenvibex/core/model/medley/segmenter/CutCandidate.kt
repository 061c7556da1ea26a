package com.zenvibex.core.model.medley.segmenter

import kotlinx.serialization.Serializable

/**
 * Un point de coupe potentiel avec son score multicritère.
 *
 * @param positionMs   Position temporelle en millisecondes.
 * @param score        Score composite agrégé.
 * @param scoreBreakdown Scores individuels par critère.
 * @param type         Type de coupe proposé.
 */
@Serializable
data class CutCandidate(
    val positionMs: Long,
    val score: Float,
    val scoreBreakdown: Map<String, Float>,
    val type: SegmentType,
)
