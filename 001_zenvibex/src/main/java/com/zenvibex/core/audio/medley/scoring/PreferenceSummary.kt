/*
 * Holds disliked artists, genres and energy levels, each paired with an Int, plus skip and
 * complete-play totals.
 */
package com.zenvibex.core.audio.medley.scoring

data class PreferenceSummary(
    val mostDislikedArtists: List<Pair<String, Int>>,
    val mostDislikedGenres: List<Pair<String, Int>>,
    val mostDislikedEnergyLevels: List<Pair<Int, Int>>,
    val totalSkips: Int,
    val totalCompletePlays: Int,
    val topNegativeFeatures: List<String>
)
