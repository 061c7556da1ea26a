/*
 * Checks that the data layer answers bad input with null, empty values or a logged failure instead
 * of an exception, except when a system scene preset is updated. Each test runs against the fresh
 * database KoinDataTest provides. The cache test writes corrupt rows straight through
 * KaraokeDatabase queries and reads them back through the repositories. The online test points
 * LrcLibClient at a local server in three states and collects what its failure logger receives.
 */
package com.zenvibex.core.data

import com.sun.net.httpserver.HttpServer
import com.zenvibex.core.data.local.KaraokeDatabase
import com.zenvibex.core.data.network.LrcLibClient
import com.zenvibex.core.data.repository.AutoTagRepository
import com.zenvibex.core.data.repository.LyricRepository
import com.zenvibex.core.data.repository.MusicRepository
import com.zenvibex.core.data.repository.SceneRepository
import com.zenvibex.core.data.repository.StructureCacheRepository
import com.zenvibex.core.data.repository.generateSongId
import com.zenvibex.core.model.AppError
import com.zenvibex.core.model.FilterRules
import com.zenvibex.core.model.ScenePreset
import com.zenvibex.core.model.medley.segmenter.EnergyCurve
import com.zenvibex.core.model.medley.segmenter.SongStructureCache
import com.zenvibex.stubs.lrclib.LrcLibStandIn
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

/** The error paths the data jobs rest on. */
class ErrorPathsTest : KoinDataTest() {

    @Test
    fun `a system preset is refused on update and on delete`() = runBlocking<Unit> {
        val scenes = get<SceneRepository>()
        val driving = scenes.getPresetById(ScenePreset.ID_DRIVING)!!
        assertTrue(driving.isSystem)

        assertFailsWith<IllegalArgumentException> { scenes.updateCustomScene(driving.copy(name = "Mine now")) }
        // Deleting a system preset does not throw; the checks after it show it also changed
        // nothing, and four system presets remain.
        scenes.deleteCustomScene(ScenePreset.ID_DRIVING)

        assertEquals(driving, scenes.getPresetById(ScenePreset.ID_DRIVING))
        assertEquals(4, scenes.getAllPresets().first().count { it.isSystem })
    }

    @Test
    fun `a blank path, a missing file or a file that is not audio imports nothing`() = runBlocking<Unit> {
        val repo = get<MusicRepository>()
        val text = File(musicDir(), "notes.mp3").apply { writeText("these are not MPEG frames\n") }
        // A zero-byte file with an audio extension, next to a text file named as an mp3.
        val empty = File(musicDir(), "empty.wav").apply { writeBytes(ByteArray(0)) }

        assertNull(repo.importSong(""))
        assertNull(repo.importSong("   "))
        assertNull(repo.importSong(File(musicDir(), "missing.wav").absolutePath))
        assertNull(repo.importSong(text.absolutePath))
        assertNull(repo.importSong(empty.absolutePath))
        // Even the list that includes removed songs is empty, so no failed import left a row.
        assertEquals(emptyList(), repo.getAllSongsIncludingRemoved().first())
    }

    @Test
    fun `undecodable cached JSON reads as a miss, never as an error`() = runBlocking<Unit> {
        val db = get<KaraokeDatabase>()
        val dir = musicDir()

        // Lyric cache: a miss, so loading goes on to the files and then to the paid check, and a hit repairs the row.
        db.lyricCacheQueries.cacheLyric("bad", "lrc", "", "{\"lines\": [oops", System.currentTimeMillis())
        db.lyricCacheQueries.cacheLyric("shape", "lrc", "", "{\"lines\": 5}", System.currentTimeMillis())
        val lyrics = get<LyricRepository>()
        assertNull(lyrics.getCached("bad"))
        assertNull(lyrics.getCached("shape"))
        val bare = makeAudio(File(dir, "bare.wav"))
        // There is no cache hit and no lyric file beside bare.wav, so loading ends in a
        // LicenseRequired failure.
        assertIs<AppError.LicenseRequired>(lyrics.loadLyric("bad", bare.absolutePath).exceptionOrNull())
        File(dir, "bare.lrc").writeText("[00:01.00]Back again\n")
        // With bare.lrc beside the audio, the same id now loads from the file, and getCached then
        // returns that text, so the bad row was overwritten.
        assertEquals("Back again", lyrics.loadLyric("bad", bare.absolutePath).getOrThrow().lines.single().text)
        assertEquals("Back again", lyrics.getCached("bad")?.lines?.single()?.text)

        // Custom tags, scene rules and auto tags that do not decode give their empty values.
        val song = get<MusicRepository>().importSong(bare.absolutePath)!!
        // Written straight to the table, bypassing the repository's own encoding; adding a tag
        // afterwards starts from the empty list.
        db.songQueries.updateCustomTags("not json", song.id)
        assertEquals(emptyList(), get<MusicRepository>().getSongById(song.id)!!.customTags)
        get<MusicRepository>().addCustomTag(song.id, "fresh")
        assertEquals(listOf("fresh"), get<MusicRepository>().getSongById(song.id)!!.customTags)
        // The filter rules text does not parse, so the preset reads with default FilterRules.
        db.scenePresetQueries.insertPreset("odd", "Odd", "?", 0L, "[1,2", 9L)
        assertEquals(FilterRules(), get<SceneRepository>().getPresetById("odd")!!.filterRules)
        db.songAutoTagsQueries.replaceAutoTags(generateSongId("/x.mp3"), "{oops")
        assertEquals(emptyList(), get<AutoTagRepository>().getAutoTags(generateSongId("/x.mp3")))

        // Structure cache: a blob with a bad checksum, a short one and one of another format are misses.
        val structures = get<StructureCacheRepository>()
        structures.put(SongStructureCache("s", 1, emptyList(), EnergyCurve(peaks = floatArrayOf(0.25f))))
        val good = db.songStructureCacheQueries.getBySongId("s").executeAsOne().structureBlob
        // A copy of a real blob with one byte changed, so only the integrity check can reject it.
        db.songStructureCacheQueries.upsert("flipped", 1, good.copyOf().also { it[20] = (it[20] + 1).toByte() }, 0)
        db.songStructureCacheQueries.upsert("short", 1, byteArrayOf(1, 2, 3), 0)
        db.songStructureCacheQueries.upsert("json", 1, "{\"songId\":\"json\",\"cacheVersion\":1,\"sections\":[]}".toByteArray(), 0)
        for (id in listOf("flipped", "short", "json")) {
            assertNull(structures.get(id), id)
            // Each bad blob fails both get and hasValid, not just one of them.
            assertFalse(structures.hasValid(id), id)
        }
        // Bad blobs are left out of the map, so only the intact entry comes back.
        assertEquals(setOf("s"), structures.getBatch(listOf("s", "flipped", "short", "json")).keys)
    }

    @Test
    fun `the online search answers null and reports it when the server fails, is gone or sends no JSON`() = runBlocking<Unit> {
        val failures = mutableListOf<String>()
        val standIn = LrcLibStandIn(tempDir.resolve("empty").toFile().apply { mkdirs() }).start()
        // use stops the server when the block ends, and its address is reused below once nothing
        // listens there.
        standIn.use { server ->
            // Both terms blank: the request has no track_name and the server answers 400.
            val client = LrcLibClient(OkHttpClient(), failureLogger = { failures += it }, baseUrl = server.baseUrl)
            assertNull(client.searchSyncedLyrics("  ", "(live)"))
            // single() also requires that exactly one failure was logged.
            assertTrue(failures.single().contains("HTTP 400"), failures.toString())
        }

        // The same address once the server is stopped.
        failures.clear()
        // Same base URL with the server stopped: the result is null again, and the logged message
        // starts with LRCLIB search failed.
        assertNull(LrcLibClient(OkHttpClient(), { failures += it }, standIn.baseUrl).searchSyncedLyrics("Song", "Artist"))
        assertTrue(failures.single().startsWith("LRCLIB search failed"), failures.toString())

        // A server whose answer is not the JSON array.
        val html = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The context at / matches every request path, so requests under the /api base below are
        // answered with HTML too.
        html.createContext("/") { exchange ->
            val body = "<html>maintenance</html>".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        html.start()
        try {
            failures.clear()
            val client = LrcLibClient(OkHttpClient(), { failures += it }, "http://127.0.0.1:${html.address.port}/api")
            assertNull(client.searchSyncedLyrics("Song", "Artist"))
            // Only that exactly one failure was logged is checked, not its wording.
            assertNotNull(failures.singleOrNull(), failures.toString())
        } finally {
            // In finally, so the server stops even when an assertion fails.
            html.stop(0)
        }
    }
}
