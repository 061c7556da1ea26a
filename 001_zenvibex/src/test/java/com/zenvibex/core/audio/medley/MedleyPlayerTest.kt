/*
 * Drives MedleyPlayer and the shared PlayerWrapper through a fresh Koin app per test, then checks
 * what reached the output line. runs(heard()) yields runs of one track's plain frames, each with a
 * track, a source range fromMs..toMs, an output frame atFrame and a frame count; samples(heard())
 * gives the interleaved samples. The list of opened lines is cleared before each part, so only
 * that part's output is counted. Crossfade frames show up as gaps between runs, not as runs of
 * their own.
 */
package com.zenvibex.core.audio.medley

import com.zenvibex.core.audio.player.PlaybackState
import com.zenvibex.core.audio.player.PlayerTestKit
import com.zenvibex.core.audio.player.PlayerTestKit.STEP
import com.zenvibex.core.audio.player.PlayerTestKit.code
import com.zenvibex.core.audio.player.PlayerTestKit.heard
import com.zenvibex.core.audio.player.PlayerTestKit.heardMs
import com.zenvibex.core.audio.player.PlayerTestKit.near
import com.zenvibex.core.audio.player.PlayerTestKit.runs
import com.zenvibex.core.audio.player.PlayerTestKit.samples
import com.zenvibex.core.audio.player.PlayerTestKit.track
import com.zenvibex.core.audio.player.PlayerTestKit.waitFor
import com.zenvibex.core.audio.player.PlayerTestKit.wav
import com.zenvibex.core.audio.player.PlayerWrapper
import com.zenvibex.core.model.medley.MedleySegment
import com.zenvibex.core.model.medley.MedleySequence
import com.zenvibex.core.model.medley.TransitionConfig
import com.zenvibex.core.model.medley.TransitionType
import com.zenvibex.stubs.audio.StandInSourceDataLine
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import org.koin.core.KoinApplication

/** Job A6 and the medley slips, through MedleyPlayer and the player from Koin on the stand-in line. */
class MedleyPlayerTest {
    /**
     * Each test gets its own directory for the tracks and the Koin home.
     */
    @TempDir lateinit var dir: File
    private lateinit var app: KoinApplication
    /**
     * Both getters look up the current app on every use, so they follow the app rebuilt in setUp.
     */
    private val koin get() = app.koin
    private val player get() = koin.get<PlayerWrapper>()

    @BeforeTest fun setUp() {
        app = PlayerTestKit.koin(File(dir, "home"))
        StandInSourceDataLine.opened.clear()
    }

    /**
     * Releases the medley player before the player it plays through, then closes the app.
     */
    @AfterTest fun tearDown() { koin.get<MedleyPlayer>().release(); player.release(); PlayerTestKit.close(app) }

    /**
     * songId and filePath are both the file path; the last segment keeps the default
     * TransitionConfig.
     */
    private fun segment(file: String, cutIn: Long, cutOut: Long, out: TransitionConfig = TransitionConfig()) =
        MedleySegment(songId = file, cutInPointMs = cutIn, cutOutPointMs = cutOut, transitionOut = out, filePath = file)

    @Test fun `A6 a medley plays, pauses, resumes, seeks and completes, a segment is previewed, stop resets`() {
        val medley = koin.get<MedleyPlayer>()
        val fade = TransitionConfig(TransitionType.CROSSFADE, 300)
        val (t0, t1, t2) = listOf(track(dir, 0, 1500), track(dir, 1, 1500), track(dir, 2, 1200))
        // Segment lengths are 1003, 1003 and 803 ms, so the total is 2809 ms: the crossfades do
        // not shorten it.
        val seq = MedleySequence(segments = listOf(segment(t0, 200, 1203, fade), segment(t1, 300, 1303, fade), segment(t2, 100, 903)))
        medley.prepare(seq)
        assertEquals(PlaybackState.READY, medley.playbackState.value)
        assertEquals(2809L, medley.totalDurationMs.value)
        medley.play()
        waitFor("playing") { heardMs() > 150 }
        medley.pause()
        assertEquals(PlaybackState.PAUSED, player.playbackState.value)
        val atPause = heardMs()
        // Over 200 ms of pause the heard time may move by at most 2 ms.
        Thread.sleep(200)
        near(atPause, heardMs(), 2.0, "nothing is heard while paused")
        medley.resume()
        assertEquals(PlaybackState.PLAYING, player.playbackState.value)
        // 1500 lies in segment 1 (which starts at 1003), 497 ms after its cut-in: file position 797.
        medley.seekTo(1500)
        assertEquals(1, medley.currentSegmentIndex.value)
        waitFor("completed") { medley.playbackState.value == PlaybackState.COMPLETED }
        assertEquals(2, medley.currentSegmentIndex.value)
        // Playback ends at the total length, within 30 ms.
        near(2809.0, medley.currentPositionMs.value.toDouble(), 30.0, "final position")
        // Segment 1 from the seek to its 300 ms crossfade, then segment 2 after the head that
        // the crossfade mixed in (100 + 300), each heard once.
        val heard = runs(heard())
        assertEquals(listOf(0, 1, 2), heard.map { it.track })
        near(200.0, heard[0].fromMs, 1.0, "segment 0 from")
        near(797.0, heard[1].fromMs, 1.0, "seek target"); near(1003.0, heard[1].toMs, 1.0, "segment 1 to")
        // 13230 frames is 300 ms at 44.1 frames per ms, so the gap after segment 1's last plain
        // frame is exactly the crossfade.
        near(13230.0, (heard[2].atFrame - heard[1].atFrame - heard[1].frames).toDouble(), 50.0, "crossfade frames")
        // 400 is the cut-in 100 plus the 300 ms head already played inside the crossfade.
        near(400.0, heard[2].fromMs, 0.1, "segment 2 from"); near(903.0, heard[2].toMs, 0.1, "segment 2 to")

        StandInSourceDataLine.opened.clear()
        // Previews t1 from 500 ms; the run heard below ends at 700, 200 ms later.
        medley.previewSegment(t1, 500, 200, seq.segments[1].id, 500, isCutIn = true)
        assertEquals(true, medley.previewState.value?.isActive)
        // After the preview ends its state stays non-null but inactive; only stop clears it.
        waitFor("preview end") { medley.previewState.value?.isActive == false }
        val preview = runs(heard()).single()
        near(500.0, preview.fromMs, 1.0, "preview from"); near(700.0, preview.toMs, 1.0, "preview to")

        // stop returns to IDLE at position 0 and clears the preview state.
        medley.stop()
        assertEquals(PlaybackState.IDLE, medley.playbackState.value)
        assertEquals(0L, medley.currentPositionMs.value)
        assertEquals(null, medley.previewState.value)
    }

    @Test fun `P7 the beat-phase offset shifts the incoming song once, in frames, with nothing lost`() {
        val silence = wav(File(dir, "silence.wav"), 600) { 0 to 0 }.path
        // Frame 31609 of the incoming song carries a spike on the left.
        val song = wav(File(dir, "song.wav"), 1500) { i -> code(1) + (if (i == 31609) 20000 else 0) to -(i / STEP) - 1 }.path
        // 441 frames is 10 ms at 44100 Hz.
        val beat = TransitionConfig(TransitionType.BEAT_MATCH, 300, phaseOffsetSamples = 441)
        // Played straight on the player, without MedleyPlayer.
        player.playMedleySequence(MedleySequence(segments = listOf(segment(silence, 0, 600, beat), segment(song, 500, 1100))))
        waitFor("completed") { player.playbackState.value == PlaybackState.COMPLETED }
        // 300 ms of silence (13230 frames), then the 300 ms mix whose frame t carries song frame
        // 22050 + t - 441, then the song goes on from 22050 - 441 + 13230 frames = 790 ms.
        val s = samples(heard())
        // The output frame where the mix starts, after the 300 ms of silence before the
        // transition.
        val mixStart = 13230
        // Solving 22050 + t − 441 = 31609 gives t = 10000, so the spike lands at output frame
        // 23230.
        val spike = mixStart + 31609 - (22050 - 441)
        assertEquals(spike, (mixStart until mixStart + 13230).maxBy { s[2 * it] }, "spike position")
        // From 150 ms (6615 frames) into the mix until its end, every frame must show the song's
        // signs on both channels.
        for (f in mixStart + 6615 until mixStart + 13230) {
            assertTrue(s[2 * f] > 200 && s[2 * f + 1] < 0, "frame $f: left ${s[2 * f]}, right ${s[2 * f + 1]}")
        }
        // The only plain run is the song after the mix.
        val plain = runs(heard()).single()
        // It starts at output frame 26460: 300 ms of silence plus 300 ms of mix.
        assertEquals(2 * 13230, plain.atFrame)
        // 34839 frames / 44.1 is exactly 790 ms; from there the song plays to its cut-out.
        near(790.0, plain.fromMs, 0.1, "plain part from"); near(1100.0, plain.toMs, 0.1, "plain part to")
        // 13671 frames are the 310 ms from 790 to 1100, so the output is 600 + 310 ms with no
        // frame dropped or repeated.
        assertEquals(2 * 13230 + 13671, s.size / 2)
    }
}
