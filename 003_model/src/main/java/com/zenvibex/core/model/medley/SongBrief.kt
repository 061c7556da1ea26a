package com.zenvibex.core.model.medley

import kotlinx.serialization.Serializable

/**
 * Lightweight song metadata needed for planning and staging.
 *
 * @param songId     Stable song identifier.
 * @param title      Display title.
 * @param artist     Display artist.
 * @param durationMs Total song length in milliseconds.
 * @param bpm        Beats-per-minute, or 0 if unknown.
 * @param energyLevel Energy level, or -1 if unknown.
 */
@Serializable
data class SongBrief(
    val songId: String,
    val title: String,
    val artist: String,
    val durationMs: Long,
    val bpm: Int = 0,
    val energyLevel: Int = -1,
)
