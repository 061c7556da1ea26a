/*
 * Picks a cut-in and cut-out point for a song excerpt, using the richest input available: a
 * structure cache, then lyrics, then raw PCM audio, then plain metadata. Every path except the
 * last passes lyric boundaries, sections and an energy curve (any of which may be null) to
 * computeOptimal. computeOptimal collects candidate cut-out times, scores each one with weighted
 * lyric, structure, energy, duration and cadence terms, and keeps the highest positive score. The
 * cut-in is then worked backwards from that cut-out and snapped to a lyric line start when lyrics
 * exist. If no candidate survives, the proportional metadata slice is returned with a reason
 * string.
 */
package com.zenvibex.core.audio.medley.segmenter

import com.zenvibex.core.data.repository.StructureCacheRepository
import com.zenvibex.core.model.LyricResult
import com.zenvibex.core.model.Song
import com.zenvibex.core.model.medley.segmenter.CutCandidate
import com.zenvibex.core.model.medley.segmenter.EnergyCurve
import com.zenvibex.core.model.medley.segmenter.SectionType
import com.zenvibex.core.model.medley.segmenter.SegmentSuggestion
import com.zenvibex.core.model.medley.segmenter.SegmentType
import com.zenvibex.core.model.medley.segmenter.SongSection
import com.zenvibex.core.model.medley.segmenter.SongStructureCache
import kotlin.math.abs

/**
 * Holds only its three injected collaborators and keeps no mutable state, so each call depends
 * only on its arguments and what the repository returns.
 */
class IntelligentSegmenter(
    private val lyricTimestampParser: LyricTimestampParser,
    private val songStructureAnalyzer: SongStructureAnalyzer,
    private val cacheRepository: StructureCacheRepository
) {
    companion object {
        /**
         * This bound applies to candidate cut-out times, and it is also the shortest slice that
         * scoreDurationFit rewards.
         */
        const val MIN_SEGMENT_DURATION_MS = 20_000L
        /**
         * selectBestCandidate enforces this cap by moving the cut-in forward whenever the slice
         * would be longer.
         */
        const val MAX_SEGMENT_DURATION_MS = 90_000L
        /**
         * Besides being the default, this value splits the 10-point and 5-point bands in
         * scoreDurationFit, whatever preferred duration the caller passes.
         */
        const val PREFERRED_SEGMENT_DURATION_MS = 45_000L
        /**
         * When lyrics exist, a candidate with no line end within this distance is rejected
         * outright.
         */
        const val MAX_BOUNDARY_OFFSET_MS = 500L
        /**
         * This window is shared by the section-edge, cadence and segment-type matching.
         */
        const val STRUCTURE_BOUNDARY_TOLERANCE_MS = 500L
        const val CONFIDENCE_THRESHOLD = 0.4f // 降级阈值

        // 降级级别的基础置信度
        const val LEVEL1_BASE_CONFIDENCE = 0.7f // 缓存数据
        const val LEVEL2_BASE_CONFIDENCE = 0.5f // 仅歌词（无音频）
        const val LEVEL3_BASE_CONFIDENCE = 0.4f // 仅音频（无歌词）
        const val LEVEL4_CONFIDENCE = 0.3f // 仅元数据（无歌词+无音频）
    }

    /**
     * The sources are tried in a fixed order. An explicit cache wins over the repository, and
     * lyrics win over audio, so pcmData is ignored whenever lyricResult is non-null. An empty PCM
     * array counts as absent.
     */
    suspend fun computeOptimalSegment(
        song: Song,
        lyricResult: LyricResult?,
        structureCache: SongStructureCache? = null,
        pcmData: FloatArray? = null,
        sampleRate: Int = 44100,
        preferredDurationMs: Long = PREFERRED_SEGMENT_DURATION_MS
    ): SegmentSuggestion {
        // The repository is queried only when the caller passes no cache.
        val cache = structureCache ?: cacheRepository.get(song.id)
        if (cache != null) {
            return computeWithCache(song, lyricResult, cache, preferredDurationMs)
        }
        if (lyricResult != null) {
            return computeWithLyricsOnly(song, lyricResult, preferredDurationMs)
        }
        if (pcmData != null && pcmData.isNotEmpty()) {
            return computeWithAudioOnly(song, pcmData, sampleRate, preferredDurationMs)
        }
        return computeWithMetadataOnly(song, preferredDurationMs)
    }

    /**
     * Lyrics are optional here, and the cached sections and energy curve stand in for audio
     * analysis.
     */
    internal fun computeWithCache(
        song: Song,
        lyricResult: LyricResult?,
        cache: SongStructureCache,
        preferredDurationMs: Long
    ): SegmentSuggestion {
        val boundaries = lyricResult?.let {
            lyricTimestampParser.parseBoundaries(it, song.durationMs)
        }
        return computeOptimal(
            song = song,
            boundaries = boundaries,
            sections = cache.sections,
            energyCurve = cache.energyCurve,
            preferredDuration = preferredDurationMs,
            baseConfidence = LEVEL1_BASE_CONFIDENCE,
            fromCache = true
        )
    }

    /**
     * Sections are inferred from the song and the lyric boundaries. With no energy curve, the
     * energy and cadence terms drop out of scoring.
     */
    internal fun computeWithLyricsOnly(
        song: Song,
        lyricResult: LyricResult,
        preferredDurationMs: Long
    ): SegmentSuggestion {
        val boundaries = lyricTimestampParser.parseBoundaries(lyricResult, song.durationMs)
        val inferredSections = songStructureAnalyzer.inferStructureFromMetadata(song, boundaries)
        return computeOptimal(
            song = song,
            boundaries = boundaries,
            sections = inferredSections,
            energyCurve = null,
            preferredDuration = preferredDurationMs,
            baseConfidence = LEVEL2_BASE_CONFIDENCE,
            fromCache = false
        )
    }

    /**
     * With no boundaries, the lyric hard constraint is skipped, and computeCutIn returns the
     * unsnapped cut-in.
     */
    internal fun computeWithAudioOnly(
        song: Song,
        pcmData: FloatArray,
        sampleRate: Int,
        preferredDurationMs: Long
    ): SegmentSuggestion {
        val sections = songStructureAnalyzer.analyzeStructureUncached(pcmData, sampleRate, song.bpm)
        val energyCurve = songStructureAnalyzer.extractEnergyCurve(pcmData, sampleRate)
        return computeOptimal(
            song = song,
            boundaries = null,
            sections = sections,
            energyCurve = energyCurve,
            preferredDuration = preferredDurationMs,
            baseConfidence = LEVEL3_BASE_CONFIDENCE,
            fromCache = false
        )
    }

    /**
     * The metadata path keeps the default fallbackReason set by fallbackToMetadata.
     */
    internal fun computeWithMetadataOnly(
        song: Song,
        preferredDurationMs: Long
    ): SegmentSuggestion {
        return fallbackToMetadata(song, preferredDurationMs)
    }

    internal fun computeOptimal(
        song: Song,
        boundaries: List<com.zenvibex.core.model.medley.segmenter.LyricLineBoundary>?,
        sections: List<SongSection>?,
        energyCurve: EnergyCurve?,
        preferredDuration: Long,
        baseConfidence: Float,
        fromCache: Boolean
    ): SegmentSuggestion {
        // 1. 生成候选切点
        val candidates = collectCutCandidates(song, boundaries, sections, energyCurve, preferredDuration)
        // collectCutCandidates already adds fallback points when every source is empty, so this
        // branch is reached only when even those fall outside 20000 ms to the song length. A 15000
        // ms song is one example.
        if (candidates.isEmpty()) {
            return fallbackToMetadata(song, preferredDuration).copy(
                fallbackReason = "无合法切点候选，降级到元数据切片",
                fromCache = fromCache
            )
        }

        // 2. 评分所有候选切点
        val scored = candidates.map { positionMs ->
            scoreCutCandidate(positionMs, boundaries, sections, energyCurve, preferredDuration)
        }

        // 3. 选择最优切点
        return selectBestCandidate(scored, song, boundaries, preferredDuration, baseConfidence, fromCache)
    }

    /**
     * A set merges times that come from several sources. The ascending result matters later
     * because ties in score go to the earliest time.
     */
    internal fun collectCutCandidates(
        song: Song,
        boundaries: List<com.zenvibex.core.model.medley.segmenter.LyricLineBoundary>?,
        sections: List<SongSection>?,
        energyCurve: EnergyCurve?,
        preferredDuration: Long
    ): List<Long> {
        val candidates = mutableSetOf<Long>()
        val minCutOut = MIN_SEGMENT_DURATION_MS
        // A cut-out may fall anywhere up to the very end of the song.
        val maxCutOut = song.durationMs

        boundaries?.forEach { boundary ->
            if (boundary.lineEndMs in minCutOut..maxCutOut) {
                candidates.add(boundary.lineEndMs)
            }
        }
        sections?.forEach { section ->
            if (section.endMs in minCutOut..maxCutOut) {
                candidates.add(section.endMs)
            }
        }
        energyCurve?.let { curve ->
            if (curve.peaks.isNotEmpty()) {
                // The first and last samples are skipped because they have only one neighbour. A
                // kept local maximum at index i maps to i × sampleIntervalMs; for example, i = 60
                // with a 500 ms interval gives 30000 ms.
                for (i in 1 until curve.peaks.size - 1) {
                    val energy = curve.peaks[i]
                    if (energy > curve.peaks[i - 1] && energy > curve.peaks[i + 1]) {
                        val meanEnergy = curve.peaks.average().toFloat()
                        if (energy > meanEnergy) {
                            val timeMs = (i * curve.sampleIntervalMs).toLong()
                            if (timeMs in minCutOut..maxCutOut) {
                                candidates.add(timeMs)
                            }
                        }
                    }
                }
            }
        }
        // The fallback points are used only when no source produced a candidate. With preferred
        // 45000 on a 200000 ms song they are 45000 and 33750. On a 30000 ms song both clamp to
        // 30000 and collapse into one candidate.
        if (candidates.isEmpty()) {
            val fallbackEnd = preferredDuration.coerceAtMost(maxCutOut)
            if (fallbackEnd in minCutOut..maxCutOut) {
                candidates.add(fallbackEnd)
            }
            val fallbackEndThreeQuarter = (preferredDuration * 3 / 4).coerceAtMost(maxCutOut)
            if (fallbackEndThreeQuarter in minCutOut..maxCutOut) {
                candidates.add(fallbackEndThreeQuarter)
            }
        }
        return candidates.sorted()
    }

    /**
     * The weights are 0.35, 0.25, 0.15, 0.15 and 0.10, so a score can reach at most 21 + 7.5 + 3 +
     * 1.5 + 1.5 = 34.5. A lyric violation returns a score of 0, which selectBestCandidate then
     * filters out.
     */
    internal fun scoreCutCandidate(
        positionMs: Long,
        boundaries: List<com.zenvibex.core.model.medley.segmenter.LyricLineBoundary>?,
        sections: List<SongSection>?,
        energyCurve: EnergyCurve?,
        preferredDuration: Long
    ): CutCandidate {
        val breakdown = mutableMapOf<String, Float>()
        var totalScore = 0f
        // An empty boundary list is treated like null, so no hard constraint applies.
        boundaries?.takeIf { it.isNotEmpty() }?.let {
            val lyricScore = scoreLyricIntegrity(positionMs, it)
            if (lyricScore < 0) {
                return CutCandidate(
                    positionMs = positionMs,
                    score = 0f,
                    scoreBreakdown = mapOf("lyric" to -100f, "hard_constraint_violated" to 1f),
                    type = SegmentType.AUTO
                )
            }
            breakdown["lyric"] = lyricScore * 0.35f
            totalScore += breakdown["lyric"]!!
        }
        sections?.takeIf { it.isNotEmpty() }?.let {
            val structureScore = scoreStructureBoundary(positionMs, it)
            breakdown["structure"] = structureScore * 0.25f
            totalScore += breakdown["structure"]!!
        }
        energyCurve?.takeIf { it.peaks.isNotEmpty() }?.let {
            val energyScore = scoreEnergyPeak(positionMs, it)
            breakdown["energy"] = energyScore * 0.15f
            totalScore += breakdown["energy"]!!
        }
        val durationScore = scoreDurationFit(positionMs, preferredDuration)
        breakdown["duration"] = durationScore * 0.15f
        totalScore += breakdown["duration"]!!
        // The cadence term depends on centroidTimesMs rather than on peaks, so it can apply even
        // when the peaks list is empty.
        energyCurve?.takeIf { it.centroidTimesMs.isNotEmpty() }?.let {
            val cadenceScore = scoreCadence(positionMs, it)
            breakdown["cadence"] = cadenceScore * 0.10f
            totalScore += breakdown["cadence"]!!
        }
        val type = inferSegmentType(positionMs, sections, boundaries)
        return CutCandidate(
            positionMs = positionMs,
            score = totalScore,
            scoreBreakdown = breakdown,
            type = type
        )
    }

    /**
     * Boundaries are checked in list order, and the first line end within 500 ms wins even if a
     * later one is closer. The negative return value is the signal scoreCutCandidate tests for.
     */
    internal fun scoreLyricIntegrity(positionMs: Long, boundaries: List<com.zenvibex.core.model.medley.segmenter.LyricLineBoundary>): Float {
        boundaries.forEach { b ->
            val offset = abs(positionMs - b.lineEndMs)
            if (offset <= MAX_BOUNDARY_OFFSET_MS) {
                return if (b.isSentenceEnd) 60f else 50f
            }
        }
        return -100f
    }

    /**
     * Sections are scanned in list order, and the first edge match returns immediately. If a verse
     * ending at 60000 is listed before a chorus starting at 60000, position 60000 scores 15.
     * Listed the other way round, the chorus-start rule would return -10 first. Only when no edge
     * matches does being inside a chorus earn 5.
     */
    internal fun scoreStructureBoundary(positionMs: Long, sections: List<SongSection>): Float {
        sections.forEach { section ->
            val offsetToEnd = abs(positionMs - section.endMs)
            val offsetToStart = abs(positionMs - section.startMs)
            if (offsetToEnd <= STRUCTURE_BOUNDARY_TOLERANCE_MS) {
                return when (section.type) {
                    SectionType.CHORUS -> 30f
                    SectionType.BRIDGE -> 25f
                    SectionType.VERSE -> 15f
                    SectionType.INTRO, SectionType.OUTRO -> 10f
                    SectionType.INSTRUMENTAL -> 5f
                }
            }
            if (offsetToStart <= STRUCTURE_BOUNDARY_TOLERANCE_MS) {
                return -10f
            }
        }
        return if (sections.any { it.type == SectionType.CHORUS && positionMs in it.startMs..it.endMs }) {
            5f
        } else {
            0f
        }
    }

    /**
     * The nearest sample is found by integer division, and that sample and its two neighbours,
     * clamped to 1..size-2, are checked for an above-mean local maximum. For example, 30200 ms
     * with a 500 ms interval gives index 60, so indices 59 to 61 are checked. A very quiet nearest
     * sample costs 10 points.
     */
    internal fun scoreEnergyPeak(positionMs: Long, energyCurve: EnergyCurve): Float {
        val peaks = energyCurve.peaks
        if (peaks.size < 3) return 0f
        val meanEnergy = peaks.average().toFloat()
        val nearestIdx = (positionMs / energyCurve.sampleIntervalMs).toInt().coerceIn(0, peaks.size - 1)
        for (i in maxOf(1, nearestIdx - 1)..minOf(peaks.size - 2, nearestIdx + 1)) {
            if (peaks[i] > peaks[i - 1] && peaks[i] > peaks[i + 1] && peaks[i] > meanEnergy) {
                return 20f
            }
        }
        if (peaks[nearestIdx] < meanEnergy * 0.3f) return -10f
        return 0f
    }

    /**
     * The slice length is estimated as the smaller of the cut-out time and the preferred duration,
     * because computeCutIn starts from cut-out minus preferred clamped at 0. With preferred 45000,
     * a position of 30000 or 120000 scores 10. With preferred 60000 and position 100000 the score
     * is 5. With preferred 15000 the score is -30.
     */
    internal fun scoreDurationFit(positionMs: Long, preferredDuration: Long): Float {
        val estimatedDuration = minOf(positionMs, preferredDuration)
        return when {
            estimatedDuration in MIN_SEGMENT_DURATION_MS..PREFERRED_SEGMENT_DURATION_MS -> 10f
            estimatedDuration in (PREFERRED_SEGMENT_DURATION_MS + 1)..MAX_SEGMENT_DURATION_MS -> 5f
            else -> -30f
        }
    }

    /**
     * Any centroid within the 500 ms window earns the full 15 points.
     */
    internal fun scoreCadence(positionMs: Long, energyCurve: EnergyCurve): Float {
        energyCurve.centroidTimesMs.forEach { centroidTime ->
            if (abs(positionMs - centroidTime) <= STRUCTURE_BOUNDARY_TOLERANCE_MS) {
                return 15f
            }
        }
        return 0f
    }

    /**
     * Containment is checked first, and because the ranges are inclusive, a point on a shared edge
     * takes the earlier-listed section. The second pass catches points just after a section end.
     * Intro, outro and instrumental all map to INSTRUMENTAL, and an empty list yields AUTO.
     */
    internal fun inferSegmentType(
        positionMs: Long,
        sections: List<SongSection>?,
        boundaries: List<com.zenvibex.core.model.medley.segmenter.LyricLineBoundary>?
    ): SegmentType {
        sections ?: return SegmentType.AUTO
        sections.forEach { section ->
            if (positionMs in section.startMs..section.endMs) {
                return when (section.type) {
                    SectionType.CHORUS -> SegmentType.CHORUS
                    SectionType.BRIDGE -> SegmentType.BRIDGE
                    SectionType.VERSE -> SegmentType.VERSE
                    SectionType.INTRO, SectionType.OUTRO, SectionType.INSTRUMENTAL -> SegmentType.INSTRUMENTAL
                }
            }
        }
        sections.forEach { section ->
            if (abs(positionMs - section.endMs) <= STRUCTURE_BOUNDARY_TOLERANCE_MS) {
                return when (section.type) {
                    SectionType.CHORUS -> SegmentType.CHORUS
                    SectionType.BRIDGE -> SegmentType.BRIDGE
                    SectionType.VERSE -> SegmentType.VERSE
                    SectionType.INTRO, SectionType.OUTRO, SectionType.INSTRUMENTAL -> SegmentType.INSTRUMENTAL
                }
            }
        }
        return SegmentType.AUTO
    }

    internal fun selectBestCandidate(
        candidates: List<CutCandidate>,
        song: Song,
        boundaries: List<com.zenvibex.core.model.medley.segmenter.LyricLineBoundary>?,
        preferredDuration: Long,
        baseConfidence: Float,
        fromCache: Boolean
    ): SegmentSuggestion {
        // A score can fall to zero or below without a lyric violation. For example, with no lyrics
        // and preferred 10000, the duration term alone gives -4.5. The descending sort is stable,
        // so among equal scores the earliest cut-out wins.
        val validCandidates = candidates.filter { it.score > 0f }.sortedByDescending { it.score }
        if (validCandidates.isEmpty()) {
            return fallbackToMetadata(song, preferredDuration).copy(
                fromCache = fromCache,
                fallbackReason = "无合法切点（所有候选均违反硬约束），降级到元数据切片"
            )
        }
        val best = validCandidates.first()
        // For example, a score of 30 normalises to 0.3, so with base 0.7 the confidence is 0.7 +
        // 0.3 × 0.3 = 0.79. Because the maximum score is 34.5, confidence stays well below 1.
        val scoreNormalized = (best.score / 100f).coerceIn(0f, 1f)
        val confidence = (baseConfidence + scoreNormalized * (1f - baseConfidence)).coerceIn(baseConfidence, 1.0f)
        if (confidence < CONFIDENCE_THRESHOLD) {
            return fallbackToMetadata(song, preferredDuration).copy(
                fromCache = fromCache,
                confidence = confidence,
                fallbackReason = "智能切片置信度过低（$confidence），已降级"
            )
        }
        val cutIn = computeCutIn(best.positionMs, preferredDuration, boundaries, song.durationMs)
        val finalCutIn = when {
            // For example, with preferred 120000 and cut-out 150000, the cut-in would be 30000, a
            // 120000 ms slice. It is moved to 60000 so the slice is exactly 90000.
            best.positionMs - cutIn > MAX_SEGMENT_DURATION_MS -> best.positionMs - MAX_SEGMENT_DURATION_MS
            else -> cutIn
        }
        // Only terms that scored above zero are listed, so penalties never appear as reasons.
        val reasons = best.scoreBreakdown.filter { it.value > 0f }.keys.map { "$it 评分良好" }
        return SegmentSuggestion(
            cutInPointMs = finalCutIn,
            cutOutPointMs = best.positionMs,
            segmentType = best.type,
            confidence = confidence,
            reasons = reasons,
            fromCache = fromCache
        )
    }

    /**
     * Walking the boundaries relies on lineStartMs ascending, because the loop stops at the first
     * start after rawCutIn. If even the first line starts later, that first line is used with
     * index 0. For example, cut-out 40000 with preferred 15000 gives raw 25000. With lines at
     * 18000 and 24000 this picks 24000, a 16000 ms slice, which is too short, so it steps back to
     * 18000.
     */
    internal fun computeCutIn(
        cutOutMs: Long,
        preferredDuration: Long,
        boundaries: List<com.zenvibex.core.model.medley.segmenter.LyricLineBoundary>?,
        songDurationMs: Long
    ): Long {
        val rawCutIn = (cutOutMs - preferredDuration).coerceAtLeast(0L)
        if (boundaries.isNullOrEmpty()) return rawCutIn
        // 取不晚于 rawCutIn 的最后一行起点
        var lineStart = boundaries.first().lineStartMs
        var lineIdx = 0
        for ((idx, boundary) in boundaries.withIndex()) {
            if (boundary.lineStartMs > rawCutIn) break
            lineStart = boundary.lineStartMs
            lineIdx = idx
        }
        // 片段过短时向前多取一行
        if (cutOutMs - lineStart < MIN_SEGMENT_DURATION_MS && lineIdx > 0) {
            return boundaries[lineIdx - 1].lineStartMs
        }
        return lineStart
    }

    internal fun fallbackToMetadata(song: Song, preferredDuration: Long): SegmentSuggestion {
        // The slice starts 20% in. For example, a 200000 ms song gives 40000..85000, and a 30000
        // ms song gives 6000..30000. The confidence is LEVEL4_CONFIDENCE, and callers replace
        // fallbackMode and fromCache via copy.
        val cutIn = (song.durationMs * 0.2f).toLong()
        // Clamping to the song length can make the slice shorter than preferred, as in the 30000
        // ms case above.
        val cutOut = (cutIn + preferredDuration).coerceAtMost(song.durationMs)
        return SegmentSuggestion(
            cutInPointMs = cutIn,
            cutOutPointMs = cutOut,
            segmentType = SegmentType.AUTO,
            confidence = LEVEL4_CONFIDENCE,
            fallbackReason = "无歌词无音频数据，使用时间比例切片"
        )
    }
}
