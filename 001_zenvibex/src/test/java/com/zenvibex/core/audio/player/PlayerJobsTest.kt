/*
 * Exercises PlayerWrapper on its own: one file with pause, resume and toggle, an unreadable file,
 * a crossfading playlist, seeks while playing and paused, range looping and cut-point previews.
 * Each test gets a fresh Koin app and an empty list of opened lines. It polls the state with
 * waitFor, then compares the frames heard with the expected file ranges. Events are collected on a
 * Default-dispatcher scope that tearDown cancels before the player is released.
 */
package com.zenvibex.core.audio.player

import com.zenvibex.core.audio.player.PlayerTestKit.heard
import com.zenvibex.core.audio.player.PlayerTestKit.heardMs
import com.zenvibex.core.audio.player.PlayerTestKit.near
import com.zenvibex.core.audio.player.PlayerTestKit.runs
import com.zenvibex.core.audio.player.PlayerTestKit.track
import com.zenvibex.core.audio.player.PlayerTestKit.waitFor
import com.zenvibex.stubs.audio.StandInSourceDataLine
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.io.TempDir
import org.koin.core.KoinApplication

/** Jobs A1 to A5: the player from Koin, on the stand-in audio line. */
class PlayerJobsTest {
    @TempDir lateinit var dir: File
    private lateinit var app: KoinApplication
    private val player get() = app.koin.get<PlayerWrapper>()
    /**
     * Runs the event collectors; cancelled in tearDown.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    @BeforeTest fun setUp() {
        app = PlayerTestKit.koin(File(dir, "home"))
        StandInSourceDataLine.opened.clear()
    }

    /**
     * Cancels the collectors first, then releases the player and closes the app.
     */
    @AfterTest fun tearDown() { scope.cancel(); player.release(); PlayerTestKit.close(app) }

    private fun state() = player.playbackState.value

    @Test fun `A1 play a file, pause, resume and toggle until it completes`() {
        player.play(track(dir, 0, 1500))
        // Needs both PLAYING and 200 ms heard, so the pause below interrupts real output.
        waitFor("playing") { state() == PlaybackState.PLAYING && heardMs() > 200 }
        player.pause()
        assertEquals(PlaybackState.PAUSED, state())
        // Lets the pause take hold before the position and heard time are read.
        Thread.sleep(50)
        val (position, heardAtPause) = player.currentPosition.value to heardMs()
        Thread.sleep(200)
        // Over 200 ms of pause the position must not change at all.
        assertEquals(position, player.currentPosition.value, "the position stands while paused")
        near(heardAtPause, heardMs(), 2.0, "nothing is heard while paused")
        player.resume()
        assertEquals(PlaybackState.PLAYING, state())
        player.togglePlayPause()
        assertEquals(PlaybackState.PAUSED, state())
        player.togglePlayPause()
        assertEquals(PlaybackState.PLAYING, state())
        waitFor("completed") { state() == PlaybackState.COMPLETED }
        assertEquals(1500L, player.duration.value)
        near(1500.0, player.currentPosition.value.toDouble(), 30.0, "final position")
        val heard = runs(heard())
        // Pause and resume must continue the same run from 0 to 1500 ms, with no gap or repeat.
        assertEquals(listOf(0), heard.map { it.track }, "the file is heard once, without a break")
        near(0.0, heard[0].fromMs, 0.1, "from"); near(1500.0, heard[0].toMs, 0.1, "to")

        // A file that FFmpeg cannot read ends in ERROR, reported once through events.
        val events = PlayerTestKit.events(player, scope)
        // A path that does not exist in the test directory.
        player.play(File(dir, "missing.wav").path)
        // Waits for either end, so a wrong COMPLETED fails on the check below instead of timing
        // out.
        waitFor("the end") { state() == PlaybackState.ERROR || state() == PlaybackState.COMPLETED }
        assertEquals(PlaybackState.ERROR, state())
        waitFor("error event") { events.isNotEmpty() }
        assertIs<PlayerEvent.Error>(events.single())
    }

    @Test fun `A2 a playlist crossfades from track to track, each heard once`() {
        // Tracks of 2500, 2500 and 1500 ms.
        val files = listOf(track(dir, 0, 2500), track(dir, 1, 2500), track(dir, 2, 1500))
        val events = PlayerTestKit.events(player, scope)
        player.setPlaylist(files)
        val indices = mutableListOf<Int>()
        player.playIndex(0)
        // A longer 15 s timeout; the loop records the track index each time it changes.
        waitFor("completed", 15_000) {
            player.currentTrackIndex.value.let { if (indices.lastOrNull() != it) indices += it }
            state() == PlaybackState.COMPLETED
        }
        assertEquals(listOf(0, 1, 2), indices)
        // 2500 + 2500 + 1500 = 6500: the position counts full track lengths.
        near(6500.0, player.currentPosition.value.toDouble(), 30.0, "final position")
        // Each crossfade mixes the last second of a track with the first second of the next (its
        // first 93 ms chunk is still unmixed), and the next goes on after that second.
        val heard = runs(heard())
        assertEquals(listOf(0, 1, 2), heard.map { it.track })
        listOf(0.0, 1000.0, 1000.0).forEachIndexed { i, from -> near(from, heard[i].fromMs, 1.0, "track $i from") }
        // The heard overlap: where track i ends in the output less where track i + 1 began.
        for (i in 0..1) {
            // For example, track 0 ends at 2500 ms; track 1's run starts at output 2500 ms from
            // its 1000 ms mark, so track 1 began at 1500 and the overlap is 1000.
            val overlapMs = heard[i].atFrame / 44.1 + 2500 - heard[i].fromMs - (heard[i + 1].atFrame / 44.1 - heard[i + 1].fromMs)
            near(1000.0, overlapMs, 15.0, "crossfade $i")
        }
        near(1500.0, heard[2].toMs, 1.0, "last track end")
        // 6500 minus two 1000 ms overlaps is 4500 ms of output.
        near(4500.0, heardMs(), 30.0, "heard in all")
        waitFor("playlist completed event") { events.isNotEmpty() }
        // The playlist end is the only event.
        assertEquals(listOf<PlayerEvent>(PlayerEvent.PlaylistCompleted), events)
    }

    @Test fun `A3 a seek goes on from the position, then to the next track, and completes`() {
        player.setPlaylist(listOf(track(dir, 0, 1500), track(dir, 1, 1500)))
        // Waits until both 1500 ms durations are known before playing.
        waitFor("durations") { player.duration.value == 3000L }
        player.playIndex(0)
        waitFor("playing") { heardMs() > 100 }
        player.seekTo(1000)
        // The position reflects the seek at once.
        assertTrue(player.currentPosition.value >= 1000)
        waitFor("completed") { state() == PlaybackState.COMPLETED }
        assertEquals(1, player.currentTrackIndex.value)
        near(3000.0, player.currentPosition.value.toDouble(), 30.0, "final position")
        val heard = runs(heard())
        // Track 0 until the seek, track 0 again from 1000, then track 1.
        assertEquals(listOf(0, 0, 1), heard.map { it.track })
        // The first run stops before the seek target, so playback jumped rather than played
        // through.
        assertTrue(heard[0].toMs < 1000)
        near(1000.0, heard[1].fromMs, 1.0, "seek target"); near(1500.0, heard[1].toMs, 1.0, "track 0 end")
        near(0.0, heard[2].fromMs, 1.0, "track 1 start"); near(1500.0, heard[2].toMs, 1.0, "track 1 end")

        // Paused, a seek only moves the position, and play goes on from there.
        StandInSourceDataLine.opened.clear()
        player.playIndex(0)
        waitFor("playing again") { heardMs() > 100 }
        player.pause()
        // A seek while paused; the state must stay PAUSED.
        player.seekTo(1000)
        assertEquals(PlaybackState.PAUSED, state())
        player.togglePlayPause()
        waitFor("completed after the paused seek") { state() == PlaybackState.COMPLETED }
        val resumed = runs(heard())
        assertEquals(listOf(0, 0, 1), resumed.map { it.track })
        near(1000.0, resumed[1].fromMs, 1.0, "seek target while paused")
    }

    @Test fun `A4 a range loops until stopped`() {
        val file = track(dir, 0, 1500)
        // Loops from 300 to 807 ms, a 507 ms range.
        player.playLooping(file, 300, 807)
        // More than 1300 ms heard means the third round has begun, since two rounds are 1014 ms;
        // ERROR also ends the wait early.
        waitFor("three rounds") { heardMs() > 1300 || state() == PlaybackState.ERROR }
        assertEquals(PlaybackState.PLAYING, state())
        assertTrue(player.isLoopingActive())
        // duration reports the length of the range.
        assertEquals(507L, player.duration.value)
        assertTrue(player.currentPosition.value in 300L..807L)
        player.stopLooping()
        assertFalse(player.isLoopingActive())
        assertEquals(PlaybackState.IDLE, state())
        // The 8 ms edge fades are not plain frames, so each round is heard from 308 to 799 ms.
        val rounds = runs(heard())
        assertTrue(rounds.size >= 3)
        // The last round may be cut short by the stop, so only the earlier rounds are checked.
        rounds.dropLast(1).forEach { near(308.0, it.fromMs, 1.0, "round start"); near(799.0, it.toMs, 1.0, "round end") }
    }

    @Test fun `A5 a cut point is previewed for its length, and a preview stops`() {
        val file = track(dir, 0, 1500)
        // Previews from 700 ms for 303 ms, so playback ends at 1003.
        player.previewAt(file, 700, 303)
        assertEquals(303L, player.duration.value)
        // A preview belongs to no playlist track, hence −1.
        assertEquals(-1, player.currentTrackIndex.value)
        waitFor("played") { heardMs() > 0 }
        // A finished preview goes back to IDLE, not COMPLETED.
        waitFor("preview end") { state() == PlaybackState.IDLE || state() == PlaybackState.ERROR }
        assertEquals(PlaybackState.IDLE, state())
        val heard = runs(heard())
        assertEquals(1, heard.size)
        near(700.0, heard[0].fromMs, 1.0, "from"); near(1003.0, heard[0].toMs, 1.0, "to")

        // A 1000 ms preview from the start, stopped early.
        player.previewAt(file, 0, 1000)
        waitFor("preview playing") { player.currentPosition.value > 100 }
        player.stopPreview()
        assertEquals(PlaybackState.IDLE, state())
        // stopPreview resets the position to 0.
        assertEquals(0L, player.currentPosition.value)
        val atStop = heardMs()
        Thread.sleep(100)
        // Nothing more is heard after the stop.
        assertEquals(atStop, heardMs())
        // Less than both previews in full, so the second one was cut short.
        assertTrue(atStop < 303 + 1000)
    }
}
