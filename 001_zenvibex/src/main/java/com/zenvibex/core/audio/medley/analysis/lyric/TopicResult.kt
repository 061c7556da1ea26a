/*
 * Holds one song's extracted keywords and its dominant topic, which may be null.
 */
package com.zenvibex.core.audio.medley.analysis.lyric

/**
 * Coherence compares only keyword words as sets, so repeated words count once.
 */
data class TopicResult(
    val keywords: List<Keyword>,
    val dominantTopic: String?
)
