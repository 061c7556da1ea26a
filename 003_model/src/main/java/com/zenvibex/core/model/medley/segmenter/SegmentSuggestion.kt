package com.zenvibex.core.model.medley.segmenter

import kotlinx.serialization.Serializable

/**
 * Segment suggestion for a song excerpt.
 *
 * Contains cut points, classification metadata, and fallback reason if applicable.
 *
 * @property cutInPointMs Start time of suggested excerpt in milliseconds.
 * @property cutOutPointMs End time of suggested excerpt in milliseconds.
 * @property segmentType Classification of this segment.
 * @property confidence Confidence score.
 * @property reasons Human-readable explanation of the suggestion.
 * @property fallbackReason Reason a fallback was applied (null if none).
 * @property fromCache Whether this suggestion was cached or freshly computed.
 */
@Serializable
data class SegmentSuggestion(
    val cutInPointMs: Long,
    val cutOutPointMs: Long,
    val segmentType: SegmentType = SegmentType.AUTO,
    val confidence: Float = 0f,
    val reasons: List<String> = emptyList(),
    val fallbackReason: String? = null,
    val fromCache: Boolean = false,
) {
    /**
     * Calculates the duration of the suggested excerpt.
     */
    fun getDurationMs(): Long = cutOutPointMs - cutInPointMs

    /**
     * Checks whether a fallback was applied.
     */
    fun isFallback(): Boolean = fallbackReason != null
}
