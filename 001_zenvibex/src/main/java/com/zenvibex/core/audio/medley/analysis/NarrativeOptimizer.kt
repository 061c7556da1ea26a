package com.zenvibex.core.audio.medley.analysis

import kotlin.math.abs

/**
 * Greedy optimiser that matches song emotion scores to a target narrative arc
 * via optimal (minimum-cost) 1-to-1 assignment.
 *
 * **Optimal assignment**: songs are sorted by emotion score and arc positions
 * by target value; the m-th lowest song maps to the m-th lowest arc position.
 * This is the known-optimal greedy for minimising Σ|assignedScore − arcTarget|.
 *
 * @see NarrativeArc
 * @see NarrativeResult
 */
class NarrativeOptimizer {

    /**
     * Assigns songs to arc positions to best match the target emotional arc.
     *
     * @param emotionScores Per-song emotion/energy score (any scale).
     * @param targetArc The desired narrative arc template.
     * @return [NarrativeResult] containing the optimal arrangement and match metrics.
     */
    fun optimize(
        emotionScores: List<Double>,
        targetArc: NarrativeArc
    ): NarrativeResult {
        if (emotionScores.isEmpty()) {
            return NarrativeResult(
                optimizedIndices = intArrayOf(),
                arcType = targetArc,
                matchScore = 0.0,
                originalEmotionSequence = emptyList(),
                targetArcSequence = emptyList()
            )
        }

        val n = emotionScores.size
        val normalized = normalizeScores(emotionScores)
        val targetInterp = interpolateArc(targetArc, normalized.size)

        // Optimal assignment: sort songs and arc positions by value, then match 1-to-1
        val songsByScore = normalized.indices
            .map { IndexedValue(index = it, value = normalized[it]) }
            .sortedBy { it.value }

        val arcPointsByValue = targetInterp.indices
            .map { IndexedValue(index = it, value = targetInterp[it]) }
            .sortedBy { it.value }

        // assignment[arcPos] is a song index, so read left to right it is the play order. sortedBy
        // is stable, so equal scores keep input order.
        val assignment = IntArray(n)
        // Example: scores [10, 30, 20] normalise to [-1, 1, 0]; CLIMBING for 3 songs is [-0.6,
        // 0.45, 1.0]; assignment [0, 2, 1], cost 0.85, match about 0.54.
        for (k in songsByScore.indices) {
            val arcPos = arcPointsByValue[k].index
            val songIdx = songsByScore[k].index
            assignment[arcPos] = songIdx
        }

        // Compute match score: 1 / (1 + Σ|assignedSongScore − arcValue|) (higher = better)
        var totalCost = 0.0
        for (j in assignment.indices) {
            totalCost += abs(normalized[assignment[j]] - targetInterp[j])
        }
        // A lone song normalises to 0 while its target keeps the first template value, so the cost
        // would be nonzero; one song counts as a perfect fit.
        val matchScore = if (n == 1) 1.0 else 1.0 / (1.0 + totalCost)

        return NarrativeResult(
            optimizedIndices = assignment,
            arcType = targetArc,
            matchScore = matchScore,
            originalEmotionSequence = normalized,
            targetArcSequence = targetInterp
        )
    }

    /**
     * Automatically selects the best narrative arc for the given set of emotion
     * scores by computing the dot product (similarity) between the normalized
     * emotion curve and each predefined template.
     *
     * @param emotionScores Per-song emotion/energy score (any scale).
     * @return Pair of (best [NarrativeArc], [NarrativeResult]).
     */
    fun autoSelectArc(emotionScores: List<Double>): Pair<NarrativeArc, NarrativeResult> {
        if (emotionScores.isEmpty()) {
            val emptyResult = NarrativeResult(
                optimizedIndices = intArrayOf(),
                arcType = NarrativeArc.HERO_JOURNEY,
                matchScore = 0.0,
                originalEmotionSequence = emptyList(),
                targetArcSequence = emptyList()
            )
            return NarrativeArc.HERO_JOURNEY to emptyResult
        }

        val normalized = normalizeScores(emotionScores)
        val n = normalized.size

        var bestArc = NarrativeArc.HERO_JOURNEY
        // Below any dot product, so the first arc is always taken; strict > keeps the earlier arc
        // on ties, so all-equal scores pick HERO_JOURNEY.
        var bestSimilarity = Double.NEGATIVE_INFINITY

        for (arc in NarrativeArc.entries) {
            val target = interpolateArc(arc, n)
            // Unnormalised dot product of the songs in input order, not a reordered sequence.
            val similarity = normalized.zip(target).sumOf { (s, t) -> s * t }
            if (similarity > bestSimilarity) {
                bestSimilarity = similarity
                bestArc = arc
            }
        }

        val result = optimize(emotionScores, bestArc)
        return bestArc to result
    }

    // ── Internal helpers ────────────────────────────────────────────

    /** Linearly normalize scores to [-1, 1]. */
    internal fun normalizeScores(scores: List<Double>): List<Double> {
        if (scores.isEmpty()) return emptyList()
        val min = scores.min()
        val max = scores.max()
        val range = max - min
        // All scores equal: map to 0 instead of dividing by a near-zero range.
        if (range < 1e-12) return scores.map { 0.0 }
        return scores.map { (it - min) / range * 2.0 - 1.0 }
    }

    /** Interpolate a predefined arc to the requested length. */
    internal fun interpolateArc(arc: NarrativeArc, targetSize: Int): List<Double> {
        val template = NarrativeArc.TEMPLATES[arc]
            ?: error("Unknown arc: $arc")
        return interpolateList(template, targetSize)
    }

    /** Linearly interpolate a list to a new size. */
    private fun interpolateList(source: List<Double>, targetSize: Int): List<Double> {
        if (targetSize <= 0) return emptyList()
        val m = source.size
        if (targetSize == m) return source
        // Also avoids dividing by targetSize - 1 = 0 below.
        if (targetSize == 1) return listOf(source.first())

        return List(targetSize) { i ->
            val t = i.toDouble() / (targetSize - 1) * (m - 1)
            // Capped at m - 2 so the last point (t = m - 1) takes idx m - 2 with frac 1, keeping
            // idx + 1 in bounds.
            val idx = t.toInt().coerceIn(0, m - 2)
            val frac = t - idx
            source[idx] * (1.0 - frac) + source[idx + 1] * frac
        }
    }

    private data class IndexedValue(val index: Int, val value: Double)
}
