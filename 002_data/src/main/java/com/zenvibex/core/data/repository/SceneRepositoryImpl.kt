/*
 * Converts stored scene preset rows to and from the ScenePreset domain model and implements
 * SceneRepository over SQLDelight queries. Rows keep isSystem as a 0/1 integer and the filter
 * rules as a JSON string. Decoding that JSON ignores unknown keys and falls back to default rules
 * when parsing fails. Read queries are exposed as Flows mapped on Dispatchers.IO, and each write
 * runs its query inside withContext(Dispatchers.IO).
 */
package com.zenvibex.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.zenvibex.core.data.local.SceneExclusionQueries
import com.zenvibex.core.data.local.ScenePresetQueries
import com.zenvibex.core.data.local.ScenePresets
import com.zenvibex.core.data.local.entity.ScenePresetEntity
import com.zenvibex.core.model.FilterRules
import com.zenvibex.core.model.ScenePreset
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

// ── ScenePresetEntity ↔ ScenePreset 转换 ──

fun ScenePresets.toDomain(): ScenePreset {
    // The generated row type stores isSystem and sortOrder as Long. Only 1L counts as system, and
    // sortOrder is narrowed with toInt. The row has no creation time, so createdAt is always 0
    // here.
    val json = Json { ignoreUnknownKeys = true }
    return ScenePreset(
        id = id,
        name = name,
        icon = icon,
        isSystem = isSystem == 1L,
        filterRules = parseFilterRules(json, filterRules),
        createdAt = 0,
        sortOrder = sortOrder.toInt()
    )
}

/**
 * Same mapping for the entity type, whose columns are Int. Only 1 means system, and createdAt is
 * again always 0.
 */
fun ScenePresetEntity.toDomain(): ScenePreset {
    val json = Json { ignoreUnknownKeys = true }
    return ScenePreset(
        id = id,
        name = name,
        icon = icon,
        isSystem = isSystem == 1,
        filterRules = parseFilterRules(json, filterRules),
        createdAt = 0,
        sortOrder = sortOrder
    )
}

fun ScenePreset.toEntity(): ScenePresetEntity {
    val json = Json { ignoreUnknownKeys = true }
    return ScenePresetEntity(
        id = id,
        name = name,
        icon = icon,
        isSystem = if (isSystem) 1 else 0,
        filterRules = json.encodeToString(FilterRules.serializer(), filterRules),
        sortOrder = sortOrder
    )
}

/**
 * Only SerializationException is caught, so a row with malformed or mismatched rule JSON maps to
 * default FilterRules() instead of failing the whole preset list. Other exceptions still
 * propagate.
 */
fun parseFilterRules(json: Json, rulesJson: String): FilterRules {
    return try {
        json.decodeFromString(FilterRules.serializer(), rulesJson)
    } catch (e: SerializationException) {
        FilterRules()
    }
}

// ===== 场景 Repository 实现 =====

class SceneRepositoryImpl(
    private val scenePresetQueries: ScenePresetQueries,
    private val sceneExclusionQueries: SceneExclusionQueries,
) : SceneRepository {
    /**
     * Codec for encoding rules on insert and update, configured like the one the mappers use.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * asFlow re-runs the query when SQLDelight reports a change to its tables. Each emitted list
     * of rows is then mapped to domain presets.
     */
    override fun getAllPresets(): Flow<List<ScenePreset>> =
        scenePresetQueries.getAllPresets().asFlow()
            .mapToList(Dispatchers.IO).map { list -> list.map { it.toDomain() } }

    override suspend fun getPresetById(id: String): ScenePreset? =
        withContext(Dispatchers.IO) {
            // Yields null when no row matches the id.
            scenePresetQueries.getPresetById(id).executeAsOneOrNull()?.toDomain()
        }

    override suspend fun createCustomScene(name: String, icon: String, rules: FilterRules): ScenePreset =
        withContext(Dispatchers.IO) {
            // A new scene is always custom with sortOrder 0, and a random UUID string becomes its
            // id.
            val preset = ScenePreset(
                id = UUID.randomUUID().toString(),
                name = name,
                icon = icon,
                isSystem = false,
                filterRules = rules,
                sortOrder = 0,
                createdAt = System.currentTimeMillis(),
            )
            // createdAt is not written, so the real timestamp exists only in the returned object;
            // reading the preset back gives 0.
            scenePresetQueries.insertPreset(
                id = preset.id,
                name = preset.name,
                icon = preset.icon,
                isSystem = if (preset.isSystem) 1L else 0L,
                filterRules = json.encodeToString(FilterRules.serializer(), preset.filterRules),
                sortOrder = preset.sortOrder.toLong(),
            )
            preset
        }

    override suspend fun updateCustomScene(scene: ScenePreset): Unit =
        withContext(Dispatchers.IO) {
            // Throws IllegalArgumentException for a system preset before any database access.
            // Because of this check, the isSystem value sent below is always 0L.
            require(!scene.isSystem) { "不能修改系统预设场景" }
            // Rows are matched by scene.id, and a non-matching id is not reported to the caller.
            scenePresetQueries.updatePreset(
                name = scene.name,
                icon = scene.icon,
                isSystem = if (scene.isSystem) 1L else 0L,
                filterRules = json.encodeToString(FilterRules.serializer(), scene.filterRules),
                sortOrder = scene.sortOrder.toLong(),
                id = scene.id,
            )
        }

    override suspend fun deleteCustomScene(id: String): Unit =
        withContext(Dispatchers.IO) {
            scenePresetQueries.deleteCustomPreset(id)
        }

    /**
     * Converting to a set collapses duplicate song ids. An empty set means the scene excludes
     * nothing.
     */
    override fun getExcludedSongIds(sceneId: String): Flow<Set<String>> =
        sceneExclusionQueries.getExcludedSongIds(sceneId).asFlow()
            .mapToList(Dispatchers.IO).map { it.toSet() }

    override suspend fun excludeSongFromScene(sceneId: String, songId: String): Unit =
        withContext(Dispatchers.IO) {
            sceneExclusionQueries.excludeSong(sceneId, songId)
        }

    override suspend fun removeExclusion(sceneId: String, songId: String): Unit =
        withContext(Dispatchers.IO) {
            sceneExclusionQueries.removeExclusion(sceneId, songId)
        }
}
