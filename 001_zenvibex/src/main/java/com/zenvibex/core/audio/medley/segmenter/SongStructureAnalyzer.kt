package com.zenvibex.core.audio.medley.segmenter

import com.zenvibex.core.audio.analysis.SpectralCentroid
import com.zenvibex.core.data.repository.StructureCacheRepository
import com.zenvibex.core.model.Song
import com.zenvibex.core.model.medley.segmenter.EnergyCurve
import com.zenvibex.core.model.medley.segmenter.LyricLineBoundary
import com.zenvibex.core.model.medley.segmenter.SectionType
import com.zenvibex.core.model.medley.segmenter.SongSection
import com.zenvibex.core.model.medley.segmenter.SongStructureCache
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Analyzes the musical structure of a song by extracting features from PCM audio data.
 *
 * Produces [SongSection] lists with timestamps from which segments can be classified.
 * Results are cached via [StructureCacheRepository] to avoid redundant processing.
 *
 * ## Structure Analysis Pipeline
 *
 * 1. **Feature Extraction**: Divide PCM into 2-second frames, compute per-frame
 *    features (RMS energy, zero-crossing rate).
 * 2. **Boundary Detection**: Apply similarity threshold to detect change points
 *    where consecutive frames differ significantly in energy or spectral profile.
 * 3. **Section Classification**: Label regions between boundaries as VERSE, CHORUS,
 *    BRIDGE, INTRO, OUTRO, or INSTRUMENTAL based on energy and position.
 * 4. **Structured Result**: Produce [SongSection] entries and cache them.
 *
 * @property cacheRepository Repository for caching structure analysis results by songId.
 */
class SongStructureAnalyzer(
    private val cacheRepository: StructureCacheRepository,
) {
    companion object {
        /** Frame size in milliseconds for feature extraction. */
        const val FRAME_SIZE_MS = 2000L

        /** Similarity threshold below which a boundary is detected between frames. */
        const val SIMILARITY_THRESHOLD = 0.8f

        /** Energy curve sample interval when computing peak energy points within sections. */
        const val ENERGY_INTERVAL_MS = 500

        /** Minimum energy change ratio to consider a section as different from neighbors. */
        private const val ENERGY_CHANGE_THRESHOLD = 0.3f
    }

    /**
     * Analyzes the structure of a song from its PCM audio data.
     *
     * If the song's structure has already been analyzed (cached), returns the
     * cached result immediately. Otherwise performs the full analysis pipeline
     * and caches the result for future use.
     *
     * @param songId Unique identifier used as the cache key.
     * @param pcmData Full PCM audio data as normalized float samples (-1.0 to 1.0).
     * @param sampleRate Sample rate of the PCM data in Hz.
     * @param bpm BPM value passed on to the analysis (optional, currently unused by it).
     * @return List of [SongSection] with classified section types and timestamps.
     */
    suspend fun analyzeStructure(
        songId: String,
        pcmData: FloatArray,
        sampleRate: Int,
        bpm: Int = 0,
    ): List<SongSection> {
        // Check cache first
        val cached = cacheRepository.get(songId)
        // A cached entry is returned without looking at pcmData, sampleRate or the stored version.
        if (cached != null) {
            return cached.sections
        }

        // Perform full analysis
        val sections = analyzeStructureUncached(pcmData, sampleRate, bpm)

        // Cache results
        val energyCurve = extractEnergyCurve(pcmData, sampleRate)
        // The energy curve is computed only on a cache miss.
        val cacheEntry = SongStructureCache(
            songId = songId,
            cacheVersion = 1,
            sections = sections,
            energyCurve = energyCurve,
        )
        cacheRepository.put(cacheEntry)

        return sections
    }

    /**
     * Analyzes song structure without checking cache. Useful for testing
     * or when cache is not desired.
     *
     * @param pcmData Full PCM audio data as normalized float samples.
     * @param sampleRate Sample rate in Hz.
     * @param bpm BPM value (optional, currently unused).
     * @return List of [SongSection] representing the song structure.
     */
    fun analyzeStructureUncached(
        pcmData: FloatArray,
        sampleRate: Int,
        bpm: Int = 0,
    ): List<SongSection> {
        if (pcmData.isEmpty() || sampleRate <= 0) {
            return emptyList()
        }

        // The frame is 2 s of samples, e.g. 88200 at 44100 Hz. The multiply is done in Long so
        // large rates cannot overflow Int. With sampleRate > 0 the result is at least 2, so the
        // division below cannot be by zero.
        val frameSizeSamples = ((sampleRate.toLong() * FRAME_SIZE_MS) / 1000).toInt()
        // The trailing partial frame is dropped. At 44100 Hz, 5.5 s is 242550 samples, and 242550
        // / 88200 gives 2 frames, so the last 1.5 s takes no part in sections or their timestamps.
        val numFrames = pcmData.size / frameSizeSamples

        // Boundary detection compares consecutive frames, so fewer than 2 frames (under 4 s of
        // audio) yields no sections.
        if (numFrames < 2) {
            return emptyList()
        }

        // Step 1: Extract per-frame features
        val frameFeatures = mutableListOf<FloatArray>()
        val frameEnergies = FloatArray(numFrames)

        for (i in 0 until numFrames) {
            val start = i * frameSizeSamples
            val end = min(start + frameSizeSamples, pcmData.size)
            val features = extractFrameFeatures(pcmData, start, end)
            frameFeatures.add(features)
            frameEnergies[i] = features[0] // RMS is first feature
        }

        // Step 2: Detect boundaries where consecutive frames differ significantly
        val boundaries = detectBoundaries(frameFeatures, numFrames)

        // Step 3: Compute overall stats for classification
        val maxEnergy = frameEnergies.maxOrNull()?.coerceAtLeast(0.000001f) ?: 1f

        // Step 4: Build sections from boundaries
        val sections = mutableListOf<SongSection>()
        for (i in 0 until boundaries.size - 1) {
            val startFrame = boundaries[i]
            val endFrame = boundaries[i + 1]
            // Frame indices map to 2000 ms steps, e.g. frame 3 starts at 6000 ms. The last section
            // ends at numFrames * 2000, which can fall short of the audio's length.
            val startMs = startFrame.toLong() * FRAME_SIZE_MS
            val endMs = endFrame.toLong() * FRAME_SIZE_MS

            // Classify the section based on position and energy
            val avgEnergy = averageEnergy(frameEnergies, startFrame, endFrame)
            // maxEnergy is floored at 1e-6, so all-silent audio gives 0 here instead of dividing
            // by zero. Otherwise the loudest frame scores 1.0.
            val relativeEnergy = avgEnergy / maxEnergy

            val sectionType = classifySection(
                relativeEnergy = relativeEnergy,
                sectionIndex = i,
                totalSections = boundaries.size - 1,
                startFrame = startFrame,
                totalFrames = numFrames,
            )

            val confidence = computeSectionConfidence(frameFeatures, startFrame, endFrame)

            sections.add(
                SongSection(
                    type = sectionType,
                    startMs = startMs,
                    endMs = endMs,
                    confidence = confidence,
                    repetitionIndex = 0,
                ),
            )
        }

        // Step 5: Assign repetition indices (similar sections of the same type get increasing indices)
        assignRepetitionIndices(sections, frameFeatures, boundaries)

        return sections
    }

    /**
     * Extracts the energy curve from PCM data at the specified interval.
     *
     * The energy curve provides normalized RMS values sampled at regular
     * intervals.
     *
     * @param pcmData Full PCM audio data as normalized float samples.
     * @param sampleRate Sample rate in Hz.
     * @return [EnergyCurve] with the sampled energy values, enriched with spectral
     *   centroid cadence drops.
     */
    fun extractEnergyCurve(pcmData: FloatArray, sampleRate: Int): EnergyCurve {
        if (pcmData.isEmpty() || sampleRate <= 0) {
            return EnergyCurve(ENERGY_INTERVAL_MS, FloatArray(0))
        }

        val samplesPerInterval = sampleRate * ENERGY_INTERVAL_MS / 1000

        // Ceiling division counts a partial last interval. At 44100 Hz an interval is 22050
        // samples, and 52920 samples gives (52920 + 22049) / 22050 = 3 points. max(1, ...) keeps
        // at least one point.
        val numPoints = max(1, (pcmData.size + samplesPerInterval - 1) / samplesPerInterval)
        val peaks = FloatArray(numPoints)

        for (i in 0 until numPoints) {
            // start stays a valid index. end is clamped to the data size, so the last interval may
            // be shorter than samplesPerInterval.
            val start = (i * samplesPerInterval).coerceAtMost(pcmData.size - 1)
            val end = min(start + samplesPerInterval, pcmData.size)
            peaks[i] = computeRms(pcmData, start, end)
        }

        // Normalize to 0.0 - 1.0
        val maxPeak = peaks.maxOrNull()?.coerceAtLeast(0.000001f) ?: 1f
        for (i in peaks.indices) {
            // After this the loudest interval is exactly 1.0 and the others are scaled relative to
            // it.
            peaks[i] = (peaks[i] / maxPeak).coerceIn(0f, 1f)
        }

        // Extract spectral centroid cadence drops when sufficient audio data is available
        val centroidDrops = if (pcmData.size >= 1024) {
            val curve = SpectralCentroid.centroidCurve(
                pcm = pcmData,
                sampleRate = sampleRate,
            )
            SpectralCentroid.detectCadenceDrops(curve)
        } else {
            emptyList()
        }

        return EnergyCurve(
            sampleIntervalMs = ENERGY_INTERVAL_MS,
            peaks = peaks,
            centroidTimesMs = centroidDrops,
        )
    }

    /**
     * Identifies peak energy points within song sections.
     *
     * Scans the energy curve for local maxima that are above the mean energy.
     * Returns the peaks sorted by energy, highest first.
     *
     * @param pcmData Full PCM audio data.
     * @param sampleRate Sample rate in Hz.
     * @return List of (timeMs, energyValue) pairs for prominent peak points.
     */
    fun detectPeakPoints(pcmData: FloatArray, sampleRate: Int): List<Pair<Long, Float>> {
        if (pcmData.isEmpty() || sampleRate <= 0) {
            return emptyList()
        }

        val energyCurve = extractEnergyCurve(pcmData, sampleRate)
        val curve = energyCurve.peaks

        // A local maximum needs a neighbour on each side, so the first and last points can never
        // be candidates.
        if (curve.size < 3) {
            return emptyList()
        }

        // Find local maxima
        val candidates = mutableListOf<Pair<Long, Float>>()
        val meanEnergy = curve.average().toFloat()

        for (i in 1 until curve.size - 1) {
            // The comparisons are strict, so a flat plateau of equal values produces no peak.
            if (curve[i] > curve[i - 1] && curve[i] > curve[i + 1] && curve[i] > meanEnergy) {
                // The time is the start of that interval, e.g. point 4 maps to 2000 ms.
                val timeMs = i.toLong() * energyCurve.sampleIntervalMs
                candidates.add(Pair(timeMs, curve[i]))
            }
        }

        // Sort by energy descending
        return candidates.sortedByDescending { it.second }
    }

    /**
     * Generates a reasonable section structure from song metadata when PCM
     * analysis is not available.
     *
     * Uses the duration to create a heuristic structure following common
     * pop/rock arrangement patterns (intro-verse-chorus-verse-chorus-bridge-chorus-outro).
     *
     * @param song Song metadata with BPM and duration information.
     * @param lyricBoundaries Optional lyrics line boundaries (currently unused).
     * @return Estimated list of [SongSection] based on typical song arrangement.
     */
    fun inferStructureFromMetadata(
        song: Song,
        lyricBoundaries: List<LyricLineBoundary>?,
    ): List<SongSection> {
        val songDuration = song.durationMs
        if (songDuration <= 0) return emptyList()

        // Section length range by tempo
        val (minSectionMs, maxSectionMs) = when {
            song.bpm > 120 -> 16_000L to 24_000L
            song.bpm in 1..120 -> 20_000L to 20_000L
            else -> 30_000L to 30_000L
        }

        // Define a standard song structure template (in fractions of total duration)
        // Typical arrangement: intro(10%) verse chorus verse chorus bridge chorus outro(5%)
        val template = listOf(
            Pair(SectionType.INTRO, 0.0),
            Pair(SectionType.VERSE, 0.10),
            Pair(SectionType.CHORUS, 0.30),
            Pair(SectionType.VERSE, 0.45),
            Pair(SectionType.CHORUS, 0.60),
            Pair(SectionType.BRIDGE, 0.75),
            Pair(SectionType.CHORUS, 0.85),
            Pair(SectionType.OUTRO, 0.95),
        )

        val sections = mutableListOf<SongSection>()
        var verseCount = 0
        var chorusCount = 0

        for (i in template.indices) {
            val (type, startFraction) = template[i]
            // The last template entry runs to the full duration. For 200000 ms, the first CHORUS
            // spans 0.30..0.45, which is 60000..90000 ms.
            val endFraction = if (i + 1 < template.size) template[i + 1].second else 1.0
            val startMs = (songDuration * startFraction).toLong()
            val endMs = (songDuration * endFraction).toLong()

            // Very short durations round several fractions to the same millisecond. With
            // durationMs = 5, INTRO spans 0..0 and is skipped.
            if (endMs <= startMs) continue

            val repIndex = when (type) {
                // Verses and choruses are numbered from 1 in template order, and other types stay
                // 0. analyzeStructureUncached instead leaves the first occurrence at 0.
                SectionType.VERSE -> { verseCount++; verseCount }
                SectionType.CHORUS -> { chorusCount++; chorusCount }
                else -> 0
            }

            sections.add(
                SongSection(
                    type = type,
                    startMs = startMs,
                    endMs = endMs,
                    confidence = 0.5f, // moderate confidence for heuristic
                    repetitionIndex = repIndex,
                ),
            )
        }

        return sections
    }

    // --- Private analysis methods ---

    /**
     * Extracts per-frame features: RMS energy and zero-crossing rate.
     */
    private fun extractFrameFeatures(pcmData: FloatArray, start: Int, end: Int): FloatArray {
        val rms = computeRms(pcmData, start, end)
        val zcr = computeZcr(pcmData, start, end)
        return floatArrayOf(rms, zcr)
    }

    /**
     * Computes the RMS (root mean square) energy for a segment of PCM data.
     */
    private fun computeRms(pcmData: FloatArray, start: Int, end: Int): Float {
        if (start >= end) return 0f

        var sumSquares = 0f
        for (i in start until end) {
            sumSquares += pcmData[i] * pcmData[i]
        }
        val rms = sqrt(sumSquares / (end - start))
        // Samples outside -1..1 could push RMS above 1, so the result is clamped.
        return rms.coerceIn(0f, 1f)
    }

    /**
     * Computes the zero-crossing rate for a segment of PCM data.
     */
    private fun computeZcr(pcmData: FloatArray, start: Int, end: Int): Float {
        if (end - start < 2) return 0f

        var crossings = 0
        for (i in start + 1 until end) {
            // Zero counts as non-negative, so a step from 0 to a negative sample is a crossing,
            // while a step from 0 to a positive one is not.
            if ((pcmData[i] >= 0) != (pcmData[i - 1] >= 0)) {
                crossings++
            }
        }
        // The count is divided by the number of adjacent pairs, so the rate lies in 0..1.
        return crossings.toFloat() / (end - start - 1)
    }

    /**
     * Detects section boundaries by comparing consecutive frame features.
     * Returns frame indices where boundaries occur.
     */
    private fun detectBoundaries(
        frameFeatures: List<FloatArray>,
        numFrames: Int,
    ): List<Int> {
        val boundaries = mutableListOf<Int>()
        // Boundaries always begin at 0 and end at numFrames, and they increase strictly. Every
        // adjacent pair therefore bounds a non-empty section, and there is at least one.
        boundaries.add(0) // Start of song

        for (i in 1 until numFrames) {
            val similarity = cosineSimilarity(frameFeatures[i], frameFeatures[i - 1])
            // Cosine compares only the direction of [rms, zcr], so [0.1, 0.05] and [0.2, 0.1]
            // score 1.0. The absolute RMS difference catches loudness changes that keep that
            // ratio.
            val energyDiff = abs(frameFeatures[i][0] - frameFeatures[i - 1][0])

            // Detect boundary if similarity is low or energy changes significantly
            if (similarity < SIMILARITY_THRESHOLD || energyDiff > ENERGY_CHANGE_THRESHOLD) {
                boundaries.add(i)
            }
        }

        boundaries.add(numFrames) // End of song
        return boundaries
    }

    /**
     * Computes cosine similarity between two feature vectors.
     */
    private fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
        if (a.size != b.size || a.isEmpty()) return 0f

        var dotProduct = 0f
        var normA = 0f
        var normB = 0f

        for (i in a.indices) {
            dotProduct += a[i] * b[i]
            normA += a[i] * a[i]
            normB += b[i] * b[i]
        }

        val denominator = sqrt(normA) * sqrt(normB)
        // Features are non-negative, so the ratio already lies in 0..1. A zero vector on either
        // side, such as a silent frame, scores 1.0. Silence next to sound is therefore split only
        // by the energy check in detectBoundaries.
        return if (denominator > 0f) (dotProduct / denominator).coerceIn(0f, 1f) else 1f
    }

    /**
     * Classifies a section based on its relative energy and position within the song.
     */
    private fun classifySection(
        relativeEnergy: Float,
        sectionIndex: Int,
        totalSections: Int,
        startFrame: Int,
        totalFrames: Int,
    ): SectionType {
        // Section 0 always starts at frame 0, so its ratio is 0 and it is always INTRO. A single
        // section is INTRO, not OUTRO. OUTRO needs the last section to start after 90% of the
        // frames, e.g. at frame 46 or later out of 50.
        val positionRatio = startFrame.toFloat() / totalFrames

        // First section near the start → INTRO
        if (sectionIndex == 0 && positionRatio < 0.15f) {
            return SectionType.INTRO
        }

        // Last section at end → OUTRO
        if (sectionIndex == totalSections - 1 && positionRatio > 0.9f) {
            return SectionType.OUTRO
        }

        // Low energy throughout → INSTRUMENTAL
        if (relativeEnergy < 0.2f) {
            return SectionType.INSTRUMENTAL
        }

        // High energy → CHORUS
        if (relativeEnergy > 0.7f) {
            return SectionType.CHORUS
        }

        // Medium-low energy in middle → BRIDGE
        if (relativeEnergy in 0.2f..0.4f && sectionIndex > 0 && sectionIndex < totalSections - 1) {
            // Energy below 0.2 has already returned INSTRUMENTAL, so BRIDGE covers 0.2..0.4 in
            // sections that are neither first nor last.
            return SectionType.BRIDGE
        }

        // Default: VERSE
        return SectionType.VERSE
    }

    /**
     * Computes confidence for a section based on feature consistency within it.
     */
    private fun computeSectionConfidence(
        frameFeatures: List<FloatArray>,
        startFrame: Int,
        endFrame: Int,
    ): Float {
        // A one-frame section has no adjacent pair to compare, so it gets a fixed 0.5.
        if (endFrame - startFrame <= 1) return 0.5f

        // Average intra-section similarity — higher means more consistent section
        var totalSim = 0f
        var count = 0
        for (i in startFrame until endFrame - 1) {
            totalSim += cosineSimilarity(frameFeatures[i], frameFeatures[i + 1])
            count++
        }

        // avgSim lies in 0..1, so the returned value lies in 0.3..0.9, e.g. 0.5 maps to 0.6.
        val avgSim = if (count > 0) totalSim / count else 0.5f
        // Scale to 0.3 - 0.9 range
        return (0.3f + avgSim * 0.6f).coerceIn(0f, 1f)
    }

    /**
     * Computes average energy from the frame energy array within a range.
     */
    private fun averageEnergy(frameEnergies: FloatArray, start: Int, end: Int): Float {
        if (start >= end) return 0f
        var sum = 0f
        for (i in start until end) {
            sum += frameEnergies[i]
        }
        return sum / (end - start)
    }

    /**
     * Assigns repetition indices to sections — a later section of the same type that is
     * similar to an earlier one gets the earlier section's index plus one.
     */
    private fun assignRepetitionIndices(
        sections: MutableList<SongSection>,
        frameFeatures: List<FloatArray>,
        boundaries: List<Int>,
    ) {
        // Pairs are visited with i ascending, and a later section takes the index after each
        // similar earlier one that has not already given it a higher index. For three similar
        // choruses A, B, C, A sets both B and C to 1, and B then sets C to 2, so the result is 0,
        // 1, 2.
        for (i in sections.indices) {
            for (j in i + 1 until sections.size) {
                if (sections[i].type == sections[j].type) {
                    // Compare corresponding frames of these two sections
                    val iStart = boundaries[i]
                    val iEnd = boundaries[i + 1]
                    val jStart = boundaries[j]
                    val jEnd = boundaries[j + 1]

                    val avgSimilarity = computeSectionSimilarity(
                        frameFeatures, iStart, iEnd, jStart, jEnd,
                    )

                    if (avgSimilarity > SIMILARITY_THRESHOLD && sections[j].repetitionIndex <= sections[i].repetitionIndex) {
                        sections[j] = sections[j].copy(repetitionIndex = sections[i].repetitionIndex + 1)
                    }
                }
            }
        }
    }

    /**
     * Computes average cosine similarity between corresponding frames of two sections.
     */
    private fun computeSectionSimilarity(
        frameFeatures: List<FloatArray>,
        startA: Int,
        endA: Int,
        startB: Int,
        endB: Int,
    ): Float {
        val lenA = endA - startA
        val lenB = endB - startB
        if (lenA <= 0 || lenB <= 0) return 0f

        // Only frames aligned from each section's start are compared. For a 3-frame and a 5-frame
        // section, the last 2 frames of the longer one are ignored.
        val minLen = min(lenA, lenB)
        var totalSim = 0f
        for (k in 0 until minLen) {
            totalSim += cosineSimilarity(frameFeatures[startA + k], frameFeatures[startB + k])
        }
        return totalSim / minLen
    }
}
