/*
 * Checks MedleyOrchestrator end to end, as the shared Koin graph provides it. It covers the order
 * the optimiser picks and the beat offset stored on each transition, the preference learner's
 * effect on the score and its save and restore, quickScore on metadata and lyrics, input
 * validation, and the degraded result after a hard-constraint violation. Songs are either short
 * synthetic WAVs written to this instance's temporary directory, or paths that do not exist, so
 * analysis falls back to metadata. The orchestrator and learner come from one lazily built graph,
 * so the learner test resets the learner before and after use.
 */
package com.zenvibex.core.audio.medley

import com.zenvibex.core.audio.medley.MedleyTestSupport.RATE
import com.zenvibex.core.audio.medley.MedleyTestSupport.koin
import com.zenvibex.core.audio.medley.MedleyTestSupport.music
import com.zenvibex.core.audio.medley.MedleyTestSupport.song
import com.zenvibex.core.audio.medley.MedleyTestSupport.wav
import com.zenvibex.core.audio.medley.scoring.MedleyOrchestrator
import com.zenvibex.core.audio.medley.scoring.OrchestrationSettings
import com.zenvibex.core.audio.medley.scoring.OrchestratorPhase
import com.zenvibex.core.audio.medley.scoring.OrchestratorProgress
import com.zenvibex.core.audio.medley.scoring.UserPreferenceLearner
import com.zenvibex.core.audio.medley.segmenter.PcmLoader
import com.zenvibex.core.model.Song
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class MedleyOrchestratorTest {
    /**
     * A fresh temporary directory for this test instance; musicSong writes its WAVs here and
     * nothing here deletes them.
     */
    private val dir = MedleyTestSupport.tempDir()
    private val orchestrator = koin.get<MedleyOrchestrator>()

    /**
     * Every song is 120 BPM with the same click pattern; only the triad root, the click phase and
     * the genre differ. Root 0 is C, 6 is F# and 7 is G.
     */
    private fun musicSong(id: String, root: Int, phaseMs: Double, genre: String, seconds: Double = 1.0) =
        song(id, wav(dir, id, music(seconds, 120, root, phaseMs = phaseMs)), seconds, bpm = 120, genre = genre)

    @Test
    fun `orchestrate orders the songs and puts each beat offset on the outgoing segment of its own pair`() = runBlocking<Unit> {
        // b is the odd one out in genre and key (F# against C and G), so the optimiser moves it
        // to an end: the segment pairs are then not the pairs of input positions.
        val songs = listOf(musicSong("a", 0, 100.0, "rock"), musicSong("b", 6, 300.0, "jazz"),
            musicSong("c", 7, 200.0, "rock"))
        // Every progress callback in call order, so the last entry is the final report.
        val progress = mutableListOf<OrchestratorProgress>()

        val result = orchestrator.orchestrate(songs, OrchestrationSettings(randomSeed = 1)) { progress += it }

        val path = result.optimizationDetails.optimalPath
        // With three songs, index 1 not being in the middle means b sits first or last.
        assertNotEquals(1, path[1], "path $path")
        val segments = result.sequence.segments
        // Segment k plays songs[path[k]], so the segments follow the optimised order, not the
        // input list.
        assertEquals(path.map { songs[it].id }, segments.map { it.songId })
        assertEquals(1f, progress.last().progress)
        assertEquals(OrchestratorPhase.FINALIZING, progress.last().phase)
        assertTrue(result.scoreReport.overallScore in 0f..1f)
        assertEquals(setOf("bpm", "key", "energy", "spectral", "lyricCoherence", "narrativeArc"),
            result.scoreReport.dimensionScores.keys)
        // The offset the exporter and the player read: outgoing window from the transition start
        // (here the last 500 ms) against incoming head (500 ms) of the songs that really meet there,
        // at the incoming song's analysed tempo, in frames at 44100 Hz.
        val loader = koin.get<PcmLoader>()
        // Walks neighbouring segments in playing order; segment k is the outgoing song and k + 1
        // the incoming one.
        for (k in 0 until segments.size - 1) {
            // RATE / 2 is 22050 frames, the last 500 ms; the !! fails the test if the file cannot
            // be decoded.
            val tail = loader.loadPcmDownsampled(segments[k].filePath, RATE)!!.let { it.copyOfRange(it.size - RATE / 2, it.size) }
            val head = loader.loadPcmDownsampled(segments[k + 1].filePath, RATE)!!.copyOfRange(0, RATE / 2)
            // offsetMs * 44100 / 1000 turns milliseconds into frames, e.g. 10 ms becomes 441
            // frames, truncated by toInt below.
            val expected = koin.get<CrossfaderEngine>().alignBeats(tail, head, RATE, segments[k + 1].bpm).offsetMs * RATE / 1000
            // A zero offset would also match a transition whose offset was never set, so every
            // pair must give a real shift.
            assertNotEquals(0, expected.toInt())
            assertEquals(expected.toInt(), segments[k].transitionOut.phaseOffsetSamples, "pair $k")
        }
        // The final segment has no song after it, so its outgoing offset stays 0.
        assertEquals(0, segments.last().transitionOut.phaseOffsetSamples)
    }

    @Test
    fun `orchestrateWithPreference scales the score down for a skipped artist, and learned data survives a restore`() = runBlocking<Unit> {
        // reset() clears anything the shared learner was taught earlier; the test resets it again
        // at the end.
        val learner = koin.get<UserPreferenceLearner>().apply { reset() }
        // Only x carries artist X; y keeps its generated artist name.
        val x = musicSong("px", 0, 0.0, "rock").copy(artist = "X")
        val y = musicSong("py", 7, 0.0, "rock")
        val settings = OrchestrationSettings(randomSeed = 1, autoBpmAlign = false)
        // Score with no learned data: the baseline the adjusted score is compared with.
        val base = orchestrator.orchestrateWithPreference(listOf(x, y), settings).scoreReport

        repeat(3) { learner.recordSkip(x) }
        learner.recordCompletePlay(y)
        // Artist 3 / (3 + 1); genre, energy and key are shared with the play: 3 / (3 + 1 + 1).
        assertEquals(0.4f * 0.75f + 0.6f * 0.6f, learner.getNegativePreferenceScore(x), 1e-5f)
        val adjusted = orchestrator.orchestrateWithPreference(listOf(x, y), settings).scoreReport

        // Same inputs and settings as the baseline, so only the learned data changes the result:
        // the score is multiplied by 1 − 0.66 = 0.34.
        assertEquals(base.overallScore * (1f - 0.66f), adjusted.overallScore, 1e-4f)
        // Exactly one fixed note is appended to the weak points; the rest of the list is
        // unchanged.
        assertEquals(base.weakPoints + "用户偏好已调整评分", adjusted.weakPoints)
        val summary = learner.getPreferenceSummary()
        assertEquals(listOf("X" to 3), summary.mostDislikedArtists)
        assertEquals(3 to 1, summary.totalSkips to summary.totalCompletePlays)
        assertEquals("artist:X", summary.topNegativeFeatures.first())
        // Snapshot taken before the reset; restoring it must bring back the same 0.66.
        val saved = learner.getLearnedData()
        learner.reset()
        assertEquals(0f, learner.getNegativePreferenceScore(x))
        learner.restoreLearnedData(saved)
        assertEquals(0.66f, learner.getNegativePreferenceScore(x), 1e-5f)
        // Leaves the shared learner empty for other tests.
        learner.reset()
    }

    @Test
    fun `quickScore reports the given order from metadata and lyrics without reordering`() {
        // Three songs at 120, 90 and 120 BPM whose paths do not exist, so only metadata counts;
        // quickScore runs without runBlocking.
        val songs = listOf(120, 90, 120).mapIndexed { i, bpm ->
            Song("q$i", "/none/q$i.wav", "title-q$i", "artist-q$i", null, 200_000, bpm = bpm, genre = "pop")
        }

        val plain = orchestrator.quickScore(songs)

        // bpm 90/120 twice, key and energy neutral 0.5, no spectral data, same genre.
        assertEquals(0.18f * 0.75f + 0.25f * 0.5f + 0.10f * 0.5f + 0.10f * 1f + 0.05f * 0.5f, plain.overallScore, 1e-5f)
        // 90 against 120 BPM gives 0.75, the only dimension reported as strong.
        assertEquals(listOf("Bpm 兼容性良好 (75%)"), plain.strongPoints)
        assertTrue("Spectral 兼容性较低 (0%)" in plain.weakPoints)
        // One suggestion per weak point, in the same order, each with the same prefix.
        assertEquals(plain.weakPoints.map { "建议改善: $it" }, plain.suggestions)
        assertEquals(0.5f, plain.constraintScore)
        // All three lyrics contain q1's whole line, which lifts lyricCoherence above 0.6.
        val lyrics = mapOf("q0" to "我们快乐地唱歌\n阳光灿烂", "q1" to "快乐地唱歌", "q2" to "我很快乐地唱歌")
        val withLyrics = orchestrator.quickScore(songs, lyrics)
        assertTrue(withLyrics.dimensionScores.getValue("lyricCoherence") > 0.6f)
        assertTrue(withLyrics.overallScore > plain.overallScore)
    }

    @Test
    fun `orchestrate refuses fewer than two songs, a blank id or title and a zero duration before any analysis`() = runBlocking<Unit> {
        // A valid song; each case below breaks exactly one rule.
        val good = Song("v1", "/none/v1.wav", "t", "a", null, 1000)
        val phases = mutableSetOf<OrchestratorPhase>()
        // The cases are a single song, an id of one space (which counts as blank), an empty title,
        // and a zero duration. The zero-duration song gets a new id so that the duplicate rule is
        // not what fails.
        for (songs in listOf(listOf(good), listOf(good, good.copy(id = " ")), listOf(good, good.copy(title = "")),
            listOf(good, good.copy(id = "v2", durationMs = 0)))) {
            assertFailsWith<IllegalArgumentException> { orchestrator.orchestrate(songs) { phases += it.phase } }
        }
        // Only the validation phase was ever reported, so every rejection came before analysis
        // started.
        assertEquals(setOf(OrchestratorPhase.VALIDATING_INPUT), phases)
    }

    @Test
    fun `a hard constraint violation removes songs down to three, unless smart orchestration is off`() = runBlocking<Unit> {
        // Undecodable files: every analysis falls back to metadata.
        val songs = (1..3).map { Song("h$it", "/none/h$it.wav", "title-h$it", "artist-h$it", null, 60_000) }
        // Four songs with h1 twice; the repeat is the single hard violation.
        val withDuplicate = songs + songs[0]

        // With smart orchestration on, the violating copy is removed, leaving one of each song.
        val smart = orchestrator.orchestrate(withDuplicate, OrchestrationSettings(randomSeed = 1))
        // With it off, the user order is kept, duplicate included, and the violation only becomes
        // a warning.
        val manual = orchestrator.orchestrate(withDuplicate, OrchestrationSettings(smartOrchestration = false))

        assertEquals(3, smart.sequence.segments.size)
        assertEquals(setOf("h1", "h2", "h3"), smart.sequence.segments.map { it.songId }.toSet())
        assertTrue(smart.usedDegradation)
        assertTrue(smart.warnings.any { it.startsWith("约束降级：移除了违规歌曲") }, "${smart.warnings}")
        assertEquals(listOf("h1", "h2", "h3", "h1"), manual.sequence.segments.map { it.songId })
        assertEquals("user-order", manual.optimizationDetails.algorithmUsed)
        assertTrue("约束校验发现 1 处硬约束违规（智能编排已关闭，保持用户顺序）" in manual.warnings)
        // Without lyrics or audio the segment is the metadata slice from 20 % of the song.
        assertEquals(12_000L to 57_000L, manual.sequence.segments[0].let { it.cutInPointMs to it.cutOutPointMs })
    }
}
