package com.zenvibex.core.model.medley.segmenter

import kotlinx.serialization.Serializable

/**
 * Cached (per song, versioned) structural / energy map, with optional precomputed
 * segment suggestions.
 */
@Serializable
data class SongStructureCache(
    val songId: String,
    val cacheVersion: Int,
    val sections: List<SongSection>,
    val energyCurve: EnergyCurve,
    val precomputedSuggestions: List<SegmentSuggestion> = emptyList(),
)
