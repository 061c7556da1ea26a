/*
 * Row type for one cached lyric entry per song in lyricCache.
 */
package com.zenvibex.core.data.local

data class LyricCache(
    val songId: String,
    val lyricType: String,
    val content: String,
    val parsedJson: String,
    val updatedAt: Long
)
