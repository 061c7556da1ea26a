/*
 * Plays short generated tracks through a PlayerWrapper from a fresh Koin graph per test and checks
 * its state flows and what StandInSourceDataLine recorded. setUp clears the shared record of
 * opened lines, so counts and heardMs cover only the current test. tearDown releases the player
 * before closing Koin. Waits poll with waitFor rather than sleeping a fixed time.
 */
package com.zenvibex.core.audio.player

import com.zenvibex.core.audio.player.PlayerTestKit.heardMs
import com.zenvibex.core.audio.player.PlayerTestKit.track
import com.zenvibex.core.audio.player.PlayerTestKit.waitFor
import com.zenvibex.stubs.audio.StandInSourceDataLine
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.io.TempDir
import org.koin.core.KoinApplication

/** The player's slips that the job tests do not already pin, and the rules they rest on. */
class PlayerSlipsTest {
    @TempDir lateinit var dir: File
    private lateinit var app: KoinApplication
    /**
     * A getter rather than a field, so it always resolves from the app built in setUp.
     */
    private val player get() = app.koin.get<PlayerWrapper>()

    @BeforeTest fun setUp() {
        app = PlayerTestKit.koin(File(dir, "home"))
        StandInSourceDataLine.opened.clear()
    }

    @AfterTest fun tearDown() { player.release(); PlayerTestKit.close(app) }

    @Test fun `P2 durations are probed to the end while the playlist plays`() {
        player.setPlaylist(listOf(track(dir, 0, 2500), track(dir, 1, 2500), track(dir, 2, 1500)))
        player.playIndex(0)
        // 6500 is 2500 + 2500 + 1500, so the wait ends only once every track has been probed, not
        // just the one playing.
        waitFor("total duration", 5_000) { player.duration.value == 6500L }
    }

    @Test fun `P5 after a seek the old writer, released late, leaves the position alone`() {
        player.play(track(dir, 0, 1500))
        waitFor("playing") { heardMs() > 200 }
        // A stuck device holds the writer in write beyond the seek's 100 ms wait.
        StandInSourceDataLine.stalled = true
        try {
            Thread.sleep(150)
            player.seekTo(1000)
            val end = System.currentTimeMillis() + 150
            while (System.currentTimeMillis() < end) {
                // Any position under the seek target within 150 ms of the seek fails the test,
                // however briefly it shows.
                assertTrue(player.currentPosition.value >= 1000, "position ${player.currentPosition.value}")
                Thread.sleep(1)
            }
        } finally {
            // stalled is shared static state, so it is cleared in finally even when an assertion
            // fails.
            StandInSourceDataLine.stalled = false
        }
        waitFor("completed") { player.playbackState.value == PlaybackState.COMPLETED }
    }

    @Test fun `P9 a failure is reported through events`() {
        val scope = CoroutineScope(Dispatchers.Default)
        val events = PlayerTestKit.events(player, scope)
        player.playLooping(File(dir, "missing.wav").path, 0, 500)
        waitFor("error event") { events.isNotEmpty() }
        assertEquals(PlaybackState.ERROR, player.playbackState.value)
        assertIs<PlayerEvent.Error>(events.single())
        scope.cancel()
    }

    @Test fun `an index outside the playlist, a toggle or a seek with nothing loaded plays nothing`() {
        player.playIndex(3)
        player.togglePlayPause()
        player.seekTo(500)
        assertEquals(PlaybackState.IDLE, player.playbackState.value)
        assertEquals(0L, player.currentPosition.value)
        // Gives any asynchronous start time to open a line before the count is read.
        Thread.sleep(50)
        assertEquals(0, StandInSourceDataLine.opened.size)
    }
}
