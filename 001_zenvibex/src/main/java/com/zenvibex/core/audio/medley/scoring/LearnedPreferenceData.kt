/*
 * Holds skip and play counts keyed by artist, genre, energy level and key, plus totals; every
 * count defaults to empty or zero.
 */
package com.zenvibex.core.audio.medley.scoring

/**
 * lastUpdated defaults to the construction time in epoch milliseconds, and copy() keeps the old
 * value unless one is given.
 */
data class LearnedPreferenceData(
    val artistSkipCounts: Map<String, Int> = emptyMap(),
    val genreSkipCounts: Map<String, Int> = emptyMap(),
    val energyLevelSkipCounts: Map<Int, Int> = emptyMap(),
    val keySkipCounts: Map<String, Int> = emptyMap(),
    val artistPlayCounts: Map<String, Int> = emptyMap(),
    val genrePlayCounts: Map<String, Int> = emptyMap(),
    val energyLevelPlayCounts: Map<Int, Int> = emptyMap(),
    val keyPlayCounts: Map<String, Int> = emptyMap(),
    val totalSkips: Int = 0,
    val totalCompletePlays: Int = 0,
    val lastUpdated: Long = System.currentTimeMillis()
)
