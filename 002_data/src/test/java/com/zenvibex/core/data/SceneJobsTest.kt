/*
 * Exercises SceneRepository on a fresh database whose four system presets are seeded on first use.
 * Custom scenes are created, read back, changed and deleted, and exclusion lists for each scene
 * are built up and trimmed.
 */
package com.zenvibex.core.data

import com.zenvibex.core.data.repository.SceneRepository
import com.zenvibex.core.model.FilterRules
import com.zenvibex.core.model.ScenePreset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** D6 and D7: scene presets and the songs excluded from a scene. */
class SceneJobsTest : KoinDataTest() {

    @Test
    fun `D6 custom scenes are created, updated and deleted beside the system presets`() = runBlocking<Unit> {
        val scenes = get<SceneRepository>()
        assertEquals(4, scenes.getAllPresets().first().count { it.isSystem })

        val rules = FilterRules(bpmMin = 90, tags = listOf("favourite"))
        // A created scene is not a system preset and gets a positive createdAt. Its id is what the
        // later lookups use.
        val created = scenes.createCustomScene("Late train", "🚆", rules)
        assertFalse(created.isSystem)
        assertTrue(created.createdAt > 0)
        val stored = scenes.getPresetById(created.id)!!
        assertEquals(listOf("Late train", "🚆"), listOf(stored.name, stored.icon))
        assertEquals(rules, stored.filterRules)
        assertEquals(5, scenes.getAllPresets().first().size)

        // Updating passes a changed copy of the stored preset, and the id it carries selects the
        // row to change.
        scenes.updateCustomScene(stored.copy(name = "Early train", filterRules = rules.copy(bpmMax = 120)))
        val updated = scenes.getPresetById(created.id)!!
        assertEquals("Early train", updated.name)
        assertEquals(120, updated.filterRules.bpmMax)

        scenes.deleteCustomScene(created.id)
        assertNull(scenes.getPresetById(created.id))
        // Deleting a system preset's id removes nothing.
        scenes.deleteCustomScene(ScenePreset.ID_PARTY)
        assertEquals(4, scenes.getAllPresets().first().size)
    }

    @Test
    fun `D7 songs are excluded from one scene and brought back`() = runBlocking<Unit> {
        val scenes = get<SceneRepository>()
        scenes.excludeSongFromScene(ScenePreset.ID_DRIVING, "song-1")
        scenes.excludeSongFromScene(ScenePreset.ID_DRIVING, "song-2")
        // The repeated exclusion of song-1 still shows song-1 only once in the set below.
        scenes.excludeSongFromScene(ScenePreset.ID_DRIVING, "song-1")
        scenes.excludeSongFromScene(ScenePreset.ID_PARTY, "song-1")

        assertEquals(setOf("song-1", "song-2"), scenes.getExcludedSongIds(ScenePreset.ID_DRIVING).first())
        assertEquals(setOf("song-1"), scenes.getExcludedSongIds(ScenePreset.ID_PARTY).first())

        // Removing an exclusion affects only the named scene, so song-1 stays excluded from the
        // party scene.
        scenes.removeExclusion(ScenePreset.ID_DRIVING, "song-1")
        assertEquals(setOf("song-2"), scenes.getExcludedSongIds(ScenePreset.ID_DRIVING).first())
        assertEquals(setOf("song-1"), scenes.getExcludedSongIds(ScenePreset.ID_PARTY).first())
        // A scene with no exclusions gives an empty set, not null.
        assertTrue(scenes.getExcludedSongIds(ScenePreset.ID_RELAX).first().isEmpty())
    }
}
