package com.zenvibex.core.audio.medley.scoring

import com.zenvibex.core.model.Song

/**
 * User preference learning module that tracks user skip/play behavior
 * and adjusts medley scores accordingly.
 *
 * When a user consistently skips songs from certain artists or genres,
 * this module reduces the score for similar candidates.
 */
class UserPreferenceLearner(
    private val settings: PreferenceSettings = PreferenceSettings()
) {
    // Skip counters per feature
    private val artistSkipCounts = mutableMapOf<String, Int>()
    private val genreSkipCounts = mutableMapOf<String, Int>()
    private val energyLevelSkipCounts = mutableMapOf<Int, Int>()
    private val keySkipCounts = mutableMapOf<String, Int>()

    // Play counters per feature (to normalize skip ratios)
    private val artistPlayCounts = mutableMapOf<String, Int>()
    private val genrePlayCounts = mutableMapOf<String, Int>()
    private val energyLevelPlayCounts = mutableMapOf<Int, Int>()
    private val keyPlayCounts = mutableMapOf<String, Int>()

    // Global totals
    private var totalSkips: Int = 0
    private var totalCompletePlays: Int = 0

    // Recent skip timestamps for decay calculation
    private val skipTimestamps = mutableListOf<Long>()
    private val playTimestamps = mutableListOf<Long>()

    // State tracking
    private var lastUpdated: Long = System.currentTimeMillis()

    /**
     * Reading these weights with a missing name falls back to 0, so a renamed entry silently drops
     * that feature from the score.
     */
    companion object {
        // Configurable weight distribution for negative preference
        // Artist identity matters most, followed by genre, then energy level, then key
        val FEATURE_WEIGHTS: Map<String, Float> = mapOf(
            "artist" to 0.4f,
            "genre" to 0.3f,
            "energyLevel" to 0.2f,
            "key" to 0.1f
        )

        // Time decay: skips older than this are discounted
        private const val DECAY_THRESHOLD_MS: Long = 7 * 24 * 60 * 60 * 1000L // 7 days in ms

        // Minimum ratio for negative preference to emerge
        private const val NEGATIVE_THRESHOLD = 0.5f

        // Decay factor for old skip data (0.0 = fully discounted, 1.0 = no decay)
        private const val OLD_DATA_DECAY: Float = 0.5f
    }

    /**
     * Records a skip event for a song with optional context.
     * Updates per-feature skip counters and global counters.
     *
     * @param song The song that was skipped.
     * @param context Optional metadata about the skip event.
     */
    fun recordSkip(song: Song, context: SkipContext = SkipContext()) {
        // Update per-feature skip counters
        artistSkipCounts.merge(song.artist, 1) { old, new -> old + new }
        genreSkipCounts.merge(extractGenre(song), 1) { old, new -> old + new }
        energyLevelSkipCounts.merge(song.energyLevel, 1) { old, new -> old + new }
        keySkipCounts.merge(extractKey(song), 1) { old, new -> old + new }

        // Update global counters
        totalSkips++

        // Track timestamp
        skipTimestamps.add(context.timestampMs)
        // The skip time comes from the caller's context, while plays use the clock at the moment
        // of recording. A skip timestamp later than now never counts as old in the decay.
        trimHistory(skipTimestamps)

        lastUpdated = System.currentTimeMillis()
    }

    /**
     * Records a complete play event for a song.
     * Updates per-feature play counters which serve as the denominator
     * for skip ratio calculations.
     *
     * @param song The song that played to completion.
     */
    fun recordCompletePlay(song: Song) {
        // Update per-feature play counters
        artistPlayCounts.merge(song.artist, 1) { old, new -> old + new }
        genrePlayCounts.merge(extractGenre(song), 1) { old, new -> old + new }
        energyLevelPlayCounts.merge(song.energyLevel, 1) { old, new -> old + new }
        keyPlayCounts.merge(extractKey(song), 1) { old, new -> old + new }

        // Update global counter
        totalCompletePlays++

        // Track timestamp
        playTimestamps.add(System.currentTimeMillis())
        trimHistory(playTimestamps)

        lastUpdated = System.currentTimeMillis()
    }

    /**
     * Calculates the negative preference score for a song (0.0 to 1.0).
     * Higher = user consistently skips this type of song.
     *
     * The calculation uses:
     * - Per-feature weighted skip ratios
     * - Time decay (older skips are discounted)
     *
     * @param song The song to evaluate.
     * @return A score between 0.0 and 1.0 representing negative preference intensity.
     */
    fun getNegativePreferenceScore(song: Song): Float {
        val artist = song.artist
        val genre = extractGenre(song)
        val energyLevel = song.energyLevel
        val key = extractKey(song)

        // Calculate time decay factor
        val decayFactor = computeGlobalDecayFactor()

        // Compute per-feature skip ratios (0.0 to 1.0)
        val artistSkipRatio = computeFeatureRatio(
            artistSkipCounts.getOrDefault(artist, 0).toFloat(),
            artistPlayCounts.getOrDefault(artist, 0).toFloat(),
            decayFactor
        )
        val genreSkipRatio = computeFeatureRatio(
            genreSkipCounts.getOrDefault(genre, 0).toFloat(),
            genrePlayCounts.getOrDefault(genre, 0).toFloat(),
            decayFactor
        )
        val energySkipRatio = computeFeatureRatio(
            energyLevelSkipCounts.getOrDefault(energyLevel, 0).toFloat(),
            energyLevelPlayCounts.getOrDefault(energyLevel, 0).toFloat(),
            decayFactor
        )
        val keySkipRatio = computeFeatureRatio(
            keySkipCounts.getOrDefault(key, 0).toFloat(),
            keyPlayCounts.getOrDefault(key, 0).toFloat(),
            decayFactor
        )

        // Weighted combination
        val weightedScore = ((FEATURE_WEIGHTS["artist"] ?: 0f) * artistSkipRatio) +
                ((FEATURE_WEIGHTS["genre"] ?: 0f) * genreSkipRatio) +
                ((FEATURE_WEIGHTS["energyLevel"] ?: 0f) * energySkipRatio) +
                ((FEATURE_WEIGHTS["key"] ?: 0f) * keySkipRatio)

        // The weights add up to 1 and each ratio stays below 1, so the clamp only guards against
        // changed weights.
        return weightedScore.coerceIn(0f, 1f)
    }

    /**
     * Adjusts a multi-factor score based on learned user preferences.
     * Reduces scores for songs similar to historically-skipped ones.
     *
     * @param originalScore The original multi-factor score before adjustment.
     * @param song The candidate song being evaluated.
     * @return A new MultiFactorScore with adjusted sub-scores based on learned preferences.
     */
    fun adjustScore(originalScore: MultiFactorScore, song: Song): MultiFactorScore {
        val negativePreference = getNegativePreferenceScore(song)

        // Returns the very same instance when nothing has been learned for this song, so callers
        // cannot rely on getting a new object.
        if (negativePreference <= 0f) {
            return originalScore
        }

        // Per-feature negative preference scores
        val featureRatios = computePerFeatureRatios(song)

        // Only a negative preference above the threshold lowers the overall score
        val reductionFactor = if (negativePreference > NEGATIVE_THRESHOLD) {
            1f - negativePreference
        } else {
            1f // No reduction below threshold
        }

        // Reduce the overall score
        val adjustedOverall = (originalScore.overallScore * reductionFactor).coerceIn(0f, 1f)

        // Reduce energy and key sub-scores by their skip ratios
        val energyReduction = maxOf(
            featureRatios["energyLevel"] ?: 0f,
            (featureRatios["artist"] ?: 0f) * 0.3f
        )
        val keyReduction = featureRatios["key"] ?: 0f

        // Remaining sub-scores are kept as they are
        val adjustedBpm = originalScore.bpmScore
        val adjustedKey = (originalScore.keyScore * (1f - keyReduction)).coerceIn(0f, 1f)
        val adjustedEnergy = (originalScore.energyScore * (1f - energyReduction)).coerceIn(0f, 1f)
        val adjustedSpectral = originalScore.spectralScore
        val adjustedLyric = originalScore.lyricCoherenceScore
        val adjustedNarrative = originalScore.narrativeArcScore

        // The breakdown starts as a copy of the original, so any entries besides these six keys
        // carry over unchanged.
        val adjustedBreakdown = originalScore.breakdown.toMutableMap().apply {
            put("bpm", adjustedBpm)
            put("key", adjustedKey)
            put("energy", adjustedEnergy)
            put("spectral", adjustedSpectral)
            put("lyricCoherence", adjustedLyric)
            put("narrativeArc", adjustedNarrative)
        }

        return MultiFactorScore(
            overallScore = adjustedOverall,
            bpmScore = adjustedBpm,
            keyScore = adjustedKey,
            energyScore = adjustedEnergy,
            spectralScore = adjustedSpectral,
            lyricCoherenceScore = adjustedLyric,
            narrativeArcScore = adjustedNarrative,
            breakdown = adjustedBreakdown
        )
    }

    /**
     * Returns a summary of learned preferences for the UI.
     * Shows top skipped artists, genres, and energy levels.
     */
    fun getPreferenceSummary(): PreferenceSummary {
        val topSkippedArtists = artistSkipCounts.entries
            .sortedByDescending { it.value }
            .take(10)
            .map { it.key to it.value }

        val topSkippedGenres = genreSkipCounts.entries
            .sortedByDescending { it.value }
            .take(10)
            .map { it.key to it.value }

        val topSkippedEnergyLevels = energyLevelSkipCounts.entries
            .sortedByDescending { it.value }
            .take(5)
            .map { it.key to it.value }

        // Build learned preferences list describing the user's negative tendencies
        val learnedPreferences = mutableListOf<String>()
        // Counts built by merge start at 1; the check matters only for zero counts brought in
        // through restoreLearnedData.
        if (topSkippedArtists.isNotEmpty() && topSkippedArtists[0].second > 0) {
            learnedPreferences.add("artist:${topSkippedArtists[0].first}")
        }
        if (topSkippedGenres.isNotEmpty() && topSkippedGenres[0].second > 0) {
            learnedPreferences.add("genre:${topSkippedGenres[0].first}")
        }
        if (topSkippedEnergyLevels.isNotEmpty() && topSkippedEnergyLevels[0].second > 0) {
            learnedPreferences.add("energyLevel:${topSkippedEnergyLevels[0].first}")
        }

        return PreferenceSummary(
            mostDislikedArtists = topSkippedArtists,
            mostDislikedGenres = topSkippedGenres,
            mostDislikedEnergyLevels = topSkippedEnergyLevels,
            totalSkips = totalSkips,
            totalCompletePlays = totalCompletePlays,
            topNegativeFeatures = learnedPreferences
        )
    }

    /**
     * Resets all learned preferences.
     */
    fun reset() {
        artistSkipCounts.clear()
        genreSkipCounts.clear()
        energyLevelSkipCounts.clear()
        keySkipCounts.clear()
        artistPlayCounts.clear()
        genrePlayCounts.clear()
        energyLevelPlayCounts.clear()
        keyPlayCounts.clear()
        totalSkips = 0
        totalCompletePlays = 0
        skipTimestamps.clear()
        playTimestamps.clear()
        lastUpdated = System.currentTimeMillis()
    }

    /**
     * Returns the current learned data as a LearnedPreferenceData object.
     * Useful for persistence.
     */
    fun getLearnedData(): LearnedPreferenceData {
        return LearnedPreferenceData(
            artistSkipCounts = artistSkipCounts.toMap(),
            genreSkipCounts = genreSkipCounts.toMap(),
            energyLevelSkipCounts = energyLevelSkipCounts.toMap(),
            keySkipCounts = keySkipCounts.toMap(),
            artistPlayCounts = artistPlayCounts.toMap(),
            genrePlayCounts = genrePlayCounts.toMap(),
            energyLevelPlayCounts = energyLevelPlayCounts.toMap(),
            keyPlayCounts = keyPlayCounts.toMap(),
            totalSkips = totalSkips,
            totalCompletePlays = totalCompletePlays,
            lastUpdated = lastUpdated
        )
    }

    /**
     * Restores learned preferences from persisted data.
     */
    fun restoreLearnedData(data: LearnedPreferenceData) {
        // Each map is cleared before putAll, so restored data replaces the current counts instead
        // of adding to them.
        artistSkipCounts.clear()
        artistSkipCounts.putAll(data.artistSkipCounts)
        genreSkipCounts.clear()
        genreSkipCounts.putAll(data.genreSkipCounts)
        energyLevelSkipCounts.clear()
        energyLevelSkipCounts.putAll(data.energyLevelSkipCounts)
        keySkipCounts.clear()
        keySkipCounts.putAll(data.keySkipCounts)
        artistPlayCounts.clear()
        artistPlayCounts.putAll(data.artistPlayCounts)
        genrePlayCounts.clear()
        genrePlayCounts.putAll(data.genrePlayCounts)
        energyLevelPlayCounts.clear()
        energyLevelPlayCounts.putAll(data.energyLevelPlayCounts)
        keyPlayCounts.clear()
        keyPlayCounts.putAll(data.keyPlayCounts)
        totalSkips = data.totalSkips
        totalCompletePlays = data.totalCompletePlays
        lastUpdated = data.lastUpdated
    }

    // ── Helper functions ──

    /**
     * Extracts a genre from a song.
     * Genre is not derived yet, so every song maps to an empty string.
     */
    private fun extractGenre(song: Song): String {
        // Every song gets the same value, so all genre skips and plays share one counter.
        return ""
    }

    /**
     * Extracts a key signature from a song.
     * Key is not derived yet, so every song maps to an empty string.
     */
    private fun extractKey(song: Song): String {
        return ""
    }

    /**
     * Computes the negative skip ratio for a single feature.
     * Uses time-decayed skip and play counts.
     */
    private fun computeFeatureRatio(
        skipCount: Float,
        playCount: Float,
        decayFactor: Float
    ): Float {
        val decayedSkips = skipCount * decayFactor
        val decayedPlays = playCount * decayFactor

        // The +1 keeps an unseen feature at 0 and keeps the ratio below 1. Because skips and plays
        // are scaled by the same factor, decay acts only through that +1. With 3 skips and 1 play,
        // a factor of 1 gives 3/5 = 0.6, and a factor of 0.5 gives 1.5/3 = 0.5.
        return (decayedSkips / (decayedSkips + decayedPlays + 1f)).coerceIn(0f, 1f)
    }

    /**
     * Computes a global decay factor from the share of recorded events
     * older than the decay threshold.
     */
    private fun computeGlobalDecayFactor(): Float {
        val now = System.currentTimeMillis()
        val cutoff = now - DECAY_THRESHOLD_MS

        val oldSkips = skipTimestamps.count { it < cutoff }
        val oldPlays = playTimestamps.count { it < cutoff }
        val totalEvents = skipTimestamps.size + playTimestamps.size

        // With no timestamps recorded, the counts are used without decay.
        if (totalEvents == 0) {
            return 1f
        }

        val oldDataRatio = (oldSkips + oldPlays).toFloat() / totalEvents

        // The more data is old, the stronger the decay
        return (1f - oldDataRatio * OLD_DATA_DECAY).coerceIn(OLD_DATA_DECAY, 1f)
    }

    /**
     * Computes per-feature negative preference ratios for a song.
     * Returns a map of feature names to their skip ratios (0.0 to 1.0).
     */
    private fun computePerFeatureRatios(song: Song): Map<String, Float> {
        // This reads the clock again, separately from getNegativePreferenceScore, so the two can
        // see slightly different cutoffs.
        val decayFactor = computeGlobalDecayFactor()
        return mapOf(
            "artist" to computeFeatureRatio(
                artistSkipCounts.getOrDefault(song.artist, 0).toFloat(),
                artistPlayCounts.getOrDefault(song.artist, 0).toFloat(),
                decayFactor
            ),
            "genre" to computeFeatureRatio(
                genreSkipCounts.getOrDefault(extractGenre(song), 0).toFloat(),
                genrePlayCounts.getOrDefault(extractGenre(song), 0).toFloat(),
                decayFactor
            ),
            "energyLevel" to computeFeatureRatio(
                energyLevelSkipCounts.getOrDefault(song.energyLevel, 0).toFloat(),
                energyLevelPlayCounts.getOrDefault(song.energyLevel, 0).toFloat(),
                decayFactor
            ),
            "key" to computeFeatureRatio(
                keySkipCounts.getOrDefault(extractKey(song), 0).toFloat(),
                keyPlayCounts.getOrDefault(extractKey(song), 0).toFloat(),
                decayFactor
            )
        )
    }

    /**
     * Trims history timestamps list to max size.
     */
    private fun trimHistory(timestamps: MutableList<Long>) {
        // Entries are appended in order, so dropping from the front keeps the newest
        // maxHistorySize. Only the timestamp lists are capped; the counter maps grow without
        // limit.
        while (timestamps.size > settings.maxHistorySize) {
            timestamps.removeAt(0)
        }
    }
}
