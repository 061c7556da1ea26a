/*
 * Models a serializable timed lyric line that is either timed as a whole or also carries per-word
 * start and duration in milliseconds.
 */
package com.zenvibex.core.model

import kotlinx.serialization.Serializable

@Serializable
sealed class LyricLine {
    /**
     * Both variants expose the line's start in milliseconds, so callers can order or seek lines
     * without checking which variant they hold.
     */
    abstract val startTimeMs: Long
    abstract val text: String

    @Serializable
    data class LineLevelLyric(
        override val startTimeMs: Long,
        override val text: String
    ) : LyricLine()

    @Serializable
    data class WordLevelLyric(
        override val startTimeMs: Long,
        override val text: String,
        val words: List<WordTimestamp>
    ) : LyricLine() {
        @Serializable
        data class WordTimestamp(
            val word: String,
            val startMs: Long,
            val durationMs: Long
        )
    }
}
