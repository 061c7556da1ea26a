/*
 * Pairs a song id with its auto tags held as one JSON string.
 */
package com.zenvibex.core.data.local

data class SongAutoTags(
    val songId: String,
    val tagsJson: String,
)
