/*
 * Caches one song's lyrics, raw and parsed, with one row per song id.
 */
package com.zenvibex.core.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * updatedAt is stamped when the object is built, not when it is saved.
 */
@Entity(tableName = "lyric_cache")
data class LyricCacheEntity(
    @PrimaryKey val songId: String,
    val lyricType: String,
    val content: String,     // 原始歌词内容
    val parsedJson: String,  // 已解析的 JSON
    val updatedAt: Long = System.currentTimeMillis()
)
