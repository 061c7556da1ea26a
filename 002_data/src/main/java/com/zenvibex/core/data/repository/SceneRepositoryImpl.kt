package com.zenvibex.core.data.repository

import com.zenvibex.core.data.local.ScenePresets
import com.zenvibex.core.data.local.entity.ScenePresetEntity
import com.zenvibex.core.model.FilterRules
import com.zenvibex.core.model.ScenePreset
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

// ── ScenePresetEntity ↔ ScenePreset 转换 ──

fun ScenePresets.toDomain(): ScenePreset {
    // createdAt has no stored column and always reads back as 0. Only isSystem == 1 counts as a
    // system preset.
    val json = Json { ignoreUnknownKeys = true }
    return ScenePreset(
        id = id,
        name = name,
        icon = icon,
        isSystem = isSystem == 1L,
        rules = parseFilterRules(json, filterRules),
        createdAt = 0,
        sortOrder = sortOrder.toInt()
    )
}

fun ScenePresetEntity.toDomain(): ScenePreset {
    val json = Json { ignoreUnknownKeys = true }
    return ScenePreset(
        id = id,
        name = name,
        icon = icon,
        isSystem = isSystem == 1,
        rules = parseFilterRules(json, filterRules),
        createdAt = 0,
        sortOrder = sortOrder
    )
}

/**
 * createdAt is not written, so it does not survive a save and reload.
 */
fun ScenePreset.toEntity(): ScenePresetEntity {
    val json = Json { ignoreUnknownKeys = true }
    return ScenePresetEntity(
        id = id,
        name = name,
        icon = icon,
        isSystem = if (isSystem) 1 else 0,
        filterRules = json.encodeToString(FilterRules.serializer(), rules),
        sortOrder = sortOrder
    )
}

/**
 * Rules that cannot be decoded fall back to FilterRules() defaults instead of failing the preset
 * load.
 */
fun parseFilterRules(json: Json, rulesJson: String): FilterRules {
    return try {
        json.decodeFromString(FilterRules.serializer(), rulesJson)
    } catch (e: SerializationException) {
        FilterRules()
    }
}
