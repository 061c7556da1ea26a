/*
 * Checks the scoring parts one by one: ConstraintEngine's hard violations and soft score,
 * EnhancedTSPOptimizer's orders, matrix and argument checks, and MultiFactorScorer's dimension
 * weights. Songs carry metadata only, with paths that do not exist; the scorer alone gets
 * synthetic PCM from music. Most objects come from the shared Koin graph. The key and gender test
 * builds its own ConstraintEngine with a metadata provider that fixes keys, gender and genre.
 */
package com.zenvibex.core.audio.medley

import com.zenvibex.core.audio.medley.MedleyTestSupport.RATE
import com.zenvibex.core.audio.medley.MedleyTestSupport.koin
import com.zenvibex.core.audio.medley.MedleyTestSupport.music
import com.zenvibex.core.audio.medley.analysis.KeyDetector
import com.zenvibex.core.audio.medley.analysis.KeyMode
import com.zenvibex.core.audio.medley.analysis.KeyRoot
import com.zenvibex.core.audio.medley.analysis.MusicKey
import com.zenvibex.core.audio.medley.analysis.NarrativeArc
import com.zenvibex.core.audio.medley.scoring.ConstraintEngine
import com.zenvibex.core.audio.medley.scoring.ConstraintSettings
import com.zenvibex.core.audio.medley.scoring.EnhancedTSPOptimizer
import com.zenvibex.core.audio.medley.scoring.MultiFactorScorer
import com.zenvibex.core.audio.medley.scoring.OrchestrationSettings
import com.zenvibex.core.audio.medley.scoring.ScoreDimensions
import com.zenvibex.core.audio.medley.scoring.SongMetadataProvider
import com.zenvibex.core.audio.medley.scoring.ViolationSeverity
import com.zenvibex.core.model.Song
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class MedleyScoringTest {
    /**
     * Defaults are 120 BPM, four minutes and genre unknown; only the fields a test sets differ.
     */
    private fun song(id: String, artist: String = "artist-$id", bpm: Int = 120, minutes: Int = 4, genre: String = "unknown") =
        Song(id, "/none/$id.wav", "title-$id", artist, null, minutes * 60_000L, bpm = bpm, genre = genre)

    @Test
    fun `constraint engine lists hard violations and scores soft constraints`() {
        val engine = koin.get<ConstraintEngine>()
        // "Same" and " same " count as one artist, as the first violation shows. Song 3 lasts 30
        // minutes, bringing the total to 42, and song "1" appears twice.
        val bad = listOf(song("1", artist = "Same"), song("2", artist = " same "), song("3", minutes = 30), song("1"))

        val result = engine.evaluate(bad)

        // A total-duration violation names no indices.
        assertEquals(listOf("SAME_ARTIST" to listOf(0, 1), "DUPLICATE_SONG" to listOf(0, 3), "TOTAL_DURATION" to emptyList()),
            result.hardConstraintResult.violations.map { it.rule to it.involvedIndices })
        // Any hard violation brings the overall score to 0.
        assertEquals(0f, result.overallScore)
        val good = engine.evaluate(listOf(song("a", bpm = 120), song("b", bpm = 150), song("c", bpm = 190)))
        assertTrue(good.hardConstraintResult.isValid)
        // No keys known (0.5), one BPM jump above 20 % out of two; everything else smooth.
        assertEquals(0.08f + 0.08f + 0.15f + 0.09f * 0.5f + 0.20f * 0.5f, good.overallScore, 1e-5f)
    }

    @Test
    fun `keys and genders from the metadata provider make tritone, key and gender violations`() {
        val keys = mapOf("c" to MusicKey(KeyRoot.C, KeyMode.MAJOR), "fs" to MusicKey(KeyRoot.F_SHARP, KeyMode.MAJOR),
            "b" to MusicKey(KeyRoot.B, KeyMode.MAJOR))
        // The key comes from the id before '-'; every singer is female and every genre is rock. x
        // matches no entry, so it has no key.
        val engine = ConstraintEngine(KeyDetector(), object : SongMetadataProvider {
            override fun musicKey(song: Song) = keys[song.id.substringBefore('-')]
            override fun gender(song: Song) = "female"
            override fun genre(song: Song) = "rock"
        })
        val songs = listOf(song("c-1"), song("fs-2"), song("b-3"), song("x-4"))

        val hard = engine.validateHardConstraints(songs)
        val soft = engine.evaluateSoftConstraints(songs, ConstraintSettings())

        // C to F# is a tritone; with all four songs female, the gender run covers indices 0 to 3.
        assertEquals(listOf("TRITONE" to listOf(0, 1), "SAME_GENDER" to listOf(0, 3), "KEY_COMPATIBILITY" to listOf(0, 1)),
            hard.violations.map { it.rule to it.involvedIndices })
        // The key-compatibility violation is an error under default settings.
        assertEquals(ViolationSeverity.ERROR, hard.violations.last().severity)
        // F# to B is 0.8 (adjacent on the wheel), so only C to F# breaks the key threshold; B to x is unknown.
        assertEquals((0f + 0.8f + 0.5f) / 3, soft.keyCompatibilityScore, 1e-6f)
        // All three neighbouring pairs share the genre.
        assertEquals(0f, soft.genreDiversityScore)
        // Allowing two consecutive same-gender songs leaves one violation, reported as a warning.
        assertEquals(listOf(ViolationSeverity.WARNING),
            engine.validateHardConstraints(listOf(song("c-1"), song("b-2")), ConstraintSettings(maxSameGenderConsecutive = 2))
                .violations.map { it.severity })
    }

    @Test
    fun `TSP optimiser finds the best order and reports how`() = runBlocking<Unit> {
        val optimizer = koin.get<EnhancedTSPOptimizer>()
        // Two slow tempos and two fast ones, each pair close together.
        val songs = listOf(60, 180, 62, 178).mapIndexed { i, bpm -> song("t$i", bpm = bpm) }
        val matrix = optimizer.computeTransitionMatrix(songs)

        // With no algorithm named, the result reports "2-opt"; the annealing run builds its own
        // matrix.
        val twoOpt = optimizer.optimize(songs, OrchestrationSettings(randomSeed = 7), matrix)
        val annealed = optimizer.optimize(songs, OrchestrationSettings(algorithm = "simulated-annealing", randomSeed = 7))

        // The diagonal is zero and the matrix is symmetric.
        assertTrue((0 until 4).all { matrix[it][it] == 0f && (0 until 4).all { j -> matrix[it][j] == matrix[j][it] } })
        // Brute force over all 24 orders gives the best path value that each algorithm must reach.
        val best = permutations(listOf(0, 1, 2, 3)).maxOf { optimizer.evaluatePath(it.toIntArray(), matrix) }
        for (result in listOf(twoOpt, annealed)) {
            assertEquals(best, optimizer.evaluatePath(result.optimalPath.toIntArray(), matrix), 1e-6)
            // The history never decreases.
            assertEquals(result.convergenceHistory.sorted(), result.convergenceHistory)
        }
        assertEquals("2-opt" to "simulated-annealing", twoOpt.algorithmUsed to annealed.algorithmUsed)
        // Reverses positions 1 to 3 inclusive: 1, 2, 3 become 3, 2, 1.
        assertEquals(listOf(0, 3, 2, 1, 4), optimizer.twoOptSwap(intArrayOf(0, 1, 2, 3, 4), 1, 3).toList())
        // An unknown algorithm name is rejected, and so is a matrix with one row for four songs.
        assertFailsWith<IllegalArgumentException> { optimizer.optimize(songs, OrchestrationSettings(algorithm = "greedy")) }
        assertFailsWith<IllegalArgumentException> { optimizer.optimize(songs, OrchestrationSettings(), arrayOf(FloatArray(4))) }
    }

    @Test
    fun `TSP optimiser orders the songs along the chosen narrative arc`() = runBlocking<Unit> {
        val optimizer = koin.get<EnhancedTSPOptimizer>()
        // Emotion scores from mood and energy: 0.3, -0.6, 0.6 and 0.0; every transition scores alike.
        val songs = listOf(0 to 1, 1 to 0, 0 to 2, -1 to 1)
            .mapIndexed { i, (mood, energy) -> song("n$i").copy(mood = mood, energyLevel = energy) }
        // Every transition scores 0.5, so only the arc decides the order.
        val flat = Array(4) { i -> FloatArray(4) { j -> if (i == j) 0f else 0.5f } }
        suspend fun order(arc: NarrativeArc) =
            optimizer.optimize(songs, OrchestrationSettings(narrativeArc = arc, narrativeArcWeight = 1.0, randomSeed = 1), flat).optimalPath

        // Rising emotion (−0.6, 0.0, 0.3, 0.6) gives songs 1, 3, 0, 2; descending is the reverse.
        assertEquals(listOf(1, 3, 0, 2), order(NarrativeArc.CLIMBING))
        assertEquals(listOf(2, 0, 3, 1), order(NarrativeArc.DESCENDING))
    }

    /**
     * Each item goes first in turn, followed by every order of the rest; items - x drops the first
     * equal element, so the items must be distinct.
     */
    private fun permutations(items: List<Int>): List<List<Int>> =
        if (items.size <= 1) listOf(items) else items.flatMap { x -> permutations(items - x).map { listOf(x) + it } }

    @Test
    fun `multi-factor scorer weighs audio, metadata and analysis dimensions`() {
        val scorer = koin.get<MultiFactorScorer>()
        // One second of C major at 120 BPM.
        val c = music(1.0, 120, 0)

        val same = scorer.score(c, c, RATE, 120, 120)
        // Root 6 against 0 is a tritone, giving key 0; 90 against 120 BPM gives 0.75.
        val tritone = scorer.score(c, music(1.0, 120, 6), RATE, 120, 90)

        assertEquals(1f to 1f, same.bpmScore to same.keyScore)
        assertEquals(0.60f, same.overallScore, 0.01f)
        assertEquals(0.75f to 0f, tritone.bpmScore to tritone.keyScore)
        // All dimensions at 1 give exactly 1, so the weights sum to 1.
        assertEquals(1f, scorer.scoreFromDimensions(ScoreDimensions(1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f)).overallScore, 1e-6f)
        // Same BPM, genre and vocal code without lyrics: key and energy neutral, no spectral data.
        val pop = song("p1", genre = "pop").copy(vocalGender = 0)
        // 0.505 / 0.75 ≈ 0.673.
        assertEquals((0.18f + 0.125f + 0.05f + 0.10f + 0.05f) / 0.75f, scorer.calculateCompatibility(pop, pop.copy(id = "p2")), 1e-5f)
        val neutral = scorer.calculateSequenceScoreFromAnalysis(listOf(pop, pop.copy(id = "p2")), emptyList())
        // An empty analysis list leaves each of these dimensions at the neutral 0.5.
        assertEquals(listOf(0.5f, 0.5f, 0.5f, 0.5f, 0.5f), listOf(neutral.bpm, neutral.key, neutral.energy, neutral.spectral, neutral.lyricCoherence))
    }
}
