/*
 * Checks the analysis stages that feed the medley builder: key detection and Camelot-wheel
 * compatibility, spectral features, the narrative arc optimiser, lyric sentiment, topics and
 * coherence, lyric-aligned segmenting, lyric line boundaries and loudness-based song structure.
 * Every component comes from MedleyTestSupport's Koin container. In music(), the third argument
 * sets the chord root: 7 gives G, and 9 with minor gives A minor. The segmenter reads the
 * StructureCacheRepository from that same container, so entries put there decide its results.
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
import com.zenvibex.core.audio.medley.analysis.NarrativeOptimizer
import com.zenvibex.core.audio.medley.analysis.SpectralAnalyzer
import com.zenvibex.core.audio.medley.analysis.lyric.LyricAnalyzer
import com.zenvibex.core.audio.medley.analysis.lyric.SentimentAnalyzer
import com.zenvibex.core.audio.medley.analysis.lyric.TopicExtractor
import com.zenvibex.core.audio.medley.segmenter.IntelligentSegmenter
import com.zenvibex.core.audio.medley.segmenter.LyricTimestampParser
import com.zenvibex.core.audio.medley.segmenter.SearchDirection
import com.zenvibex.core.audio.medley.segmenter.SongStructureAnalyzer
import com.zenvibex.core.data.repository.StructureCacheRepository
import com.zenvibex.core.model.LyricLine
import com.zenvibex.core.model.LyricResult
import com.zenvibex.core.model.Song
import com.zenvibex.core.model.medley.segmenter.EnergyCurve
import com.zenvibex.core.model.medley.segmenter.SectionType
import com.zenvibex.core.model.medley.segmenter.SongSection
import com.zenvibex.core.model.medley.segmenter.SongStructureCache
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class MedleyAnalysisTest {
    /**
     * Major by default, so key(KeyRoot.C) is C major.
     */
    private fun key(root: KeyRoot, mode: KeyMode = KeyMode.MAJOR) = MusicKey(root, mode)
    /**
     * A sine at hz, scaled at each sample index by amp, which is 0.5 unless given. An
     * index-dependent amp builds the loud and quiet stretches of the structure test.
     */
    private fun tone(hz: Double, seconds: Double, rate: Int = RATE, amp: (Int) -> Double = { 0.5 }) =
        FloatArray((seconds * rate).toInt()) { (amp(it) * sin(2 * PI * hz * it / rate)).toFloat() }

    @Test
    fun `key detector names the key of a chord and scores compatibility`() {
        val detector = koin.get<KeyDetector>()
        val g = detector.detect(music(1.0, 120, 7), RATE)
        val aMinor = detector.detect(music(1.0, 120, 9, minor = true), RATE)

        assertEquals(key(KeyRoot.G), g.musicKey)
        assertEquals(key(KeyRoot.A, KeyMode.MINOR), aMinor.musicKey)
        assertTrue(g.confidence > 0.5f)
        // G major sits one step from C major on the wheel and scores 0.8.
        assertEquals(0.8f, detector.calculateKeyCompatibility(g.musicKey, key(KeyRoot.C)))
        // Empty input gives zero confidence rather than a guessed key.
        assertEquals(0f, detector.detect(FloatArray(0), RATE).confidence)
    }

    @Test
    fun `key compatibility follows the Camelot wheel`() {
        val detector = koin.get<KeyDetector>()
        val c = key(KeyRoot.C)
        // From C major (8B), each key scores by its place on the wheel. Its relative minor A minor
        // (8A) scores 0.7, and E minor (9A), one step plus a mode change, 0.6. D major (10B), two
        // steps away, scores 0.5, and B major (1B), five steps away, 0.2. F sharp major (2B), on
        // the opposite side, scores 0.
        val expected = mapOf(
            c to 1f, key(KeyRoot.A, KeyMode.MINOR) to 0.7f, key(KeyRoot.E, KeyMode.MINOR) to 0.6f,
            key(KeyRoot.D) to 0.5f, key(KeyRoot.B) to 0.2f, key(KeyRoot.F_SHARP) to 0f,
        )
        expected.forEach { (other, score) -> assertEquals(score, detector.calculateKeyCompatibility(c, other), "$other") }
        assertEquals(8 to 2, c.camelotPosition to key(KeyRoot.F_SHARP).camelotPosition)
    }

    @Test
    fun `spectral analyzer tells a low tone from a high one`() {
        val analyzer = koin.get<SpectralAnalyzer>()
        val low = analyzer.analyzeSpectrum(tone(200.0, 0.5), RATE)
        val high = analyzer.analyzeSpectrum(tone(3000.0, 0.5), RATE)

        // Sub-band 0 holds the most energy for 200 Hz, and sub-band 4 for 3000 Hz.
        assertEquals(0, low.subBandEnergies.indices.maxBy { low.subBandEnergies[it] })
        assertEquals(4, high.subBandEnergies.indices.maxBy { high.subBandEnergies[it] })
        // A pure sine crosses zero twice per cycle, so the rate per sample is 2 × 200 / RATE.
        assertEquals(2 * 200f / RATE, low.zeroCrossingRate, 1e-4f)
        assertTrue(high.spectralCentroid > low.spectralCentroid + 2000f)
        assertEquals(1f, analyzer.calculateSpectralCompatibility(low, low), 1e-5f)
        assertTrue(analyzer.calculateSpectralCompatibility(low, high) < 0.6f)
        // A silent segment has no spectrum to share with a tone.
        val silent = analyzer.analyzeSpectrum(FloatArray(RATE / 2), RATE)
        assertTrue(analyzer.calculateSpectralCompatibility(silent, low) < 0.6f)
    }

    @Test
    fun `narrative optimiser assigns songs to an arc and picks the arc of their shape`() {
        val optimizer = koin.get<NarrativeOptimizer>()
        // Energies 10, 30 and 20 on a climbing arc are ordered ascending: index 0, then 2, then 1.
        val climbing = optimizer.optimize(listOf(10.0, 30.0, 20.0), NarrativeArc.CLIMBING)

        assertEquals(listOf(0, 2, 1), climbing.optimizedIndices.toList())
        assertEquals(1 / 1.85, climbing.matchScore, 1e-9)
        for (arc in listOf(NarrativeArc.CLIMBING, NarrativeArc.DESCENDING, NarrativeArc.U_SHAPE, NarrativeArc.WAVE)) {
            // Each arc's own template, fed back in, must select that same arc.
            assertEquals(arc, optimizer.autoSelectArc(NarrativeArc.TEMPLATES.getValue(arc)).first)
        }
        // An empty list falls back to HERO_JOURNEY with score 0, while a single song fits any arc
        // exactly, with score 1.
        assertEquals(NarrativeArc.HERO_JOURNEY to 0.0, optimizer.autoSelectArc(emptyList()).let { it.first to it.second.matchScore })
        assertEquals(1.0, optimizer.optimize(listOf(0.4), NarrativeArc.WAVE).matchScore)
    }

    @Test
    fun `lyric analysis scores sentiment, topics and coherence`() {
        val sentiment = koin.get<SentimentAnalyzer>().analyze(listOf("我很快乐", "", "悲伤的泪", "今天下雨"))
        // (0.8 + (-0.55)) / 2 = 0.125 is the mean over the two lines that score. The third line's
        // -0.55 is the mean of -0.7 and -0.4. The empty line and the line without sentiment words
        // are left out, so one positive and one negative line give ratios of 0.5 each.
        assertEquals((0.8 + (-0.7 - 0.4) / 2) / 2, sentiment.score, 1e-9)
        assertEquals(0.5 to 0.5, sentiment.positiveRatio to sentiment.negativeRatio)
        assertEquals("sadness", sentiment.dominantCategory)
        assertEquals(-0.55, koin.get<SentimentAnalyzer>().analyzeLine("哭泣"))

        // Lines are the documents: a word repeated within one line ranks first, a stop word not at all.
        val topics = koin.get<TopicExtractor>().extract(listOf("月亮月亮月亮", "星星", "我们走吧"))
        assertEquals("月亮", topics.dominantTopic)
        // Keywords are two-character pieces of each line. The repeated line yields 月亮 and 亮月,
        // while 我们走吧 keeps 们走 and 走吧 but drops the stop word 我们.
        assertEquals(listOf("月亮", "亮月", "星星", "们走", "走吧"), topics.keywords.map { it.word })

        val analyzer = koin.get<LyricAnalyzer>()
        val happy = analyzer.analyze(listOf("幸福快乐的日子", "我爱you"))
        assertEquals("happy", happy.overallMood)
        // The 7 characters of the first line plus 我, 爱 and you make 10 words, so a Latin run
        // counts once.
        assertEquals(2 to 10, happy.lineCount to happy.wordCount)
        assertEquals(1.0, analyzer.calculateCoherence(listOf("幸福快乐的日子"), listOf("幸福快乐的日子")), 1e-9)
        // Emotions 0.9 and -0.7 are further apart than 1, and no keyword is shared.
        assertEquals(0.0, analyzer.calculateCoherence(listOf("幸福"), listOf("悲伤")))
    }

    /**
     * Lines start at 0, 5, 18, 30 and 41 s. Only the full stop and the exclamation mark end a
     * sentence; the comma does not.
     */
    private val lyric = LyricResult(
        listOf(0L to "前奏", 5_000L to "第一句，", 18_000L to "第二句。", 30_000L to "第三句", 41_000L to "第四句！")
            .map { (ms, text) -> LyricLine.LineLevelLyric(ms, text) }, "lrc", false)

    @Test
    fun `segmenter cuts at a lyric line end, from the structure cache first, else from metadata`() = runBlocking<Unit> {
        val segmenter = koin.get<IntelligentSegmenter>()
        // A 60 s song at 100 BPM whose id has no cache entry yet.
        val song = Song("seg1", "/none/seg1.wav", "t", "a", null, 60_000, bpm = 100)

        val fromLyrics = segmenter.computeOptimalSegment(song, lyric)

        // The sentence-ending last line at the song's end, back 45 s to the line start before.
        assertEquals(5_000L to 60_000L, fromLyrics.cutInPointMs to fromLyrics.cutOutPointMs)
        assertTrue(fromLyrics.confidence >= 0.5f && !fromLyrics.fromCache)
        // A stored chorus from 10 to 30 s with a flat energy curve makes the segmenter take its
        // cut-out from the cache, with confidence of at least 0.7.
        val cache = SongStructureCache("seg1", 1, listOf(SongSection(SectionType.CHORUS, 10_000, 30_000)),
            EnergyCurve(peaks = FloatArray(120) { 0.5f }))
        koin.get<StructureCacheRepository>().put(cache)
        val cached = segmenter.computeOptimalSegment(song, lyric)
        assertEquals(30_000L, cached.cutOutPointMs)
        assertTrue(cached.fromCache && cached.confidence >= 0.7f)
        // Untimed lyrics give no line ends, so they rule out none of the cache's cut points.
        assertEquals(30_000L, segmenter.computeOptimalSegment(song, LyricResult(emptyList(), "lrc", false)).cutOutPointMs)
        // A new id with no lyric gets the fallback segment, with cuts at 12 and 57 s and
        // confidence 0.3.
        val bare = segmenter.computeOptimalSegment(song.copy(id = "seg2"), null)
        assertEquals(12_000L to 57_000L, bare.cutInPointMs to bare.cutOutPointMs)
        assertEquals(0.3f, bare.confidence)
        assertTrue(bare.isFallback())
    }

    @Test
    fun `lyric boundaries end at the next line, at most 12 s later, and are searched by line end`() {
        val parser = koin.get<LyricTimestampParser>()
        val boundaries = parser.parseBoundaries(lyric, 60_000)

        assertEquals(listOf(5_000L, 17_000L, 30_000L, 41_000L, 60_000L), boundaries.map { it.lineEndMs })
        assertEquals(listOf(false, false, true, false, true), boundaries.map { it.isSentenceEnd })
        // From 20 s, forward finds 30 s and backward finds 17 s. From 22 s, nearest picks 17 s, 5
        // s away, over 30 s, 8 s away.
        assertEquals(30_000L, parser.findNearestBoundary(20_000, boundaries, SearchDirection.FORWARD).lineEndMs)
        assertEquals(17_000L, parser.findNearestBoundary(20_000, boundaries, SearchDirection.BACKWARD).lineEndMs)
        assertEquals(17_000L, parser.findNearestBoundary(22_000, boundaries, SearchDirection.NEAREST).lineEndMs)
        assertFailsWith<IllegalArgumentException> { parser.findNearestBoundary(0, emptyList(), SearchDirection.NEAREST) }
    }

    @Test
    fun `structure analysis finds a louder middle part and keeps it in the cache`() = runBlocking<Unit> {
        val analyzer = koin.get<SongStructureAnalyzer>()
        val rate = 8000
        // 12 s of 440 Hz at 8 kHz, at amplitude 0.9 from 4 to 8 s and 0.1 elsewhere.
        val pcm = tone(440.0, 12.0, rate) { if (it in 4 * rate until 8 * rate) 0.9 else 0.1 }

        val sections = analyzer.analyzeStructure("struct1", pcm, rate)

        assertEquals(listOf(SectionType.INTRO, SectionType.CHORUS, SectionType.INSTRUMENTAL), sections.map { it.type })
        assertEquals(listOf(0L, 4_000L, 8_000L), sections.map { it.startMs })
        // Empty PCM under the same id returns the earlier sections, so the cache is read before
        // the samples.
        assertEquals(sections, analyzer.analyzeStructure("struct1", FloatArray(0), rate))
        assertEquals(sections, koin.get<StructureCacheRepository>().get("struct1")!!.sections)
        // A constant 3 s tone gives no sections on the uncached path.
        assertEquals(emptyList(), analyzer.analyzeStructureUncached(tone(440.0, 3.0, rate), rate))
        // Three alike loud parts between quiet ones are choruses 0, 1 and 2.
        val three = analyzer.analyzeStructureUncached(tone(440.0, 14.0, rate) { if (it / (2 * rate) % 2 == 1) 0.9 else 0.1 }, rate)
        assertEquals(listOf(0, 1, 2), three.filter { it.type == SectionType.CHORUS }.map { it.repetitionIndex })
    }
}
