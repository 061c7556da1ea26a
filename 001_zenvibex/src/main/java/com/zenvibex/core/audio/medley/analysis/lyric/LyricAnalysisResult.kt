package com.zenvibex.core.audio.medley.analysis.lyric

/**
 * Combined lyric analysis result — wraps sentiment and topic analysis
 * with extra metadata (line count, word count, overall mood, language).
 */
data class LyricAnalysisResult(
    val sentiment: SentimentResult,
    val topics: TopicResult,
    val overallMood: String,
    val language: String,
    val lineCount: Int,
    val wordCount: Int
)
