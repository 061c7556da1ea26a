package com.zenvibex.core.model.medley.segmenter

import kotlinx.serialization.Serializable

/**
 * Classification of a song segment.
 */
@Serializable
enum class SegmentType {
    /** Chorus or refrain section */
    CHORUS,

    /** Verse section */
    VERSE,

    /** Bridge or transition section */
    BRIDGE,

    /** Instrumental section */
    INSTRUMENTAL,

    /** No specific classification */
    AUTO,
}
