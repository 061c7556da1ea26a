/*
 * Tests waveform peaks, their cache, silence-based cut detection and the vocal and accompaniment
 * volume controller, mostly on 8 kHz tones built by toneWithGaps. Peaks from 16-bit PCM are
 * compared with peaks rendered from the same audio as floats, so both paths must agree on
 * normalisation. Silence detection runs on raw PCM and on peaks from WaveformProcessor, and both
 * must put the cut in the same place. The volume tests follow call sequences whose order matters,
 * since the linked lock changes how each setter moves the other level.
 */
package com.zenvibex.core.audio

import com.zenvibex.core.audio.di.desktopAudioKoinModule
import com.zenvibex.core.audio.medley.WaveformRenderer
import com.zenvibex.core.model.WaveformPeaks
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.koin.core.Koin
import org.koin.dsl.koinApplication

/**
 * At this rate one second is 8000 samples, so the three-second waveform input is 24000 samples.
 */
private const val SR = 8000

/** 16-bit mono 440 Hz tone of [sec] seconds at [amp] of full scale, with the given spans (in s) set to [gapAmp]. */
private fun toneWithGaps(sec: Double, amp: Double = 0.5, gapAmp: Double = 0.0, vararg gaps: Pair<Double, Double>) =
    ShortArray((sec * SR).toInt()) { i ->
        val t = i.toDouble() / SR
        // Gaps are half-open in seconds: the first value is included and the second excluded.
        val a = if (gaps.any { t >= it.first && t < it.second }) gapAmp else amp
        (32767 * a * sin(2 * PI * 440 * t)).toInt().toShort()
    }

class WaveformSilenceVolumeTest {

    private val koin: Koin = koinApplication { modules(desktopAudioKoinModule) }.koin

    // A7
    @Test
    fun `waveform peaks from PCM, cached, and rendered from float PCM`() {
        // 1 s loud, 1 s at half level, 1 s silence.
        val pcm = ShortArray(3 * SR) { i ->
            val a = when (i / SR) { 0 -> 0.8; 1 -> 0.4; else -> 0.0 }
            (32767 * a * sin(2 * PI * 440 * i / SR)).toInt().toShort()
        }
        val peaks = koin.get<WaveformProcessor>().process(pcm, SR)
        assertEquals(94, peaks.size) // ceil(24000 / 256) windows, fewer than the 2000 target
        assertEquals(24000L, peaks.totalSamples)
        // Peaks are normalised to the loudest window, so 0.8 becomes 1 and 0.4 becomes 0.5.
        assertEquals(1f, peaks.peaks.max())
        assertEquals(0.5f, peaks[peaks.timeToIndex(1500)], 0.01f)
        assertEquals(0f, peaks[peaks.timeToIndex(2500)])

        val cache = koin.get<WaveformCache>()
        cache.set("/music/a.mp3", peaks)
        assertSame(peaks, koin.get<WaveformCache>().get("/music/a.mp3"))

        // Dividing by 32768 maps the same samples to floats in [-1, 1).
        val rendered = WaveformRenderer.render(FloatArray(pcm.size) { pcm[it] / 32768f }, SR, targetPeakCount = 300)
        assertEquals(300, rendered.size)
        // 24000 samples over 300 peaks is 80 per peak.
        assertEquals(80, rendered.samplesPerPeak)
        assertEquals(1f, rendered.peaks.max())
        assertEquals(0.5f, rendered[rendered.timeToIndex(1500)], 0.01f)
        assertEquals(0f, rendered[rendered.timeToIndex(2500)])
    }

    @Test
    fun `waveform processor downsamples long input, normalizes, and rejects a bad rate`() {
        // One full-scale negative sample at index 600000, with every other sample at 100.
        val p = WaveformProcessor().process(ShortArray(1_000_000) { if (it == 600_000) Short.MIN_VALUE else 100 }, 44100)
        assertEquals(2000, p.size)
        // 1,000,000 / 2000 = 500 samples per peak.
        assertEquals(500, p.samplesPerPeak)
        assertEquals(1f, p.peaks.max()) // -32768 is the loudest sample, not an overflow
        // The first window holds only samples of 100, and the loudest window is already 1, so the
        // first peak stays at 100 / 32768.
        assertEquals(100f / 32768f, p[0], 1e-6f)

        val silent = WaveformProcessor().process(ShortArray(1000), 44100)
        // ceil(1000 / 256) = 4 windows, all zero.
        assertEquals(List(4) { 0f }, silent.peaks)
        assertSame(WaveformPeaks.EMPTY, WaveformProcessor().process(ShortArray(0), 44100))
        assertFailsWith<IllegalArgumentException> { WaveformProcessor().process(ShortArray(0), 0) }
    }

    @Test
    fun `waveform cache evicts the least recently used entry`() {
        val cache = WaveformCache(maxSize = 2)
        val p = WaveformPeaks(listOf(1f), 1, 1, 1)
        cache.set("a", p); cache.set("b", p)
        // Reading a makes it the most recent entry, so b is the oldest when c arrives and is the
        // one evicted.
        cache.get("a")
        cache.set("c", p)
        assertTrue(cache.contains("a") && cache.contains("c"))
        assertNull(cache.get("b"))
        cache.remove("a")
        assertEquals(1, cache.size())
        cache.clear()
        assertEquals(0, cache.size())
    }

    @Test
    fun `renderer clamps the peak count, reads stereo by frame, and returns EMPTY for unusable input`() {
        // A target of 5 comes out as 100 peaks of 10 samples each.
        val mono = WaveformRenderer.render(FloatArray(1000) { 0.5f }, 44100, targetPeakCount = 5)
        assertEquals(100, mono.size)
        assertEquals(10, mono.samplesPerPeak)
        // Interleaved stereo: 1000 frames, left loud in the first half, quiet in the second.
        val stereo = FloatArray(2000) { i -> if (i % 2 == 0) (if (i < 1000) 0.8f else 0.2f) else 0f }
        val st = WaveformRenderer.render(stereo, 44100, channels = 2, targetPeakCount = 100)
        assertEquals(100, st.size)
        assertEquals(10, st.samplesPerPeak)
        // Only the left channel is loud; 0.2 against the 0.8 peak normalises to 0.25.
        assertEquals(1f, st[0]); assertEquals(0.25f, st[99], 1e-6f)
        assertEquals(List(100) { 0f }, WaveformRenderer.render(FloatArray(1000), 44100, targetPeakCount = 100).peaks)
        assertSame(WaveformPeaks.EMPTY, WaveformRenderer.render(FloatArray(0), 44100))
        assertSame(WaveformPeaks.EMPTY, WaveformRenderer.render(FloatArray(10), 0))
        // A single float cannot hold a full two-channel frame.
        assertSame(WaveformPeaks.EMPTY, WaveformRenderer.render(FloatArray(1), 44100, channels = 2))
    }

    // A8
    @Test
    fun `silence detector places a cut in the middle of a silence, from PCM and from peaks`() {
        val pcm = toneWithGaps(12.0, gaps = arrayOf(5.0 to 6.0))
        val detector = koin.get<SilenceDetector>()
        val cuts = detector.detect(pcm, SR)
        assertEquals(1, cuts.size)
        // The 5 to 6 s silence gives one cut at its middle, 5500 ms, within 50 ms.
        assertTrue(abs(cuts[0].positionMs - 5500) <= 50, "cut at ${cuts[0].positionMs}")
        assertTrue(cuts[0].isAutoDetected)

        // Peaks of 256 samples are 32 ms wide at 8 kHz, fine enough for the same 50 ms tolerance.
        val fromPeaks = detector.detectFromPeaks(koin.get<WaveformProcessor>().process(pcm, SR))
        assertEquals(1, fromPeaks.size)
        assertTrue(abs(fromPeaks[0].positionMs - 5500) <= 50, "cut at ${fromPeaks[0].positionMs}")
    }

    @Test
    fun `sensitivity sets the level and the length a silence needs`() {
        // A gap of low noise at about -45 dBFS: silent for MEDIUM (-40 dB), not for LOW (-50 dB).
        val quietGap = toneWithGaps(12.0, gapAmp = 0.008, gaps = arrayOf(5.0 to 6.0))
        val medium = SilenceDetector()
        assertEquals(1, medium.detect(quietGap, SR).size)
        // Under LOW, the same gap counts as sound.
        assertEquals(0, medium.updateSensitivity(SilenceDetector.Sensitivity.LOW).detect(quietGap, SR).size)
        // STRICT needs 1.5 s of near-total silence.
        val strict = SilenceDetector(SilenceDetector.Sensitivity.STRICT)
        assertEquals(0, strict.detect(toneWithGaps(12.0, gaps = arrayOf(5.0 to 6.0)), SR).size)
        // A 1 s gap is too short for STRICT; a 2 s gap is long enough.
        assertEquals(1, strict.detect(toneWithGaps(12.0, gaps = arrayOf(5.0 to 7.0)), SR).size)
        assertEquals(0, strict.detectFromPeaks(WaveformProcessor().process(toneWithGaps(12.0, gaps = arrayOf(5.0 to 6.0)), SR)).size)

        assertEquals(SilenceDetector.Sensitivity.LOW, SilenceDetector.Sensitivity.fromIndex(0))
        assertEquals(SilenceDetector.Sensitivity.STRICT, SilenceDetector.Sensitivity.fromIndex(3))
        // Indexes outside 0 to 3 fall back to MEDIUM.
        assertEquals(SilenceDetector.Sensitivity.MEDIUM, SilenceDetector.Sensitivity.fromIndex(-1))
        assertEquals(SilenceDetector.Sensitivity.MEDIUM, SilenceDetector.Sensitivity.fromIndex(9))
    }

    @Test
    fun `silences split by a short burst merge, silences near the ends give no cut, bad input`() {
        val d = SilenceDetector()
        // A 100 ms burst inside a silence leaves one cut, in the middle of the whole silence.
        val merged = d.detect(toneWithGaps(16.0, gaps = arrayOf(4.0 to 5.0, 5.1 to 6.0)), SR)
        assertEquals(1, merged.size)
        assertTrue(abs(merged[0].positionMs - 5000) <= 50, "cut at ${merged[0].positionMs}")
        // Pauses 4 s of sound apart stay two pauses, each with its own cut.
        val pauses = d.detect(toneWithGaps(16.0, gaps = arrayOf(4.0 to 5.0, 9.0 to 10.0)), SR)
        assertEquals(2, pauses.size)
        pauses.zip(listOf(4500L, 9500L)).forEach { (cut, ms) -> assertTrue(abs(cut.positionMs - ms) <= 50, "cut at ${cut.positionMs}") }
        // Leading and trailing silence within 2 s of the ends give none, from PCM or peaks.
        val ends = toneWithGaps(10.0, gaps = arrayOf(0.0 to 1.5, 8.5 to 10.0))
        assertEquals(0, d.detect(ends, SR).size)
        assertEquals(0, d.detectFromPeaks(WaveformProcessor().process(ends, SR)).size)

        assertEquals(0, d.detect(ShortArray(100), SR).size) // shorter than one frame
        assertEquals(0, d.detect(ShortArray(0), SR).size)
        assertEquals(0, d.detectFromPeaks(WaveformPeaks.EMPTY).size)
        assertFailsWith<IllegalArgumentException> { d.detect(ShortArray(10), 0) }
    }

    // A9
    @Test
    fun `volume presets and the linked lock`() {
        val v = koin.get<VolumeController>()
        assertEquals(VolumePreset.ORIGINAL, v.currentPreset.value)
        assertEquals(100 to 100, v.vocalVolume.value to v.accompanimentVolume.value)
        v.applyPreset(VolumePreset.SMART_PAD)
        assertEquals(15 to 100, v.vocalVolume.value to v.accompanimentVolume.value)
        assertEquals(0.15f, v.getVocalGain())
        v.setLinkedLock(true)
        // Turning the lock on sets accompaniment to 100 minus vocal: 100 - 15 = 85.
        assertEquals(85, v.accompanimentVolume.value)
        v.setVocalVolume(30)
        // With the lock on, setting one level moves the other so the two sum to 100.
        assertEquals(30 to 70, v.vocalVolume.value to v.accompanimentVolume.value)
        v.setAccompanimentVolume(120)
        // 120 is clamped to 100, which moves the locked vocal to 0, and the preset becomes CUSTOM.
        assertEquals(0 to 100, v.vocalVolume.value to v.accompanimentVolume.value)
        assertEquals(VolumePreset.CUSTOM, v.currentPreset.value)
        v.applyPreset(VolumePreset.ACCOMPANIMENT)
        // Applying a preset turns the lock off.
        assertFalse(v.linkedLockEnabled.value)
        assertEquals(0 to 100, v.vocalVolume.value to v.accompanimentVolume.value)
        // Gains are volume / 100: 15 gives 0.15 and 100 gives 1.
        assertEquals(1f, v.getAccompanimentGain())
    }

    @Test
    fun `volume clamps, unlocked levels move alone, memory and reset`() {
        val v = VolumeController()
        v.setVocalVolume(-5)
        // Without the lock, -5 is clamped to 0 and accompaniment stays at 100.
        assertEquals(0 to 100, v.vocalVolume.value to v.accompanimentVolume.value)
        v.setLinkedLock(true)
        v.applyPreset(VolumePreset.CUSTOM) // keeps the levels, clears the lock
        assertEquals(0 to 100, v.vocalVolume.value to v.accompanimentVolume.value)
        assertFalse(v.linkedLockEnabled.value)
        v.setLinkedLock(true)
        v.restoreFromMemory(80, 190)
        // 190 is clamped to 100, and restoring also clears the lock and sets CUSTOM.
        assertEquals(80 to 100, v.vocalVolume.value to v.accompanimentVolume.value)
        assertFalse(v.linkedLockEnabled.value)
        assertEquals(VolumePreset.CUSTOM, v.currentPreset.value)
        v.reset()
        assertEquals(100 to 100, v.vocalVolume.value to v.accompanimentVolume.value)
        assertEquals(VolumePreset.ORIGINAL, v.currentPreset.value)
    }
}
