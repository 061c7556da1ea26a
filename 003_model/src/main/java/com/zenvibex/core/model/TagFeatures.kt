package com.zenvibex.core.model

/**
 * Every field defaults to unknown; bpm below 1 makes TagRuleMapper return no tags.
 */
data class TagFeatures(
    val bpm: Int = -1,                 // -1=未知
    val energyLevel: Int = -1,         // 0=低 1=中 2=高, -1=未知
    val beatClarity: Int = -1,         // 0=模糊 1=中等 2=清晰, -1=未知
    val mood: Int = -1,                // 0=积极 1=忧郁 2=平和 -1=未知
    val genre: String = "unknown",     // pop/rock/rnb/jazz/classical/folk/edm/unknown
    val lyricKeywords: List<String> = emptyList(), // 预留
)
