/*
 * Checks tempo analysis from end to end. BpmAnalyzer is run on raw PCM and on a WAV file decoded
 * through ffmpeg, and the two lower-level detectors are checked on silent, empty, missing and
 * non-audio input. Click tracks from SlipsTestSignals give input with a known tempo, and every
 * tempo check allows 2 BPM either way.
 */
package com.zenvibex.core.audio.analysis

import com.zenvibex.core.audio.SlipsTestSignals
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class BpmAnalysisTest {

    /**
     * Taken from the shared Koin container, so it is wired with whatever that container provides.
     */
    private val analyzer = SlipsTestSignals.koin.get<BpmAnalyzer>()

    @Test
    fun `analyze finds the beat of click tracks, not a multiple or half of it`() {
        // A result at double or half the tempo, such as 180 or 45 for 90, lies far outside the 2
        // BPM tolerance, so that error fails.
        for (bpm in listOf(90, 140)) {
            val result = analyzer.analyze(SlipsTestSignals.clickTrack(bpm, 8000, 4.0), 8000)
            assertTrue(abs(result.bpm - bpm) <= 2, "$bpm BPM gave $result")
        }
    }

    @Test
    fun `analyzeFile decodes a WAV file through ffmpeg`(@TempDir dir: File) {
        val wav = SlipsTestSignals.writeWav(File(dir, "clicks.wav"), SlipsTestSignals.clickTrack(120, 16000, 4.0), 16000)
        val result = analyzer.analyzeFile(wav.path)
        assertTrue(abs(result.bpm - 120) <= 2, "gave $result")
        assertEquals("tarsosdsp", result.engineUsed)
        assertTrue(result.isReliable)
    }

    @Test
    fun `where the detectors give up`(@TempDir dir: File) {
        // A silent 125 ms at 8 kHz must give each detector's unknown value rather than a guess.
        assertEquals(BpmDetector.BPM_UNKNOWN, BpmDetector().detectPcm(FloatArray(1000), 8000))
        assertEquals(AubioBpmDetector.BPM_UNKNOWN, AubioBpmDetector().detect(FloatArray(1000), 8000))
        assertEquals("none", analyzer.analyze(FloatArray(0), 8000).engineUsed)
        // A missing path throws, whereas an existing file that is not audio gives an unknown tempo
        // and no exception.
        assertFailsWith<IllegalArgumentException> { analyzer.analyzeFile(File(dir, "missing.wav").path) }
        val notAudio = File(dir, "text.wav").apply { writeText("not audio") }
        assertEquals(BpmAnalyzer.BPM_UNKNOWN, analyzer.analyzeFile(notAudio.path).bpm)
    }
}
