package com.zenvibex.core.audio.medley.analysis.lyric

/**
 * Result of a lyric sentiment analysis.
 */
data class SentimentResult(
    val score: Double,
    val intensity: Double,
    val positiveRatio: Double,
    val negativeRatio: Double,
    val dominantCategory: String?
)
