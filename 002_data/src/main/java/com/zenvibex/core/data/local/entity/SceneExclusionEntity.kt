/*
 * Marks a song as excluded from a scene, and the two-column key allows each pair only once.
 */
package com.zenvibex.core.data.local.entity

import androidx.room.Entity

@Entity(
    tableName = "scene_exclusions",
    primaryKeys = ["sceneId", "songId"]
)
data class SceneExclusionEntity(
    val sceneId: String,
    val songId: String
)
