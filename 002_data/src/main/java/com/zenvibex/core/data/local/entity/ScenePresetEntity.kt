/*
 * Room row for a named scene preset with an icon, filter rules text that defaults to empty braces,
 * and a sort position.
 */
package com.zenvibex.core.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "scene_presets")
data class ScenePresetEntity(
    @PrimaryKey val id: String,
    val name: String,
    val icon: String,
    val isSystem: Int = 0,      // SQLite 无 boolean，用 0/1
    val filterRules: String = "{}",
    val sortOrder: Int = 0
)
