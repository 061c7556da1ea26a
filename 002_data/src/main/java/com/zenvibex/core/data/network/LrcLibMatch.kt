/*
 * Holds the track name, artist name and synced lyrics of one match.
 */
package com.zenvibex.core.data.network

data class LrcLibMatch(
    val trackName: String,
    val artistName: String,
    val syncedLyrics: String
)
