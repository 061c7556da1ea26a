/*
 * Runs the offline analysis classes on synthetic audio whose answers are known in advance: sine
 * tones at chosen frequencies, seeded noise clicks at chosen tempos, and silence. Frequencies from
 * binHz land exactly on a 1024-point FFT bin, which keeps centroid and band results sharp. Some
 * tests take the analyzers from a Koin graph built from the desktop audio module, and others
 * construct them directly. Each test pairs a typical case with edge cases: empty, short, silent or
 * out-of-range input.
 */
package com.zenvibex.core.audio

import com.zenvibex.core.audio.analysis.BeatGridDetector
import com.zenvibex.core.audio.analysis.EnergyAnalyzer
import com.zenvibex.core.audio.analysis.GenreClassifier
import com.zenvibex.core.audio.analysis.NonMusicDetector
import com.zenvibex.core.audio.analysis.OnsetDetector
import com.zenvibex.core.audio.analysis.SpectralCentroid
import com.zenvibex.core.audio.di.desktopAudioKoinModule
import com.zenvibex.core.audio.util.AudioUtils
import com.zenvibex.core.audio.visualizer.FftAnalyzer
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.koin.dsl.koinApplication

private const val RATE = 44100

/** Mono sine; a frequency of k * 44100 / 1024 Hz fills every 1024-sample frame with whole periods. */
private fun sine(hz: Double, sec: Double, amp: Double = 0.5, rate: Int = RATE) =
    FloatArray((sec * rate).toInt()) { (amp * sin(2 * PI * hz * it / rate)).toFloat() }

/**
 * Centre frequency of FFT bin k at 44100 Hz with 1024 points; binHz(4) is about 172.3 Hz and
 * binHz(93) about 4005 Hz.
 */
private fun binHz(k: Int) = k * RATE / 1024.0

/** Short decaying noise bursts at [bpm], the first at [firstMs]. */
private fun clickTrack(bpm: Double, sec: Double, firstMs: Double = 100.0): FloatArray {
    val out = FloatArray((sec * RATE).toInt())
    // A fixed seed makes every call return the same noise, so onset times and strengths repeat
    // from run to run.
    val rnd = Random(7)
    // t is a Double sample position, so at tempos whose period is not a whole number of samples
    // the clicks do not drift.
    var t = firstMs / 1000 * RATE
    while (t < out.size) {
        // Each burst is 880 samples, about 20 ms, decaying exponentially with a time constant of
        // 176 samples (4 ms); bursts are cut off at the array end.
        for (k in 0 until 880) if (t.toInt() + k < out.size) {
            out[t.toInt() + k] = ((rnd.nextDouble() * 2 - 1) * 0.8 * exp(-k / 176.0)).toFloat()
        }
        t += 60.0 / bpm * RATE
    }
    return out
}

class AnalysisJobsTest {

    /**
     * koinApplication builds a standalone graph and never touches the global Koin context, so no
     * stopKoin is needed.
     */
    private val koin = koinApplication { modules(desktopAudioKoinModule) }.koin

    // A11
    @Test
    fun `onsets and beat grid of a 120 BPM click track`() {
        // At 120 BPM the period is 22050 samples, or 500 ms. Four seconds starting at 100 ms
        // therefore hold clicks at 100, 600, and so on up to 3600 ms: eight onsets.
        val clicks = clickTrack(120.0, 4.0)
        val onsets = OnsetDetector.detect(clicks, RATE)
        assertEquals(8, onsets.size)
        onsets.forEachIndexed { i, o -> assertTrue(abs(o.timeMs - (100 + 500 * i)) <= 25, "onset $o") }
        // The strongest onset is expected to have a strength of exactly 1, and every strength must
        // lie between 0 and 1.
        assertTrue(onsets.all { it.strength in 0f..1f } && onsets.any { it.strength == 1f })

        val grid = BeatGridDetector().detect(clicks, RATE)
        assertEquals(120, grid.bpm)
        assertEquals(8, grid.beatTimesMs.size)
        grid.beatTimesMs.forEachIndexed { i, b -> assertTrue(abs(b - (100 + 500 * i)) <= 25, "beat $b") }
        assertTrue(grid.confidence > 0.9f)

        // A pickup off the beat before the first beat click: the grid still starts at the first beat of the track.
        val pickup = clickTrack(120.0, 4.0, firstMs = 1100.0).also { clickTrack(60.0, 0.1, firstMs = 0.0).copyInto(it, 350 * RATE / 1000, 0, 880) }
        val late = BeatGridDetector().detect(pickup, RATE)
        assertEquals(8, late.beatTimesMs.size, "${late.beatTimesMs}")
        assertTrue(abs(late.firstBeatMs - 100) <= 25, "${late.beatTimesMs}")
    }

    @Test
    fun `beat grid hint, sparse onsets and unusable input`() {
        val d = BeatGridDetector()
        // A hint in range wins over the onsets.
        assertEquals(100, d.detect(clickTrack(120.0, 4.0), RATE, bpmHint = 100).bpm)
        // Out-of-range hints are ignored.
        assertEquals(120, d.detect(clickTrack(120.0, 4.0), RATE, bpmHint = 300).bpm)
        // Eighth notes, 250 ms apart, fold onto a 500 ms beat (onset times step by 11.6 ms).
        assertEquals(120, d.detect(clickTrack(240.0, 4.0), RATE).bpm, absoluteTolerance = 2)
        // With a hint and no onsets the grid starts at 0 with confidence 0.1.
        val silentHint = d.detect(FloatArray(2 * RATE), RATE, bpmHint = 120)
        assertEquals(listOf(0L, 500L, 1000L, 1500L, 2000L), silentHint.beatTimesMs)
        assertEquals(0.1f, silentHint.confidence)
        // Two onsets give a tempo but too few for phase fitting.
        val two = d.detect(clickTrack(100.0, 1.0, firstMs = 200.0), RATE)
        assertEquals(100, two.bpm, absoluteTolerance = 2)
        assertEquals(0.1f, two.confidence); assertEquals(0L, two.firstBeatMs)
        // Silence, an empty array and a zero sample rate all give bpm -1, no beats and lastBeatMs
        // -1.
        for (g in listOf(d.detect(FloatArray(2 * RATE), RATE), d.detect(FloatArray(0), RATE), d.detect(FloatArray(10), 0))) {
            assertEquals(-1, g.bpm); assertTrue(g.beatTimesMs.isEmpty()); assertEquals(-1L, g.lastBeatMs)
        }
    }

    @Test
    fun `onset detector merges close hits and checks its settings`() {
        // Two clicks 20 ms apart count as one onset (50 ms lock-out).
        val double = FloatArray(RATE).also { a ->
            val c = clickTrack(60.0, 0.1, firstMs = 0.0)
            // 882 samples is 20 ms at 44100 Hz, so the second burst begins inside the first one's
            // lock-out.
            for (start in listOf(22050, 22050 + 882)) c.copyInto(a, start, 0, 880)
        }
        assertEquals(1, OnsetDetector.detect(double, RATE).size)
        assertTrue(OnsetDetector.detect(FloatArray(RATE), RATE).isEmpty())
        // 1000 samples is shorter than a 1024-sample frame, so no frame can be analysed.
        assertTrue(OnsetDetector.detect(FloatArray(1000), RATE).isEmpty())
        assertFailsWith<IllegalArgumentException> { OnsetDetector.detect(FloatArray(4000), RATE, fftSize = 1000) }
        assertFailsWith<IllegalArgumentException> { OnsetDetector.detect(FloatArray(4000), RATE, medianWindow = 0) }
    }

    // A12
    @Test
    fun `energy, beat clarity and mood of tones and clicks`() {
        val analyzer = koin.get<EnergyAnalyzer>()
        val low = analyzer.analyze(sine(binHz(4), 3.0), RATE)
        assertEquals(2, low.energyLevel)
        assertEquals(0.85f, low.energyValue, 0.01f) // rms 0.354 is -9 dBFS
        // A pure tone's centroid sits on its own frequency, here about 172 Hz.
        assertEquals(binHz(4).toFloat(), low.spectralCentroid, 1f)
        assertEquals(1, low.mood)
        assertEquals(-0.43f, low.moodValue, 0.01f)
        assertEquals(0, low.beatClarity)

        val high = analyzer.analyze(sine(binHz(93), 3.0), RATE) // 4005 Hz
        assertEquals(0, high.mood)
        // Above 2000 Hz the mood rises on a log scale from 0.5: ln(4005/2000)/ln(2000/300) * 0.5 + 0.5.
        assertEquals(0.683f, high.moodValue, 0.01f)
        // Just below and just above 2000 Hz the mood is nearly the same.
        val below = analyzer.analyze(sine(binHz(46), 1.0), RATE).moodValue // 1981 Hz
        val above = analyzer.analyze(sine(binHz(47), 1.0), RATE).moodValue // 2024 Hz
        assertEquals(0.494f, below, 0.005f)
        assertEquals(0.503f, above, 0.005f)

        val clicks = analyzer.analyze(clickTrack(120.0, 3.0), RATE)
        // Clicks are expected to score a much clearer beat than a steady tone, by more than ten
        // times.
        assertTrue(clicks.beatClarityValue > 10 * high.beatClarityValue)
    }

    @Test
    fun `energy levels by loudness, and empty, short or silent input`() {
        val a = EnergyAnalyzer()
        assertEquals(0, a.analyze(sine(1000.0, 1.0, amp = 0.002), RATE).energyLevel) // -57 dBFS
        assertEquals(1, a.analyze(sine(1000.0, 1.0, amp = 0.05), RATE).energyLevel) // -29 dBFS
        val empty = a.analyze(FloatArray(0), RATE)
        assertEquals(EnergyAnalyzer.UNANALYZED, empty.energyLevel)
        assertEquals(EnergyAnalyzer.UNANALYZED, empty.beatClarity)
        assertEquals(EnergyAnalyzer.UNANALYZED, empty.mood)
        val short = a.analyze(sine(1000.0, 0.02), RATE) // under one 1024-sample frame
        assertEquals(0f, short.spectralCentroid); assertEquals(0, short.mood); assertEquals(0f, short.beatClarityValue)
        val silent = a.analyze(FloatArray(RATE), RATE)
        assertEquals(0f, silent.energyValue); assertEquals(0, silent.energyLevel)
        // In these cases mood 1 goes with a negative moodValue, and silence gives the bottom of
        // the scale, -1.
        assertEquals(1, silent.mood); assertEquals(-1f, silent.moodValue)
    }

    // A13
    @Test
    fun `genre from tempo and energy features`() {
        val c = GenreClassifier()
        val clicks = clickTrack(128.0, 3.0)
        val features = koin.get<EnergyAnalyzer>().analyze(clicks, RATE)
        val bpm = BeatGridDetector().detect(clicks, RATE).bpm
        // Medium energy, bright, weak beat (EnergyAnalyzer scores clicks weak) at 128 BPM.
        val result = c.classify(bpm, features.energyLevel, features.beatClarity, features.mood)
        assertEquals(GenreClassifier.GenreResult("pop", 0.55f), result)
    }

    @Test
    fun `genre rules are taken in order`() {
        val c = GenreClassifier()
        // sc defaults to -1. The pairs below show its effect: without it, electronic and rnb win;
        // with it, rock and folk do.
        fun g(bpm: Int, e: Int, b: Int, m: Int, sc: Float = -1f) = c.classify(bpm, e, b, m, sc).genre
        assertEquals("electronic", g(150, 2, 2, 0))
        assertEquals("rock", g(150, 2, 2, 0, 0.7f)) // electronic needs sc <= 0.6
        assertEquals("rock", g(110, 1, 1, 0))
        assertEquals("metal", g(170, 2, 2, 1))
        assertEquals("pop", g(90, 1, 1, 0)) // pop comes before hip-hop
        assertEquals("hiphop", g(110, 2, 1, 1))
        assertEquals("rnb", g(80, 0, 0, 1))
        assertEquals("folk", g(80, 0, 0, 1, 0.6f))
        assertEquals("classical", g(50, 0, 0, 1))
        assertEquals("jazz", g(110, 1, 0, 1))
        // A bpm of 0 gives unknown with confidence 0, even with mid energy.
        assertEquals(GenreClassifier.GenreResult("unknown", 0f), c.classify(0, 1, 1, 0))
        // No rule takes 200 BPM at the lowest levels, so the result falls back to unknown.
        assertEquals("unknown", g(200, 0, 0, 0))
    }

    // A14
    @Test
    fun `non-music detection of a mostly silent recording`() {
        val d = NonMusicDetector()
        // Eight seconds of silence get a one-second tone copied in at 1 s and again at 6 s. The
        // span from 1 s to 7 s is 6 s, of which 2 s to 6 s is silent.
        val gaps = FloatArray(8 * RATE).also { a -> sine(440.0, 1.0).let { it.copyInto(a, RATE); it.copyInto(a, 6 * RATE) } }
        val talk = d.analyze(gaps, RATE)
        assertTrue(talk.isNonMusic)
        assertEquals(0.67f, talk.silenceRatio, 0.02f) // 4 of the 6 s between the first and last sound
        assertFalse(d.analyze(sine(440.0, 6.0), RATE).isNonMusic)
    }

    @Test
    fun `non-music threshold, bookends, short core and tiny input`() {
        val d = NonMusicDetector()
        // Leading and trailing silence do not count.
        val bookends = FloatArray(10 * RATE).also { sine(440.0, 6.0).copyInto(it, 2 * RATE) }
        assertEquals(0f, d.analyze(bookends, RATE).silenceRatio)
        // A passage at -37 dBFS inside a -9 dBFS track is silence relative to the track...
        val quietPart = sine(440.0, 8.0).also { a -> for (i in 2 * RATE until 6 * RATE) a[i] *= 0.04f }
        val r = d.analyze(quietPart, RATE)
        assertTrue(r.isNonMusic); assertEquals(r.activeLevel * 0.25f, r.silenceThreshold)
        // ...but a track quiet throughout is not, above the 0.015 floor.
        val quiet = d.analyze(sine(440.0, 6.0, amp = 0.05), RATE)
        assertFalse(quiet.isNonMusic); assertEquals(0.015f, quiet.silenceThreshold)
        // A core shorter than 5 s is never flagged.
        val shortCore = FloatArray(4 * RATE).also { a -> sine(440.0, 0.5).let { it.copyInto(a); it.copyInto(a, 3 * RATE) } }
        assertFalse(d.analyze(shortCore, RATE).isNonMusic)
        // All-silent input counts as entirely silence and is flagged, with a zero active level and
        // the 0.015 floor as threshold.
        assertEquals(NonMusicDetector.Result(1f, true, 0f, 0.015f), d.analyze(FloatArray(RATE), RATE))
        // 1000 samples returns the default result, which is not flagged.
        assertEquals(NonMusicDetector.Result(0f, false), d.analyze(FloatArray(1000), RATE))
    }

    // A16
    @Test
    fun `centroid curve falls where a bright part turns dark`() {
        // FloatArray plus concatenates: 2 s at 4000 Hz, then 2 s at 300 Hz, 176400 samples in all.
        val pcm = sine(4000.0, 2.0) + sine(300.0, 2.0)
        val curve = SpectralCentroid.centroidCurve(pcm, RATE)
        // Frames of 1024 samples step by 512: (176400 - 1024) / 512 + 1 = 343.
        assertEquals((pcm.size - 1024) / 512 + 1, curve.size)
        assertEquals(4000f, curve.first().second, 5f)
        assertEquals(300f, curve.last().second, 5f)
        // A 512-sample hop is 11.6 ms, truncated to 11 in the frame time.
        assertEquals(0L, curve.first().first); assertEquals(11L, curve[1].first)
        val drops = SpectralCentroid.detectCadenceDrops(curve)
        assertEquals(1, drops.size)
        // The single drop lands within 30 ms of the 2000 ms join.
        assertTrue(abs(drops[0] - 2000) <= 30, "drop at ${drops[0]}")
    }

    @Test
    fun `centroid of single frames, gradual change and unusable input`() {
        // Exactly one 1024-sample frame of a bin-aligned tone at about 2756 Hz.
        assertEquals(binHz(64).toFloat(), SpectralCentroid.spectralCentroid(sine(binHz(64), 1024.0 / RATE), RATE), 1f)
        assertEquals(0f, SpectralCentroid.spectralCentroid(FloatArray(1024), RATE))
        assertEquals(0f, SpectralCentroid.spectralCentroid(FloatArray(0), RATE))
        assertFailsWith<IllegalArgumentException> { SpectralCentroid.spectralCentroid(FloatArray(1000), RATE) }
        assertFailsWith<IllegalArgumentException> { SpectralCentroid.centroidCurve(FloatArray(4000), RATE, fftSize = 1000) }
        assertTrue(SpectralCentroid.centroidCurve(FloatArray(500), RATE).isEmpty())
        // A slow fall (no step below 60 % of the previous frame) is no cadence drop.
        val slow = List(20) { it * 100L to 4000f - it * 190f }
        assertTrue(SpectralCentroid.detectCadenceDrops(slow).isEmpty())
        assertTrue(SpectralCentroid.detectCadenceDrops(listOf(0L to 1000f)).isEmpty())
        // A symmetric Hann window of 5 points is 0 at both ends and 1 in the middle.
        assertEquals(listOf(0.0f, 0.5f, 1.0f, 0.5f, 0.0f), SpectralCentroid.hannWindow(5).toList())
    }

    // A19
    @Test
    fun `spectrum bands of a 1 kHz tone`() {
        val fft = koin.get<FftAnalyzer>()
        val before = fft.magnitudes.value
        // One window's worth of input: 1024 samples of a 1 kHz tone at amplitude 0.8.
        fft.process(sine(1000.0, 1024.0 / RATE, amp = 0.8), RATE)
        val mags = fft.magnitudes.value
        // The flow is expected to publish a new array rather than write into the old one.
        assertNotSame(before, mags)
        assertEquals(fft.getBandCount(), mags.size)
        // 1000 Hz divided by 172.3 Hz is 5.8, so the peak falls in band 5.
        assertEquals(5, mags.indices.maxBy { mags[it] }) // 172.3 Hz per band
        val around = fft.getAverageMagnitude(900, 1100, RATE)
        // The 900 to 1100 Hz average must be above 0.03, and at least a thousand times the 5 to 10
        // kHz average.
        assertTrue(around > 0.03f && around > 1000 * fft.getAverageMagnitude(5000, 10000, RATE))
    }

    @Test
    fun `spectrum ignores empty input, pads short input, and resets`() {
        val fft = FftAnalyzer()
        fft.process(sine(1000.0, 0.1), RATE)
        val full = fft.getCurrentMagnitudes()
        fft.process(FloatArray(0), RATE)
        // Empty input is ignored, and the same array instance is still current.
        assertSame(full, fft.getCurrentMagnitudes())
        // A reversed range, low above high, averages to 0.
        assertEquals(0f, fft.getAverageMagnitude(1100, 900, RATE))
        fft.process(sine(1000.0, 512.0 / RATE), RATE) // half a window, zero-padded
        // Zero-padding keeps the peak in the same band.
        assertEquals(5, fft.getCurrentMagnitudes().let { m -> m.indices.maxBy { m[it] } })
        fft.reset()
        assertTrue(fft.getCurrentMagnitudes().all { it == 0f })
        assertEquals(0f, fft.getAverageMagnitude(0, 22050, RATE))
    }

    // A21
    @Test
    fun `down-mix stereo and resample to 22050 Hz`() {
        val stereo = FloatArray(2 * RATE) { if (it % 2 == 0) 0.2f else 0.4f }
        // 44100 interleaved frames of L 0.2 and R 0.4 average to 0.3 each and halve to 22050
        // samples.
        val mono = AudioUtils.vocalToMonoResampled(stereo, RATE)
        assertEquals(22050, mono.size)
        assertTrue(mono.all { abs(it - 0.3f) < 1e-6f })
        // A 1 kHz tone keeps its pitch: 2000 sign changes in one second.
        val tone = AudioUtils.resample(sine(1000.0, 1.0, rate = 48000), 48000, 22050)
        // A sine starting at 0 crosses zero twice per cycle, 2000 times in one second. Counting
        // sign changes between neighbours sees 1999 of these, give or take two.
        assertEquals(1999, (1 until tone.size).count { (tone[it - 1] < 0) != (tone[it] < 0) }, absoluteTolerance = 2)
    }

    @Test
    fun `resampling sizes, same rate and odd stereo`() {
        val x = FloatArray(1000) { it.toFloat() }
        // Equal rates return the input array itself, not a copy.
        assertSame(x, AudioUtils.resample(x, 44100, 44100))
        // 1000 * 22050 / 48000 = 459.375, truncated to 459.
        assertEquals(459, AudioUtils.resample(x, 48000, 22050).size)
        val up = AudioUtils.resample(floatArrayOf(1f, 2f), 22050, 44100)
        // Doubling the rate repeats each sample for this input.
        assertEquals(listOf(1f, 1f, 2f, 2f), up.toList())
        // Three floats hold one full frame, (1 + 3) / 2 = 2, and the odd 9 is dropped.
        assertEquals(listOf(2f), AudioUtils.stereoToMono(floatArrayOf(1f, 3f, 9f)).toList())
    }
}

/**
 * kotlin.test's assertEquals takes absoluteTolerance only for Double and Float, so this Int
 * overload serves the BPM checks.
 */
private fun assertEquals(expected: Int, actual: Int, absoluteTolerance: Int) =
    assertTrue(abs(expected - actual) <= absoluteTolerance, "expected $expected ± $absoluteTolerance, was $actual")
