/*
 * Checks the medley export path. MedleyExporter writes 16-bit stereo WAV from segments joined by
 * transitions, and an orchestrated medley of click tracks is exported and checked against a beat
 * grid. Export refusals, the crossfader and mixer rules, medley file storage and PCM decoding with
 * a streaming cache are also covered. Test songs are WAV files in one temp directory. rampSong
 * encodes each frame's index in its sample value, so reading the output back shows which source
 * frame played where.
 */
package com.zenvibex.core.audio.medley

import com.zenvibex.core.audio.SlipsTestSignals
import com.zenvibex.core.audio.medley.MedleyTestSupport.RATE
import com.zenvibex.core.audio.medley.MedleyTestSupport.koin
import com.zenvibex.core.audio.medley.MedleyTestSupport.music
import com.zenvibex.core.audio.medley.scoring.MedleyOrchestrator
import com.zenvibex.core.audio.medley.scoring.MedleyPcmProvider
import com.zenvibex.core.audio.medley.scoring.OrchestrationSettings
import com.zenvibex.core.audio.medley.scoring.StreamingPcmLoader
import com.zenvibex.core.audio.medley.segmenter.PcmLoader
import com.zenvibex.core.model.Song
import com.zenvibex.core.model.medley.MedleySegment
import com.zenvibex.core.model.medley.MedleySequence
import com.zenvibex.core.model.medley.TransitionConfig
import com.zenvibex.core.model.medley.TransitionCurve
import com.zenvibex.core.model.medley.TransitionType
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.math.tanh
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class MedleyExportTest {
    /**
     * Shared by every test in the class, so each test writes under different file names.
     */
    private val dir = MedleyTestSupport.tempDir()

    /** A stereo song whose sample value tells its own frame: 1000 + frame % 16384, in 16-bit units. */
    private fun rampSong(name: String, seconds: Double): File =
        MedleyTestSupport.writeWav(File(dir, "$name.wav"), (seconds * RATE).toInt(), channels = 2) {
            // Both channels carry the same value, and 1000 + 16383 stays below 32767.
            FloatArray(2) { _ -> (1000 + it % 16384) / 32767f }
        }

    /** Left channel of a 16-bit stereo WAV, in 16-bit units. */
    private fun leftChannel(file: File): IntArray {
        // Assumes a 44-byte header and interleaved 16-bit stereo: 4 bytes per frame, left first.
        val buf = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        return IntArray((file.length().toInt() - 44) / 4) { buf.getShort(44 + it * 4).toInt() }
    }

    @Test
    fun `export writes every segment once, with the phase offset applied once per transition`() = runBlocking<Unit> {
        val a = rampSong("a", 3.0)
        val b = rampSong("b", 4.5)
        val c = rampSong("c", 3.0)
        // A 1000 ms S-curve transition with a phase offset in frames.
        fun out(type: TransitionType, offset: Int) = TransitionConfig(type, 1000, TransitionCurve.S_CURVE, offset)
        val sequence = MedleySequence(segments = listOf(
            MedleySegment(songId = "a", filePath = a.path, cutInPointMs = 0, cutOutPointMs = 3000,
                transitionOut = out(TransitionType.CROSSFADE, 2205)),
            MedleySegment(songId = "b", filePath = b.path, cutInPointMs = 1000, cutOutPointMs = 4000,
                transitionOut = out(TransitionType.BEAT_MATCH, -3000)),
            MedleySegment(songId = "c", filePath = c.path, cutInPointMs = 500, cutOutPointMs = 2500),
        ))
        val progress = mutableListOf<Float>()
        val file = File(dir, "out/medley.wav")

        // Progress values are collected in order, and the last must be 1.
        val result = koin.get<MedleyExporter>().export(sequence, file) { progress += it }

        assertEquals(file, result.getOrThrow())
        assertEquals(1f, progress.last())
        val left = leftChannel(file)
        // Segments of 3 s, 3 s and 2 s overlap by two 1 s transitions; the incoming song is
        // delayed by 2205 frames into b and advanced by 3000 frames into c.
        assertEquals(3 * RATE + 3 * RATE + 2 * RATE - 2 * RATE + 2205 - 3000, left.size)
        // After each transition the incoming song goes on at cut-in + transition - offset.
        fun songFrame(at: Int) = (left[at] + 1 - 1000 + 16384) % 16384
        // b's body starts after a's 2 s before the transition plus the 1 s transition.
        val bBody = 2 * RATE + RATE
        // b goes on at its 1 s cut-in, plus 1 s of transition, less the 2205-frame offset.
        assertTrue(abs(songFrame(bBody) - (RATE + RATE - 2205) % 16384) <= 1, "b starts at ${songFrame(bBody)}")
        // b's 3 s, less the RATE - 2205 frames already played in the first transition and the 1 s
        // into c, leads to the second transition. Adding that 1 s lands at c's body.
        val cBody = bBody + (2 * RATE - (RATE - 2205)) + RATE
        // The -3000 offset moves c 3000 frames later than its 500 ms cut-in plus 1 s.
        assertTrue(abs(songFrame(cBody) - (RATE / 2 + RATE + 3000) % 16384) <= 1, "c starts at ${songFrame(cBody)}")
        // No silent stretch anywhere, the transitions included.
        val quietest = (0 until left.size - 441 step 441).minOf { s ->
            sqrt((s until s + 441).sumOf { left[it].toDouble() * left[it] } / 441) / 32768
        }
        // RMS of 441-frame windows, relative to full scale, must stay above 0.005.
        assertTrue(quietest > 0.005, "quietest 10 ms window: $quietest")
    }

    @Test
    fun `an orchestrated medley of imported click tracks exports with the songs' clicks together in each transition`() = runBlocking<Unit> {
        // 100 BPM (a 600 ms beat, which 2500 ms does not divide), softer clicks on the sixteenths.
        val offsets = mapOf("k1" to 250, "k2" to 330, "k3" to 430)
        // 8 s of 100 BPM clicks from each song's offset, plus quarter-level clicks every 150 ms.
        // These start at the offset modulo 150, so they fall on the beats too.
        val songs = offsets.map { (id, offset) ->
            val pcm = SlipsTestSignals.clickTrack(100, RATE, 8.0, offset)
            SlipsTestSignals.clickTrack(400, RATE, 8.0, offset % 150).forEachIndexed { i, v -> pcm[i] += v / 4 }
            // Declared unanalysed, so the 100 BPM checked below must come from the orchestrator's
            // own analysis.
            MedleyTestSupport.song(id, MedleyTestSupport.wav(dir, id, pcm), 8.0, Song.BPM_UNANALYZED, "rock")
        }

        // A fixed seed makes the orchestrator's choices repeat on every run.
        val result = koin.get<MedleyOrchestrator>().orchestrate(songs, OrchestrationSettings(randomSeed = 1))
        val left = leftChannel(koin.get<MedleyExporter>().export(result.sequence, File(dir, "clicks.wav")).getOrThrow())

        val segments = result.sequence.segments
        assertTrue(segments.all { abs(it.bpm - 100) <= 1 && it.energyLevel in 0..2 }, "${segments.map { it.bpm to it.energyLevel }}")
        assertTrue(result.warnings.none { "置信度低" in it }, "${result.warnings}")
        // Every beat click heard (the sixteenths stay below 13000) lies on the first song's beat grid.
        val clicks = (RATE / 50 until left.size)
            .filter { i -> abs(left[i]) > 13000 && (i - RATE / 50 until i).all { abs(left[it]) <= 13000 } }
        val first = offsets.getValue(segments[0].songId)
        for (ms in clicks.map { it * 1000 / RATE }) {
            // Wrapping with ((x % 600) + 600) % 600 keeps the distance to the 600 ms grid
            // non-negative. A click passes within 20 ms of the grid from either side.
            val d = ((ms - first) % 600 + 600) % 600
            assertTrue(minOf(d, 600 - d) <= 20, "click at $ms ms is off the beat grid")
        }
    }

    @Test
    fun `export refuses a single segment and an unknown format, and leaves no file when a song cannot be decoded`() = runBlocking<Unit> {
        val exporter = koin.get<MedleyExporter>()
        val a = rampSong("r", 1.0)
        val one = MedleySequence(segments = listOf(MedleySegment(songId = "r", filePath = a.path, cutOutPointMs = 1000)))
        val two = one.copy(segments = one.segments + MedleySegment(songId = "m", filePath = "/none/m.wav", cutOutPointMs = 1000))
        val file = File(dir, "refused.wav")

        assertIs<IllegalArgumentException>(exporter.export(one, file).exceptionOrNull())
        // The format is checked before decoding. Otherwise the undecodable second song would give
        // the state error seen next.
        assertIs<IllegalArgumentException>(exporter.export(two, file, format = "mp3").exceptionOrNull())
        assertIs<IllegalStateException>(exporter.export(two, file).exceptionOrNull())
        // A failed export leaves no output file behind.
        assertFalse(file.exists())
    }

    @Test
    fun `crossfader mixes by type and curve, and the mixer hands it the incoming buffer unshifted`() {
        val engine = koin.get<CrossfaderEngine>()
        // Constant buffers make every output sample equal, so sample 100 stands for the whole
        // frame.
        val outgoing = FloatArray(2048) { 0.4f }
        val incoming = FloatArray(2048) { 0.8f }
        fun mix(type: TransitionType, p: Float) =
            engine.processFrame(outgoing, incoming, p, TransitionConfig(type, curve = TransitionCurve.LINEAR))[100]

        // A linear crossfade at 0.25 weighs outgoing by 0.75 and incoming by 0.25, and the sum
        // goes through tanh.
        assertEquals(tanh(0.4f * 0.75f + 0.8f * 0.25f), mix(TransitionType.CROSSFADE, 0.25f), 1e-6f)
        // A hard cut plays only the outgoing at 0.3 and only the incoming at 0.7, each through
        // tanh.
        assertEquals(tanh(0.4f) to tanh(0.8f), mix(TransitionType.HARD_CUT, 0.3f) to mix(TransitionType.HARD_CUT, 0.7f))
        assertEquals(tanh(0.7f * 0.25f * 1.2f), mix(TransitionType.BEAT_MATCH, 0.5f), 1e-6f)
        // Inputs of 512 and 1024 samples still give 2048 samples.
        assertEquals(2048, engine.processFrame(FloatArray(512), FloatArray(1024), 0f, TransitionConfig()).size)
        val curve = engine.precomputeGainCurve(500, RATE, TransitionConfig(curve = TransitionCurve.S_CURVE))
        // 500 ms gives RATE/2 samples. The two gains sum to 1 everywhere, and the incoming gain
        // never falls.
        assertEquals(RATE / 2, curve.totalSamples)
        assertTrue((0 until curve.totalSamples).all { abs(curve.outGain[it] + curve.inGain[it] - 1f) < 1e-5f })
        assertTrue((1 until curve.totalSamples).all { curve.inGain[it] >= curve.inGain[it - 1] })
        val beats = engine.alignBeats(music(0.5, 120, 0, phaseMs = 100.0), music(0.5, 120, 7, phaseMs = 300.0), RATE, 120)
        // Beats 200 ms apart at 120 BPM must give an offset within half a 500 ms beat.
        assertTrue(abs(beats.offsetMs) <= 250f && beats.confidence >= 0.3f, "$beats")
        // A BPM of 0 gives zero offset and zero confidence.
        assertEquals(0f to 0f, engine.alignBeats(outgoing, incoming, RATE, 0).let { it.offsetMs to it.confidence })

        val mixer = koin.get<MedleyMixer>().apply { reset() }
        // With no transition started, mixFrame returns the outgoing contents.
        assertTrue(mixer.mixFrame(outgoing, incoming).contentEquals(outgoing))
        mixer.startTransition(TransitionConfig(TransitionType.BEAT_MATCH, phaseOffsetSamples = 300))
        mixer.updateTransitionProgress(1.2f)
        // All 2048 samples match despite the 300-sample phase offset, so none were shifted out.
        assertTrue(mixer.mixFrame(FloatArray(2048), incoming).all { abs(it - tanh(0.7f * 0.8f)) < 1e-6f })
        mixer.startTransition(TransitionConfig(TransitionType.HARD_CUT))
        mixer.updateTransitionProgress(0.6f)
        // A hard cut in the mixer passes the incoming samples unchanged, not through tanh as
        // processFrame does.
        assertTrue(mixer.mixFrame(outgoing, incoming).contentEquals(incoming))
        mixer.endTransition()
        assertTrue(mixer.mixFrame(outgoing, incoming).contentEquals(outgoing))
    }

    @Test
    fun `medley files save, load, list and delete`() = runBlocking<Unit> {
        val io = koin.get<MedleyIO>()
        val folder = File(dir, "medleys")
        // Chinese names and a negative phase offset must survive the round trip intact.
        val sequences = (1..2).map {
            MedleySequence(id = "s$it", name = "串烧 $it", segments = listOf(
                MedleySegment(songId = "x", cutInPointMs = 1000, cutOutPointMs = 2000,
                    transitionOut = TransitionConfig(TransitionType.BEAT_MATCH, phaseOffsetSamples = -12)),
                MedleySegment(songId = "y")))
        }
        sequences.forEach { io.export(it, File(folder, "${it.id}.${MedleyIO.FILE_EXTENSION}")).getOrThrow() }
        // The broken file in the same folder must be skipped when loading and rejected by the
        // check.
        File(folder, "broken.medley").writeText("{")

        assertEquals(sequences[0], io.import(File(folder, "s1.medley")).getOrThrow())
        assertEquals(sequences.toSet(), io.loadAllSequences(folder).toSet())
        assertFalse(io.isValidMedleyFile(File(folder, "broken.medley")))
        assertTrue(io.deleteSequence("s1", folder))
        assertEquals(listOf(sequences[1]), io.loadAllSequences(folder))
        // Deleting by id removes s1.medley, so importing it now fails.
        assertTrue(io.import(File(folder, "s1.medley")).isFailure)
        assertEquals(sequences[1], io.fromJsonString(io.toJsonString(sequences[1])).getOrThrow())
    }

    @Test
    fun `songs decode to mono for analysis and to stereo ranges for export, and the streaming loader caches a window`() = runBlocking<Unit> {
        val stereo = MedleyTestSupport.writeWav(File(dir, "lr.wav"), 2 * RATE, channels = 2) { floatArrayOf(0.25f, -0.5f) }
        val missing = File(dir, "missing.wav").path

        val mono = koin.get<PcmLoader>().loadPcmDownsampled(stereo.path)!!
        // 2 s of stereo becomes 16 kHz mono: 32000 samples, with channels averaged to (0.25 - 0.5)
        // / 2 = -0.125.
        assertEquals(2 * 16000, mono.size)
        assertEquals(-0.125f, mono[16000], 0.01f)
        assertNull(koin.get<PcmLoader>().loadPcmDownsampled(missing))
        // A damaged file whose decoder writes more errors than a pipe holds still decodes, in time.
        val damaged = File(dir, "damaged.mp3")
        // ffmpeg writes 120 s of a 440 Hz mono MP3, and then every 31st byte from 2000 on is
        // bit-flipped.
        ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=120",
            "-ac", "1", "-ar", "22050", "-b:a", "32k", damaged.path).inheritIO().start().waitFor()
        damaged.writeBytes(damaged.readBytes().also { b -> for (i in 2000 until b.size step 31) b[i] = b[i].toInt().xor(0xff).toByte() })
        var decoded: FloatArray? = null
        // A daemon thread joined for at most 30 s turns a hung decode into a failure and keeps it
        // from blocking the JVM.
        val decoding = thread(isDaemon = true) { decoded = runBlocking { koin.get<PcmLoader>().loadPcmDownsampled(damaged.path) } }
        decoding.join(30_000)
        assertFalse(decoding.isAlive, "the damaged file's decode hangs")
        // More than half of the 120 s must still decode.
        assertTrue(decoded!!.size > 60 * 16000)
        val provider = koin.get<MedleyPcmProvider>()
        assertEquals(2 * 8000, provider.loadPcm(stereo.path, 8000)!!.size)
        val source = koin.get<MedleyStereoPcmSource>()
        // 500 to 1500 ms is 1 s of interleaved stereo: 2 × RATE samples, with left at even indices
        // and right at odd.
        val range = source.decodeRange(stereo.path, 500, 1500)!!
        assertEquals(2 * RATE, range.size)
        assertEquals(0.25f, range[1000], 1e-4f)
        assertEquals(-0.5f, range[1001], 1e-4f)
        // A reversed range gives an empty array, not null.
        assertEquals(0, source.decodeRange(stereo.path, 1500, 500)!!.size)

        val loader = StreamingPcmLoader(provider, 8000)
        val paths = mapOf(0 to stereo.path, 1 to stereo.path, 2 to missing, 3 to stereo.path)
        loader.setCurrentIndex(0, paths)
        loader.awaitPreload()
        // Both results fit a window from one index before to two after the current one. The
        // missing path is included, cached as null.
        assertEquals(setOf(0, 1, 2), loader.getCachedIndices())
        assertNull(loader.getCachedPcm(2, missing))
        loader.setCurrentIndex(3, paths)
        loader.awaitPreload()
        assertEquals(setOf(2, 3), loader.getCachedIndices())
        assertEquals(2 * 8000, loader.getCachedPcm(3, stereo.path)!!.size)
        loader.clear()
        // clear empties the whole cache.
        assertEquals(0, loader.getCachedCount())
    }
}
