package com.zenvibex.core.data

import com.zenvibex.core.data.network.LrcLibClient
import com.zenvibex.core.data.repository.LyricRepository
import com.zenvibex.core.model.AppError
import com.zenvibex.core.model.LyricLine
import com.zenvibex.core.model.LyricResult
import com.zenvibex.stubs.lrclib.LrcLibStandIn
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

/** D8 and D9: a song's lyrics from its files and the cache, and the online search against the LRCLIB stand-in. */
class LyricJobsTest : KoinDataTest() {

    /**
     * Reduces a result to pairs of start time and text, so a whole lyric compares in one
     * assertion.
     */
    private fun LyricResult.timed() = lines.map { it.startTimeMs to it.text }

    @Test
    fun `D8 loadLyric takes the newer of sidecar and cache, then the ID3 USLT frame, then the paid check`() = runBlocking<Unit> {
        val lyrics = get<LyricRepository>()
        val dir = musicDir()

        // A sidecar .lrc beside the audio file; a line with two time tags gives two entries.
        val wav = makeAudio(File(dir, "side.wav"))
        val lrc = File(dir, "side.lrc").apply { writeText("[ti:Side]\n[00:01.00][00:05.00]First\n[00:03.50]Second\n") }
        val fromSidecar = lyrics.loadLyric("s1", wav.absolutePath).getOrThrow()
        // The ti tag yields no line, and the lines are sorted by time: First appears at 1000 and
        // 5000, with Second between them.
        assertEquals(listOf(1000L to "First", 3500L to "Second", 5000L to "First"), fromSidecar.timed())
        assertEquals("lrc", fromSidecar.lyricType)
        // A successful load stores its result in the cache under the song id.
        assertEquals(fromSidecar, lyrics.getCached("s1"))

        // A newer cache entry wins over the older sidecar; a sidecar changed after it wins again.
        val edited = LyricResult(listOf(LyricLine.LineLevelLyric(0, "Edited by hand")), "lrc", false)
        // The cache entry is written after the sidecar's last change, so it counts as newer.
        lyrics.cacheLyric("s1", edited)
        assertEquals(edited, lyrics.loadLyric("s1", wav.absolutePath).getOrThrow())
        lrc.writeText("[00:02.00]Rewritten\n")
        // Moving the sidecar's modification time a minute ahead makes it newer than the cache
        // without waiting.
        lrc.setLastModified(System.currentTimeMillis() + 60_000)
        // A newer .krc sidecar that this layer cannot parse is passed over for the .lrc.
        File(dir, "side.krc").apply { writeText("not a krc") }.setLastModified(System.currentTimeMillis() + 120_000)
        assertEquals(listOf(2000L to "Rewritten"), lyrics.loadLyric("s1", wav.absolutePath).getOrThrow().timed())

        // No sidecar and no cache: the USLT frame of the mp3's ID3 tag.
        val mp3 = makeMp3WithUslt(File(dir, "embedded.mp3"), "[00:00.50]第一行\n[00:02.25]Second line")
        val embedded = lyrics.loadLyric("s2", mp3.absolutePath).getOrThrow()
        assertEquals(listOf(500L to "第一行", 2250L to "Second line"), embedded.timed())
        assertEquals(embedded, lyrics.getCached("s2"))

        // No lyric anywhere: the paid generation check answers.
        val bare = makeAudio(File(dir, "bare.mp3"))
        val none = lyrics.loadLyric("s3", bare.absolutePath)
        // With nothing found, the result is a failure carrying LicenseRequired, and no cache entry
        // is written.
        assertIs<AppError.LicenseRequired>(none.exceptionOrNull())
        assertNull(lyrics.getCached("s3"))
    }

    @Test
    fun `D9 searchSyncedLyrics finds a track the LRCLIB stand-in holds and not one it lacks`() = runBlocking<Unit> {
        val catalogue = tempDir.resolve("lrclib").toFile().apply { mkdirs() }
        File(catalogue, "The Beatles - Let It Be.lrc")
            .writeText("[ti:Let It Be]\n[ar:The Beatles]\n[00:01.00]When I find myself in times of trouble\n[00:05.20]Mother Mary comes to me\n")
        File(catalogue, "Other - Song.lrc").writeText("[00:01.00]Something else\n")

        LrcLibStandIn(catalogue).start().use { server ->
            val failures = mutableListOf<String>()
            // failureLogger collects every failure message, so the last assertion shows that
            // neither the match nor the miss was logged as a failure.
            val client = LrcLibClient(OkHttpClient(), failureLogger = { failures += it }, baseUrl = server.baseUrl)

            // The query differs from the catalogue entry in case and by a bracketed suffix, yet it
            // still matches.
            val match = assertNotNull(client.searchSyncedLyrics("let it be (Remastered 2009)", "the beatles"))
            assertEquals("Let It Be", match.trackName)
            assertEquals("The Beatles", match.artistName)
            // Only the timed lines come back: the ti and ar header tags and the final newline are
            // gone.
            assertEquals(
                "[00:01.00]When I find myself in times of trouble\n[00:05.20]Mother Mary comes to me",
                match.syncedLyrics,
            )

            assertNull(client.searchSyncedLyrics("Yesterday", "The Beatles"))
            assertEquals(emptyList(), failures)
        }
    }
}
