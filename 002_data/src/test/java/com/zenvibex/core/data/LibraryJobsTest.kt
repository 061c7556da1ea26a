/*
 * Checks the library jobs of the data layer end to end. Each test takes real repositories and
 * query objects from the Koin container that KoinDataTest sets up. It works on audio files made
 * under musicDir() and a database file under home, then reads the results back through both the
 * repositories and the raw queries. The database is created by the first lookup that needs it, so
 * a test can place an old file before that lookup to exercise migration.
 */
package com.zenvibex.core.data

import com.zenvibex.core.data.local.KaraokeDatabase
import com.zenvibex.core.data.local.LyricCacheQueries
import com.zenvibex.core.data.local.SongQueries
import com.zenvibex.core.data.repository.AutoTagRepository
import com.zenvibex.core.data.repository.LyricRepository
import com.zenvibex.core.data.repository.MusicRepository
import com.zenvibex.core.data.repository.SceneRepository
import com.zenvibex.core.data.repository.SongCleanupService
import com.zenvibex.core.data.repository.extractAudioMetadata
import com.zenvibex.core.data.repository.findFFprobe
import com.zenvibex.core.data.repository.generateSongId
import com.zenvibex.core.model.FilterRules
import com.zenvibex.core.model.LyricLine
import com.zenvibex.core.model.LyricResult
import com.zenvibex.core.model.MediaKind
import com.zenvibex.core.model.ScenePreset
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** D1 to D5: the library database, importing songs, reading and keeping their data, removing them. */
class LibraryJobsTest : KoinDataTest() {

    @Test
    fun `D1 the first lookup creates, migrates and seeds the database once`() {
        // The path is fixed relative to home. Asserting that the file is absent first proves that
        // the lookup below creates it, not the setup.
        val dbFile = File(home, ".zenvibex/data/zenvibex.db")
        assertFalse(dbFile.exists())

        // Resolving KaraokeDatabase and running one query is enough to create the file, apply the
        // schema and seed the four system presets, in the order this query returns them.
        val presets = get<KaraokeDatabase>().scenePresetQueries.getSystemPresets().executeAsList()
        assertTrue(dbFile.isFile)
        assertEquals(
            listOf(ScenePreset.ID_DRIVING, ScenePreset.ID_PARTY, ScenePreset.ID_LEISURE, ScenePreset.ID_RELAX),
            presets.map { it.id },
        )
        // The migrated schema has every table the queries use, including the later columns.
        get<KaraokeDatabase>().songQueries.getAllSongsIncludingRemoved().executeAsList()
        get<KaraokeDatabase>().songAutoTagsQueries.getAllAutoTags().executeAsList()

        // A second start on the same file migrates again without harm and does not seed twice.
        closeKoinApp()
        // After closeKoinApp, the next get builds a new container on the same file, so seeding
        // must notice the presets already stored. Four rows, not eight, show that it did.
        val again = get<KaraokeDatabase>().scenePresetQueries.getAllPresets().executeAsList()
        assertEquals(4, again.size)
        val driving = runBlocking { get<SceneRepository>().getPresetById(ScenePreset.ID_DRIVING) }
        assertEquals(FilterRules(bpmMin = 100, bpmMax = 130, preferredEnergy = 2), driving?.filterRules)
    }

    @Test
    fun `D1 an older database file gains the later table and columns and keeps its rows`() = runBlocking<Unit> {
        // The schema before songAutoTags, songs.removed and songs.mediaKind, with one song in it.
        val dbFile = File(home, ".zenvibex/data/zenvibex.db").apply { parentFile.mkdirs() }
        // The file is written with plain JDBC before any Koin lookup, so the later get meets an
        // existing database and must migrate it in place. The folders are made first because the
        // connection creates only the file.
        DriverManager.getConnection("jdbc:sqlite:${dbFile.absolutePath}").use { c ->
            c.createStatement().use { st ->
                st.executeUpdate(
                    "CREATE TABLE songs (id TEXT NOT NULL PRIMARY KEY, filePath TEXT NOT NULL, title TEXT NOT NULL, " +
                        "artist TEXT NOT NULL, album TEXT NOT NULL, duration INTEGER NOT NULL, bpm INTEGER NOT NULL, " +
                        "energyLevel INTEGER NOT NULL, beatClarity INTEGER NOT NULL, mood INTEGER NOT NULL, " +
                        "userVocalVolume INTEGER NOT NULL, userAccompanimentVolume INTEGER NOT NULL, customTags TEXT NOT NULL, " +
                        "sampleRate INTEGER NOT NULL, bitDepth INTEGER NOT NULL, lastPlayed INTEGER NOT NULL, genre TEXT NOT NULL, " +
                        "vocalGender INTEGER NOT NULL, musicalKey INTEGER NOT NULL, analysisStatus INTEGER NOT NULL)",
                )
                // The values follow the CREATE column order: a duration of 61000 ms, customTags as
                // a JSON array with one entry, and no removed or mediaKind column yet.
                st.executeUpdate(
                    "INSERT INTO songs VALUES ('old', '/m/old.mp3', 'Old', 'Someone', '', 61000, 90, 1, 1, 0, 80, 70, " +
                        "'[\"kept\"]', 44100, 16, 5, 'pop', 0, 3, 2)",
                )
            }
        }

        // This first lookup runs the migration, and the old row must come through it with its
        // values intact.
        val old = get<MusicRepository>().getSongByPath("/m/old.mp3")!!
        // 61000 ms is 61 s, which formats as 01:01, and the JSON tag text parses to the single tag
        // "kept".
        assertEquals(listOf("Old", "01:01", "kept"), listOf(old.title, old.formattedDuration, old.customTags.single()))
        // The columns added by migration give the old row removed = false and the kind AUDIO.
        assertFalse(old.removed)
        assertEquals(MediaKind.AUDIO, old.mediaKind)
        // Setting the flag writes the new removed column, and getRemovedSongPaths reads it back by
        // path.
        get<MusicRepository>().setSongRemoved(old.id, true)
        assertEquals(listOf("/m/old.mp3"), get<SongQueries>().getRemovedSongPaths().executeAsList())
        // An empty list, not an error, shows that the songAutoTags table now exists.
        assertEquals(emptyList(), get<AutoTagRepository>().getAutoTags(old.id))
        assertEquals(4, get<KaraokeDatabase>().scenePresetQueries.getSystemPresets().executeAsList().size)
    }

    @Test
    fun `D2 importSong reads the metadata through ffprobe and keeps one row per path`() = runBlocking<Unit> {
        // A 2 s WAV with title, artist and album tags, so every metadata field has a known
        // expected value.
        val file = makeAudio(
            File(musicDir(), "tone.wav"), seconds = 2.0,
            metadata = mapOf("title" to "Sine Song", "artist" to "Test Artist", "album" to "Tones"),
        )
        val repo = get<MusicRepository>()

        val song = assertNotNull(repo.importSong(file.absolutePath))
        // The id is derived from the absolute path alone, which is how a second import of the same
        // path finds the existing row.
        assertEquals(generateSongId(file.absolutePath), song.id)
        assertEquals("Sine Song", song.title)
        assertEquals("Test Artist", song.artist)
        assertEquals("Tones", song.album)
        assertEquals(2000L, song.durationMs)
        assertEquals(44100, song.sampleRate)
        assertEquals(16, song.bitDepth)
        assertEquals(MediaKind.AUDIO, song.mediaKind)

        assertEquals(song.id, repo.importSong(file.absolutePath)?.id)
        assertEquals(1, repo.getAllSongsIncludingRemoved().first().size)

        // Without tags the file name gives the title, and the artist falls back to the unknown singer.
        val bare = makeAudio(File(musicDir(), "no tags.mp3"))
        val plain = assertNotNull(repo.importSong(bare.absolutePath))
        assertEquals("no tags", plain.title)
        assertEquals("未知歌手", plain.artist)
        assertNull(plain.album)
        // MP3 duration is checked as a range because MP3 framing adds padding, so the reported
        // length is not exact.
        assertTrue(plain.durationMs in 900L..1200L, "mp3 duration ${plain.durationMs}")

        // Vorbis comments as taggers write them, in capitals.
        val flac = makeAudio(File(musicDir(), "third.flac"), metadata = mapOf("TITLE" to "Third Stone", "ARTIST" to "Eve Fox"))
        val tagged = assertNotNull(repo.importSong(flac.absolutePath))
        assertEquals(listOf("Third Stone", "Eve Fox"), listOf(tagged.title, tagged.artist))
        assertEquals(3, repo.getAllSongs().first().size)
    }

    @Test
    fun `D2 an embedded ffprobe whose copy broke off is copied whole the next time`() {
        val ffprobe = File(assertNotNull(findFFprobe()))
        // Serves the system's ffprobe as the embedded one, failing after [bytes] bytes as a full disk would.
        fun embedded(bytes: Long) = object : ClassLoader(null) {
            override fun getResourceAsStream(name: String): InputStream? = if (name != "ffprobe/ffprobe") null else
                object : FilterInputStream(ffprobe.inputStream()) {
                    var left = bytes
                    // The remaining count is checked before each read, so the stream fails on the
                    // first read after at least `bytes` bytes were served. Long.MAX_VALUE never
                    // fails.
                    override fun read(b: ByteArray, off: Int, len: Int): Int {
                        if (left <= 0) throw IOException("No space left on device")
                        return super.read(b, off, len).also { left -= it }
                    }
                }
        }
        val file = makeAudio(File(musicDir(), "tone.wav"), seconds = 2.0)
        val thread = Thread.currentThread()
        val loader = thread.contextClassLoader
        try {
            // Even with the copy breaking after 8192 bytes, the duration must still come out as
            // 2000 ms.
            thread.contextClassLoader = embedded(bytes = 8192)
            assertEquals(2000L, extractAudioMetadata(file.absolutePath)?.duration)
            // The second call gets a loader that serves the whole file, so the broken copy must be
            // redone rather than reused.
            thread.contextClassLoader = embedded(bytes = Long.MAX_VALUE)
            assertEquals(2000L, extractAudioMetadata(file.absolutePath)?.duration)
            // Equal lengths prove that the file under home/.zenvibex/bin was replaced by a
            // complete copy.
            assertEquals(ffprobe.length(), File(home, ".zenvibex/bin/ffprobe").length())
        } finally {
            // Restoring the loader keeps the fake one from reaching later code on this thread.
            thread.contextClassLoader = loader
        }
    }

    @Test
    fun `D3 songs are listed, fetched by id and path, and searched`() = runBlocking<Unit> {
        val repo = get<MusicRepository>()
        val a = repo.importSong(makeAudio(File(musicDir(), "a.wav"), metadata = mapOf("title" to "Morning Light", "artist" to "Alpha")).absolutePath)!!
        val b = repo.importSong(makeAudio(File(musicDir(), "b.wav"), metadata = mapOf("title" to "Night Drive", "artist" to "Beta", "album" to "Roads")).absolutePath)!!
        // Song a gets the later lastPlayed (2000 against 1000), and the list below expects a
        // first.
        repo.updateLastPlayed(a.id, 2000L)
        repo.updateLastPlayed(b.id, 1000L)
        repo.setSongRemoved(b.id, true)

        // getAllSongs leaves out the removed song b, while the IncludingRemoved variant and the
        // lookups by id and path still return it.
        assertEquals(listOf(a.id), repo.getAllSongs().first().map { it.id })
        assertEquals(listOf(a.id, b.id), repo.getAllSongsIncludingRemoved().first().map { it.id })
        assertEquals("Morning Light", repo.getSongById(a.id)?.title)
        assertEquals(b.id, repo.getSongByPath(b.filePath)?.id)
        assertNull(repo.getSongById("nope"))
        assertNull(repo.getSongByPath("/nowhere.wav"))

        assertEquals(listOf(a.id), repo.searchSongs("morning").first().map { it.id }) // title, any case
        assertEquals(listOf(a.id), repo.searchSongs("alp").first().map { it.id }) // artist
        repo.setSongRemoved(b.id, false)
        assertEquals(listOf(b.id), repo.searchSongs("road").first().map { it.id }) // album
        assertTrue(repo.searchSongs("zzz").first().isEmpty())
    }

    @Test
    fun `D4 tags, volumes, last played, analysis and the removed flag are kept`() = runBlocking<Unit> {
        val repo = get<MusicRepository>()
        val id = repo.importSong(makeAudio(File(musicDir(), "keep.wav")).absolutePath)!!.id

        // Adding favourite twice leaves one entry, and removing duet leaves only favourite.
        repo.addCustomTag(id, "favourite")
        repo.addCustomTag(id, "duet")
        repo.addCustomTag(id, "favourite")
        repo.removeCustomTag(id, "duet")
        // 150 and -5 come back as 100 and 0, so both volumes are clamped to 0..100.
        repo.saveVolumeSettings(id, 150, -5)
        repo.updateLastPlayed(id, 1_700_000_000_000L)
        // Storing analysis values is what makes isAnalyzed true for a fresh import.
        repo.updateSongAnalysis(id, bpm = 128, energy = 2, clarity = 1, mood = 0)

        val song = repo.getSongById(id)!!
        assertEquals(listOf("favourite"), song.customTags)
        assertEquals(100, song.userVocalVolume)
        assertEquals(0, song.userAccompanimentVolume)
        assertEquals(1_700_000_000_000L, song.lastPlayed)
        assertEquals(listOf(128, 2, 1, 0), listOf(song.bpm, song.energyLevel, song.beatClarity, song.mood))
        assertTrue(song.isAnalyzed)

        // The removed flag hides the song from getAllSongs, yet getSongById still returns it.
        // Clearing the flag lists it again.
        repo.setSongRemoved(id, true)
        assertTrue(repo.getSongById(id)!!.removed)
        assertTrue(repo.getAllSongs().first().isEmpty())
        repo.setSongRemoved(id, false)
        assertEquals(listOf(id), repo.getAllSongs().first().map { it.id })
    }

    @Test
    fun `D5 cleanupByPath removes the song and its lyric cache`() = runBlocking<Unit> {
        val repo = get<MusicRepository>()
        val keep = repo.importSong(makeAudio(File(musicDir(), "keep.wav")).absolutePath)!!
        val gone = repo.importSong(makeAudio(File(musicDir(), "gone.wav")).absolutePath)!!
        val lyric = LyricResult(listOf(LyricLine.LineLevelLyric(0, "la")), "lrc", false)
        get<LyricRepository>().cacheLyric(keep.id, lyric)
        get<LyricRepository>().cacheLyric(gone.id, lyric)

        // cleanupByPath finds the song by file path and returns it, or returns null for a path it
        // does not know.
        val removed = get<SongCleanupService>().cleanupByPath(gone.filePath)
        assertEquals(gone.id, removed?.id)
        // The row is deleted, not flagged: getSongById gives null, and only one row remains even
        // counting removed songs.
        assertNull(repo.getSongById(gone.id))
        assertNull(get<LyricCacheQueries>().getCachedLyric(gone.id).executeAsOneOrNull())
        // The other song and its lyric stay; an unknown path deletes nothing.
        assertNotNull(get<SongQueries>().getSongById(keep.id).executeAsOneOrNull())
        assertNotNull(get<LyricRepository>().getCached(keep.id))
        assertNull(get<SongCleanupService>().cleanupByPath("/no/such.wav"))
        assertEquals(1, repo.getAllSongsIncludingRemoved().first().size)
    }
}
