package com.zenvibex.core.audio.medley.analysis.lyric

/**
 * A keyword found by topic/keyword extraction, with its score and frequency.
 */
data class Keyword(
    val word: String,
    val score: Double,
    val frequency: Int
)
