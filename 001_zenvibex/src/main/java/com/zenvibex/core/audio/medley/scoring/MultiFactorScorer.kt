/*
 * Rates how well two songs, or each adjacent pair in an ordered list of songs, fit together across
 * eight dimensions. The dimensions are tempo, key, energy, spectral, lyric coherence, narrative
 * arc, genre and vocal gender, and the local helpers keep each one in 0..1. Scores come from raw
 * PCM run through the injected analyzers, from Song metadata, or from precomputed
 * SongAnalysisResult objects, and missing data falls back to fixed neutral values such as 0.5.
 * scoreFromDimensions folds any ScoreDimensions into one weighted overall score, while
 * calculateCompatibility applies its own weighting and swaps to a rescaled weight set when lyrics
 * are absent. The sequence methods average the per-pair scores over songs.size - 1 pairs and add
 * one narrative arc score for the whole sequence.
 */
package com.zenvibex.core.audio.medley.scoring

import com.zenvibex.core.audio.analysis.BpmAnalyzer
import com.zenvibex.core.audio.analysis.EnergyAnalyzer
import com.zenvibex.core.audio.medley.analysis.KeyDetector
import com.zenvibex.core.audio.medley.analysis.NarrativeOptimizer
import com.zenvibex.core.audio.medley.analysis.SpectralAnalyzer
import com.zenvibex.core.audio.medley.analysis.SpectrumFeature
import com.zenvibex.core.audio.medley.analysis.lyric.LyricAnalyzer
import com.zenvibex.core.model.Song

class MultiFactorScorer(
    private val bpmAnalyzer: BpmAnalyzer,
    private val keyDetector: KeyDetector,
    private val energyAnalyzer: EnergyAnalyzer,
    private val spectralAnalyzer: SpectralAnalyzer,
    private val lyricAnalyzer: LyricAnalyzer,
    private val narrativeOptimizer: NarrativeOptimizer
) {
    companion object {
        /**
         * These eight weights sum to 1.0. lyricCoherence and narrativeArc together take 0.25,
         * which leaves the 0.75 that NO_LYRIC_WEIGHTS divides by; for example, key becomes 0.25 /
         * 0.75 ≈ 0.333.
         */
        val WEIGHTS = ScoreDimensions(
            bpm = 0.18f, key = 0.25f, energy = 0.10f, spectral = 0.07f,
            lyricCoherence = 0.15f, narrativeArc = 0.10f, genre = 0.10f, vocalGender = 0.05f
        )
        // WEIGHTS without the lyric dimensions, rescaled so the remaining weights sum to 1
        private val NO_LYRIC_WEIGHTS = ScoreDimensions(
            bpm = 0.18f / 0.75f, key = 0.25f / 0.75f, energy = 0.10f / 0.75f, spectral = 0.07f / 0.75f,
            lyricCoherence = 0f, narrativeArc = 0f, genre = 0.10f / 0.75f, vocalGender = 0.05f / 0.75f
        )
    }

    /**
     * Only bpm, key, energy and spectral are measured here, and the other four dimensions are
     * passed as 0 into the fixed WEIGHTS. The overall score therefore tops out at 0.18 + 0.25 +
     * 0.10 + 0.07 = 0.60.
     */
    fun score(
        pcmDataA: FloatArray,
        pcmDataB: FloatArray,
        sampleRate: Int,
        bpmA: Int? = null,
        bpmB: Int? = null
    ): MultiFactorScore {
        // A BPM supplied by the caller skips detection; a detected negative BPM becomes 0, which
        // makes the bpm ratio 0.
        val bpmAResult = bpmA ?: detectBpm(pcmDataA, sampleRate)
        val bpmBResult = bpmB ?: detectBpm(pcmDataB, sampleRate)
        val keyResultA = keyDetector.detect(pcmDataA, sampleRate)
        val keyResultB = keyDetector.detect(pcmDataB, sampleRate)
        val energyResultA = energyAnalyzer.analyze(pcmDataA, sampleRate)
        val energyResultB = energyAnalyzer.analyze(pcmDataB, sampleRate)
        val spectralFeatureA = spectralAnalyzer.analyzeSpectrum(pcmDataA, sampleRate)
        val spectralFeatureB = spectralAnalyzer.analyzeSpectrum(pcmDataB, sampleRate)

        // The tempo score is the ratio of the smaller BPM to the larger, so 120 against 90 gives
        // 0.75.
        val dims = ScoreDimensions(
            bpm = computeRatioScore(bpmAResult.toFloat(), bpmBResult.toFloat()),
            key = keyDetector.calculateKeyCompatibility(keyResultA.musicKey, keyResultB.musicKey),
            energy = computeRatioScore(energyResultA.energyValue, energyResultB.energyValue),
            spectral = computeSpectralScore(spectralFeatureA, spectralFeatureB),
            lyricCoherence = 0f,
            narrativeArc = 0f,
            genre = 0f,
            vocalGender = 0f
        )

        return scoreFromDimensions(dims)
    }

    /**
     * The weighted sum always uses WEIGHTS, whichever dimensions the caller actually filled in.
     * Only the overall value is clamped, while the per-dimension fields and the breakdown map keep
     * the raw inputs.
     */
    fun scoreFromDimensions(dims: ScoreDimensions): MultiFactorScore {
        val overallScore = WEIGHTS.bpm * dims.bpm +
                WEIGHTS.key * dims.key +
                WEIGHTS.energy * dims.energy +
                WEIGHTS.spectral * dims.spectral +
                WEIGHTS.lyricCoherence * dims.lyricCoherence +
                WEIGHTS.narrativeArc * dims.narrativeArc +
                WEIGHTS.genre * dims.genre +
                WEIGHTS.vocalGender * dims.vocalGender

        val breakdown = mapOf(
            "bpm" to dims.bpm,
            "key" to dims.key,
            "energy" to dims.energy,
            "spectral" to dims.spectral,
            "lyricCoherence" to dims.lyricCoherence,
            "narrativeArc" to dims.narrativeArc,
            "genre" to dims.genre,
            "vocalGender" to dims.vocalGender
        )

        return MultiFactorScore(
            overallScore = overallScore.coerceIn(0f, 1f),
            bpmScore = dims.bpm,
            keyScore = dims.key,
            energyScore = dims.energy,
            spectralScore = dims.spectral,
            lyricCoherenceScore = dims.lyricCoherence,
            narrativeArcScore = dims.narrativeArc,
            genreScore = dims.genre,
            vocalGenderScore = dims.vocalGender,
            breakdown = breakdown
        )
    }

    /**
     * Works from Song metadata alone. Key and energy are fixed at 0.5, spectral at 0, and
     * narrative arc is never added. With no lyrics and equal BPM, genre and vocal gender, the
     * result is 0.24 + 0.167 + 0.067 + 0.133 + 0.067 ≈ 0.673.
     */
    fun calculateCompatibility(
        song1: Song,
        song2: Song,
        lyrics1: List<String>? = null,
        lyrics2: List<String>? = null
    ): Float {
        val bpmScore = computeRatioScore(song1.bpm.toFloat(), song2.bpm.toFloat())
        val keyScore = 0.5f
        val energyScore = 0.5f
        val spectralScore = 0f
        // Lyric coherence is scored only when both lyric lists are given; a single missing list
        // drops the lyric term and switches to NO_LYRIC_WEIGHTS.
        val lyricCoherenceScore: Float? = if (lyrics1 != null && lyrics2 != null) {
            lyricAnalyzer.calculateCoherence(lyrics1, lyrics2).toFloat()
        } else null
        val genreScore = computeGenreScore(song1.genre, song2.genre)
        val vocalGenderScore = computeVocalGenderScore(song1.vocalGender, song2.vocalGender)

        val hasLyricDims = lyricCoherenceScore != null
        val weights = if (hasLyricDims) WEIGHTS else NO_LYRIC_WEIGHTS

        var totalScore = weights.bpm * bpmScore +
                weights.key * keyScore +
                weights.energy * energyScore +
                weights.spectral * spectralScore +
                weights.genre * genreScore +
                weights.vocalGender * vocalGenderScore

        // Added separately because the score is nullable; with WEIGHTS chosen, the 0.10
        // narrativeArc weight stays unused, so the total can reach at most 0.90.
        lyricCoherenceScore?.let { totalScore += weights.lyricCoherence * it }

        return totalScore.coerceIn(0f, 1f)
    }

    fun calculateSequenceScore(
        songs: List<Song>,
        lyricsList: List<List<String>>? = null
    ): ScoreDimensions {
        // With fewer than two songs there are no pairs to divide by, so the first four dimensions
        // are returned as 1.
        if (songs.size < 2) {
            return ScoreDimensions(1f, 1f, 1f, 1f)
        }

        val numPairs = songs.size - 1
        var totalBpm = 0f; var totalKey = 0f; var totalEnergy = 0f; var totalSpectral = 0f
        var totalLyric = 0f; var totalGenre = 0f; var totalVocal = 0f

        for (i in 0 until numPairs) {
            totalBpm += computeRatioScore(songs[i].bpm.toFloat(), songs[i + 1].bpm.toFloat())
            totalKey += 0.5f
            totalEnergy += 0.5f
            totalSpectral += 0f
            totalGenre += computeGenreScore(songs[i].genre, songs[i + 1].genre)
            totalVocal += computeVocalGenderScore(songs[i].vocalGender, songs[i + 1].vocalGender)
            // A pair gets a lyric term only if lyricsList has an entry at i + 1, but the sum is
            // still divided by numPairs. For example, 4 songs with 2 lyric lists count only pair 0
            // and divide by 3.
            if (lyricsList != null && i < lyricsList.size - 1) {
                totalLyric += lyricAnalyzer.calculateCoherence(lyricsList[i], lyricsList[i + 1]).toFloat()
            }
        }

        // The narrative arc spans the whole lyric list rather than single pairs.
        val narrativeArcScore = if (lyricsList != null && lyricsList.size >= 2) {
            computeNarrativeScore(lyricsList)
        } else 0f

        return ScoreDimensions(
            bpm = totalBpm / numPairs,
            key = totalKey / numPairs,
            energy = totalEnergy / numPairs,
            spectral = totalSpectral / numPairs,
            lyricCoherence = if (lyricsList != null) totalLyric / numPairs else 0f,
            narrativeArc = narrativeArcScore,
            genre = totalGenre / numPairs,
            vocalGender = totalVocal / numPairs
        )
    }

    /**
     * Same as calculateSequenceScore, but the lyric list cannot be null.
     */
    fun calculateSequenceScoreWithLyrics(
        songs: List<Song>,
        lyricsList: List<List<String>>
    ): ScoreDimensions {
        return calculateSequenceScore(songs, lyricsList)
    }

    /**
     * Draws every pairwise dimension from the precomputed analyses where both sides have one, and
     * otherwise uses 0.5 per dimension. Genre and vocal gender always come from the Song fields.
     */
    fun calculateSequenceScoreFromAnalysis(
        songs: List<Song>,
        analysisResults: List<SongAnalysisResult>
    ): ScoreDimensions {
        if (songs.size < 2) return ScoreDimensions(1f, 1f, 1f, 1f)

        // Keys the analyses by songId; if two results share an id, associateBy keeps the last one.
        val analysisMap = analysisResults.associateBy { it.songId }
        val pairCount = songs.size - 1

        var bpm = 0f; var key = 0f; var energy = 0f; var spectral = 0f
        var lyric = 0f; var genre = 0f; var vocal = 0f

        for (i in 0 until pairCount) {
            val a = analysisMap[songs[i].id]
            val b = analysisMap[songs[i + 1].id]

            // Unlike calculatePairDimensionsFromAnalysis, a missing analysis gives a neutral 0.5
            // here instead of falling back to Song.bpm.
            bpm += if (a != null && b != null) {
                computeRatioScore(a.bpm.toFloat(), b.bpm.toFloat())
            } else 0.5f

            val keyA = a?.key; val keyB = b?.key
            key += if (keyA != null && keyB != null) {
                keyDetector.calculateKeyCompatibility(keyA, keyB)
            } else 0.5f

            energy += if (a != null && b != null) {
                computeEnergyLevelScore(a.energyLevel, b.energyLevel)
            } else 0.5f

            val spA = a?.spectralFeature; val spB = b?.spectralFeature
            spectral += if (spA != null && spB != null) {
                spectralAnalyzer.calculateSpectralCompatibility(spA, spB)
            } else 0.5f

            val lrA = a?.lyricResult; val lrB = b?.lyricResult
            lyric += if (lrA != null && lrB != null) {
                lyricAnalyzer.calculateCoherenceFromResults(lrA, lrB).toFloat()
            } else 0.5f

            genre += computeGenreScore(songs[i].genre, songs[i + 1].genre)
            vocal += computeVocalGenderScore(songs[i].vocalGender, songs[i + 1].vocalGender)
        }

        // Songs without an analysis or emotion score enter the arc fit as 0.0; the arc fit's
        // result is the second element of the returned pair.
        val emotionScores = songs.map { analysisMap[it.id]?.emotionScore ?: 0.0 }
        val narrativeResult = narrativeOptimizer.autoSelectArc(emotionScores)
        val narrativeArc = narrativeResult.second.matchScore.toFloat()

        return ScoreDimensions(
            bpm = bpm / pairCount,
            key = key / pairCount,
            energy = energy / pairCount,
            spectral = spectral / pairCount,
            lyricCoherence = lyric / pairCount,
            narrativeArc = narrativeArc,
            genre = genre / pairCount,
            vocalGender = vocal / pairCount
        )
    }

    /**
     * For a single pair, bpm and energy fall back to the Song fields when either analysis is
     * missing. Key, spectral and lyric scores fall back to 0.5, and narrative arc stays 0 because
     * it needs a sequence.
     */
    fun calculatePairDimensionsFromAnalysis(
        songA: Song,
        songB: Song,
        analysisA: SongAnalysisResult?,
        analysisB: SongAnalysisResult?
    ): ScoreDimensions {
        val bpmScore = if (analysisA != null && analysisB != null) {
            computeRatioScore(analysisA.bpm.toFloat(), analysisB.bpm.toFloat())
        } else {
            computeRatioScore(songA.bpm.toFloat(), songB.bpm.toFloat())
        }

        val keyA = analysisA?.key
        val keyB = analysisB?.key
        val keyScore = if (keyA != null && keyB != null) {
            keyDetector.calculateKeyCompatibility(keyA, keyB)
        } else 0.5f

        val energyScore = if (analysisA != null && analysisB != null) {
            computeEnergyLevelScore(analysisA.energyLevel, analysisB.energyLevel)
        } else {
            computeEnergyLevelScore(songA.energyLevel, songB.energyLevel)
        }

        val spectralA = analysisA?.spectralFeature
        val spectralB = analysisB?.spectralFeature
        val spectralScore = if (spectralA != null && spectralB != null) {
            spectralAnalyzer.calculateSpectralCompatibility(spectralA, spectralB)
        } else 0.5f

        val lrA = analysisA?.lyricResult
        val lrB = analysisB?.lyricResult
        val lyricScore = if (lrA != null && lrB != null) {
            lyricAnalyzer.calculateCoherenceFromResults(lrA, lrB).toFloat()
        } else 0.5f

        return ScoreDimensions(
            bpm = bpmScore,
            key = keyScore,
            energy = energyScore,
            spectral = spectralScore,
            lyricCoherence = lyricScore,
            narrativeArc = 0f,
            genre = computeGenreScore(songA.genre, songB.genre),
            vocalGender = computeVocalGenderScore(songA.vocalGender, songB.vocalGender)
        )
    }

    /**
     * Turns each song's lyrics into an emotion score and returns the match score of the arc the
     * optimizer selects for that series.
     */
    private fun computeNarrativeScore(lyricsList: List<List<String>>): Float {
        if (lyricsList.size < 2) return 0f
        val emotionScores = lyricAnalyzer.extractEmotionScores(lyricsList)
        val (_, result) = narrativeOptimizer.autoSelectArc(emotionScores)
        return result.matchScore.toFloat()
    }

    /**
     * A negative level counts as unknown and gives 0.5. Otherwise each step of difference costs
     * 0.5: 2 against 1 gives 0.5, and 3 against 1 gives 0 after clamping.
     */
    private fun computeEnergyLevelScore(energyA: Int, energyB: Int): Float {
        if (energyA < 0 || energyB < 0) return 0.5f
        return (1f - kotlin.math.abs(energyA - energyB) / 2f).coerceIn(0f, 1f)
    }

    /**
     * Any non-positive input, such as an undetected BPM of 0, scores 0 instead of dividing by
     * zero.
     */
    private fun computeRatioScore(a: Float, b: Float): Float {
        if (a <= 0f || b <= 0f) return 0f
        return (minOf(a, b) / maxOf(a, b)).coerceIn(0f, 1f)
    }

    /**
     * If either spectrum feature is null, the spectral score is 0 rather than the neutral 0.5 that
     * the analysis-based methods use.
     */
    private fun computeSpectralScore(featureA: SpectrumFeature?, featureB: SpectrumFeature?): Float {
        if (featureA == null || featureB == null) return 0f
        return spectralAnalyzer.calculateSpectralCompatibility(featureA, featureB)
    }

    /**
     * Clamps a negative analyzer result to 0 so computeRatioScore treats it as unknown.
     */
    private fun detectBpm(pcmData: FloatArray, sampleRate: Int): Int {
        val result = bpmAnalyzer.analyze(pcmData, sampleRate)
        return kotlin.math.max(result.bpm, 0)
    }

    /**
     * An unanalyzed genre on either side is neutral (0.5); otherwise an exact string match scores
     * 1 and any mismatch scores 0.3.
     */
    private fun computeGenreScore(genre1: String, genre2: String): Float {
        if (genre1 == Song.GENRE_UNANALYZED || genre2 == Song.GENRE_UNANALYZED) return 0.5f
        return if (genre1 == genre2) 1.0f else 0.3f
    }

    /**
     * The checks run in priority order. Unanalyzed gives 0.5, and any instrumental side gives 0.8,
     * even when both are instrumental. Identical voices give 1, a duet against another voice gives
     * 0.7, and other mismatches give 0.4.
     */
    private fun computeVocalGenderScore(vocalGender1: Int, vocalGender2: Int): Float {
        if (vocalGender1 == Song.VOCAL_UNANALYZED || vocalGender2 == Song.VOCAL_UNANALYZED) return 0.5f
        if (vocalGender1 == Song.VOCAL_INSTRUMENTAL || vocalGender2 == Song.VOCAL_INSTRUMENTAL) return 0.8f
        if (vocalGender1 == vocalGender2) return 1.0f
        if (vocalGender1 == Song.VOCAL_DUET || vocalGender2 == Song.VOCAL_DUET) return 0.7f
        return 0.4f
    }
}
