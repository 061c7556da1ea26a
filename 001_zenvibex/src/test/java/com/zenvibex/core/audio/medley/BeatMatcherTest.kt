/*
 * Checks BeatMatcher. It picks tempo ratios that bring two BPMs together, reads tempo from PCM and
 * from a WAV file, measures the beat offset between two signals and stretches PCM to a target
 * tempo. Ratios stay within 15 percent of 1. The outgoing song is changed only when the incoming
 * one cannot reach it alone.
 */
package com.zenvibex.core.audio.medley

import com.zenvibex.core.audio.SlipsTestSignals
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

class BeatMatcherTest {

    private val matcher = SlipsTestSignals.koin.get<BeatMatcher>()

    @Test
    fun `findOptimalBpmMatch stretches the incoming song, or both, within 15 percent`() {
        // A 2 BPM gap gives ratios 1 and 1, a match at the outgoing 120 and no residual error.
        assertEquals(listOf(1f, 1f, 120f, 0f), matcher.findOptimalBpmMatch(120, 122).let { listOf(it.tempoA, it.tempoB, it.matchedBpm, it.residualError) })
        val incomingOnly = matcher.findOptimalBpmMatch(120, 110)
        assertEquals(1f, incomingOnly.tempoA)
        // Reaching 120 from 110 needs about 1.09, within the limit, so only the incoming song
        // changes.
        assertEquals(120f / 110f, incomingOnly.tempoB, 1e-4f)
        val both = matcher.findOptimalBpmMatch(100, 140)
        assertEquals(1.15f, both.tempoA, 1e-4f)
        assertEquals(120f / 140f, both.tempoB, 1e-4f)
        // The gap from 100 to 140 is too wide for one song. A runs at 1.15 to 115, and B at
        // 120/140 to 120. The match 117.5 is their mean, and the residual 5 is their gap.
        assertEquals(117.5f, both.matchedBpm, 1e-3f)
        assertEquals(5f, both.residualError, 1e-3f)
        assertEquals(220f, matcher.findOptimalBpmMatch(300, 120).matchedBpm)
    }

    @Test
    fun `analyzeBpm and analyzeFileBpm read the tempo of a click track`(@TempDir dir: File) {
        val bpm = matcher.analyzeBpm(SlipsTestSignals.clickTrack(140, 8000, 4.0), 8000)
        assertTrue(abs(bpm - 140) <= 2, "PCM gave $bpm")
        val wav = SlipsTestSignals.writeWav(File(dir, "clicks.wav"), SlipsTestSignals.clickTrack(100, 16000, 4.0), 16000)
        val fileBpm = matcher.analyzeFileBpm(wav.path)
        assertTrue(abs(fileBpm - 100) <= 2, "file gave $fileBpm")
    }

    @Test
    fun `alignPhase measures the beat offset between two songs`() {
        val outgoing = SlipsTestSignals.clickTrack(120, 8000, 4.0)
        // Outgoing beats at 0, 500 .. 3500 ms, incoming at 100, 600 ..: 3400 ms apart, -100 modulo a beat.
        val aligned = matcher.alignPhase(outgoing, SlipsTestSignals.clickTrack(120, 8000, 4.0, offsetMs = 100), 8000, 120)
        // The expected offset is -100 ms, with 40 ms allowed either way.
        assertTrue(abs(aligned.offsetMs + 100f) < 40f, "$aligned")
        assertTrue(aligned.confidence > 0.5f, "$aligned")
        // Identical signals give an offset of exactly 0. An empty incoming signal gives zero
        // offset and zero confidence.
        assertEquals(0f, matcher.alignPhase(outgoing, outgoing, 8000, 120).offsetMs)
        assertEquals(BeatMatcher.PhaseAlignment(0f, 0f), matcher.alignPhase(outgoing, FloatArray(0), 8000, 120))
    }

    @Test
    fun `adjustPcmToBpm stretches to the target within the limits`() {
        val pcm = SlipsTestSignals.clickTrack(120, 44100, 1.0)
        val slower = matcher.adjustPcmToBpm(pcm, 120, 110, 44100)
        assertEquals(110, slower.adjustedBpm)
        // Going from 120 to 110 lengthens 44100 samples by 120/110, to about 48109, within 8192
        // samples.
        assertTrue(abs(slower.pcmData.size - pcm.size * 120 / 110) < 8192, "${slower.pcmData.size} samples")
        val clamped = matcher.adjustPcmToBpm(pcm, 100, 130, 44100)
        assertEquals(BeatMatcher.MAX_TEMPO_RATIO, clamped.ratio)
        // 130/100 would need a ratio of 1.3, so it is clamped to MAX_TEMPO_RATIO. The result of
        // 115 shows that limit is 1.15.
        assertEquals(115, clamped.adjustedBpm)
        // Equal tempos return the same array instance.
        assertSame(pcm, matcher.adjustPcmToBpm(pcm, 120, 120, 44100).pcmData)
    }
}
