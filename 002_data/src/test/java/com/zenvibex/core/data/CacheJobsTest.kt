/*
 * Checks auto tags, the song-structure cache and cut records through the Koin graph that
 * KoinDataTest builds over a fresh database, along with the rules in TagRuleMapper. Each test
 * starts from an empty store in its own home, so the expected ids, orders and sets hold exactly.
 * structure builds the same entry for any id, so a read-back can be compared against a new copy.
 */
package com.zenvibex.core.data

import com.zenvibex.core.data.local.CutRecordQueries
import com.zenvibex.core.data.repository.AutoTagRepository
import com.zenvibex.core.data.repository.StructureCacheRepository
import com.zenvibex.core.data.repository.generateSongId
import com.zenvibex.core.model.PresetTag
import com.zenvibex.core.model.TagFeatures
import com.zenvibex.core.model.TagRuleMapper
import com.zenvibex.core.model.medley.segmenter.EnergyCurve
import com.zenvibex.core.model.medley.segmenter.SectionType
import com.zenvibex.core.model.medley.segmenter.SongSection
import com.zenvibex.core.model.medley.segmenter.SongStructureCache
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** D10 to D12: auto tags, the song-structure cache and cut records. */
class CacheJobsTest : KoinDataTest() {

    @Test
    fun `D10 auto tags are replaced, read, observed and deleted, and mapped from features`() = runBlocking<Unit> {
        val tags = get<AutoTagRepository>()
        val path = "/music/some song.mp3"
        // Path-based calls key their rows by this id, which is why the path's tags appear under it
        // in observeAllAutoTags.
        val id = tags.songIdForPath(path)
        assertEquals(generateSongId(path), id)
        assertEquals(32, id.length)

        // The repeated rock is dropped and first-seen order is kept, as getAutoTags reads back.
        tags.replaceAutoTags("a", listOf("rock", "party", "rock"))
        tags.replaceAutoTagsForPath(path, listOf("chill"))
        assertEquals(listOf("rock", "party"), tags.getAutoTags("a"))
        assertEquals(mapOf("a" to listOf("rock", "party"), id to listOf("chill")), tags.observeAllAutoTags().first())

        tags.replaceAutoTags("a", emptyList()) // an empty list removes the row
        tags.deleteAutoTags(id)
        assertEquals(emptyList(), tags.getAutoTags("a"))
        assertEquals(emptyMap(), tags.observeAllAutoTags().first())

        // 128 bpm with top energy and beat clarity and the rock genre; the list pins the order of
        // the tags, not just the set.
        val fast = TagRuleMapper.mapToTags(TagFeatures(bpm = 128, energyLevel = 2, beatClarity = 2, mood = 0, genre = "rock"))
        assertEquals(listOf(PresetTag.PASSIONATE, PresetTag.PARTY, PresetTag.WORKOUT, PresetTag.DRIVING, PresetTag.ROCK), fast)
        val calm = TagRuleMapper.mapToTags(TagFeatures(bpm = 80, energyLevel = 0, beatClarity = 0, mood = 2, genre = "jazz"))
        assertEquals(listOf(PresetTag.STUDY, PresetTag.CHILL, PresetTag.DINING), calm)
        // With every other feature at its default, the genre alone yields no tags.
        assertEquals(emptyList(), TagRuleMapper.mapToTags(TagFeatures(genre = "rock")))
    }

    /**
     * Sections and energy curve carry fixed values, so only songId and version vary between
     * entries.
     */
    private fun structure(songId: String, version: Int = 1) = SongStructureCache(
        songId = songId,
        cacheVersion = version,
        sections = listOf(
            SongSection(SectionType.INTRO, 0, 12_000, 0.5f, 0),
            SongSection(SectionType.CHORUS, 12_000, 45_500, 0.875f, 1),
        ),
        energyCurve = EnergyCurve(sampleIntervalMs = 250, peaks = floatArrayOf(0f, 0.5f, 1f), centroidTimesMs = listOf(3_000L, 40_000L)),
    )

    @Test
    fun `D11 the structure cache stores, reads back and expires entries`() = runBlocking<Unit> {
        val cache = get<StructureCacheRepository>()
        cache.put(structure("s1"))
        cache.put(structure("s2"))
        // Version 2 entries are stored and returned by getBatch, yet they fail hasValid and are
        // removed by cleanExpired.
        cache.put(structure("old", version = 2))

        val back = cache.get("s1")!!
        assertEquals(structure("s1").sections, back.sections)
        assertEquals(250, back.energyCurve.sampleIntervalMs)
        assertEquals(listOf(3_000L, 40_000L), back.energyCurve.centroidTimesMs)
        val peaks = back.energyCurve.peaks
        assertEquals(3, peaks.size)
        assertEquals(0f, peaks[0])
        assertEquals(0.5f, peaks[1], 1e-4f) // peaks are stored quantised to 16 bits
        assertEquals(1f, peaks[2])
        assertNull(cache.get("missing"))

        // Unknown ids are left out of the map rather than mapped to null.
        assertEquals(setOf("s1", "s2", "old"), cache.getBatch(listOf("s1", "s2", "old", "missing")).keys)
        assertTrue(cache.hasValid("s1"))
        assertFalse(cache.hasValid("old"))
        assertFalse(cache.hasValid("missing"))

        cache.cleanExpired()
        assertNull(cache.get("old"))
        // Deleting by id list removes only s2; s1 stays, and old is already gone.
        cache.deleteBySongIds(listOf("s2"))
        assertEquals(setOf("s1"), cache.getBatch(listOf("s1", "s2", "old")).keys)
    }

    @Test
    fun `D12 cut records are inserted, read, marked exported and deleted`() {
        val cuts = get<CutRecordQueries>()
        // Inserted in an order that matches neither expected order, so each query's own ordering
        // is what the checks pin.
        cuts.insertRecord("c2", "/m/a.wav", 30_000, 45_000, "a-chorus", 0, 2_000)
        cuts.insertRecord("c1", "/m/a.wav", 5_000, 20_000, "a-intro", 0, 1_000)
        cuts.insertRecord("c3", "/m/b.wav", 0, 10_000, "b-start", 0, 3_000)

        assertEquals(listOf("c3", "c2", "c1"), cuts.getAllRecords().executeAsList().map { it.id })
        assertEquals(listOf("c1", "c2"), cuts.getRecordsBySource("/m/a.wav").executeAsList().map { it.id })
        val c1 = cuts.getRecordById("c1").executeAsOne()
        // exported starts at 0 and becomes 1 only once the record is marked.
        assertEquals(listOf(5_000L, 20_000L, 0L), listOf(c1.startTime, c1.endTime, c1.exported))
        assertEquals("a-intro", c1.exportName)

        cuts.markAsExported("c1")
        assertEquals(1L, cuts.getRecordById("c1").executeAsOne().exported)
        assertEquals(0L, cuts.getRecordById("c2").executeAsOne().exported)

        // Removes every row whose source matches, both c1 and c2, and leaves the row for b.wav.
        cuts.deleteRecordsBySource("/m/a.wav")
        assertEquals(listOf("c3"), cuts.getAllRecords().executeAsList().map { it.id })
        assertNull(cuts.getRecordById("c1").executeAsOneOrNull())
    }
}
