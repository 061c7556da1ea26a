package com.zenvibex.core.model.medley.segmenter

import kotlinx.serialization.Serializable

/**
 * Represents a detected structural section of a song.
 */
@Serializable
data class SongSection(
    val type: SectionType,
    val startMs: Long,
    val endMs: Long,
    /** Confidence that this is the correct section type. */
    val confidence: Float = 0f,
    /**
     * Repeat ordinal for sections that appear multiple times
     * (e.g. first chorus = 0, second chorus = 1 …).
     */
    val repetitionIndex: Int = 0,
)
