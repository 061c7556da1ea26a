/*
 * Defines the contract for reading and changing scene presets, both built-in and user-made, and
 * each scene's per-song exclusion set. Reads return Flows and writes are suspend functions.
 */
package com.zenvibex.core.data.repository

import com.zenvibex.core.model.FilterRules
import com.zenvibex.core.model.ScenePreset
import kotlinx.coroutines.flow.Flow

/**
 * 情景预设管理接口。
 *
 * 同时管理系统内置预设和用户自定义预设，
 * 以及用户对单首歌曲的排除列表。
 */
interface SceneRepository {
    fun getAllPresets(): Flow<List<ScenePreset>>
    /**
     * Nullable result: null when no stored preset has this id.
     */
    suspend fun getPresetById(id: String): ScenePreset?

    /** 创建自定义情景，返回生成的预设。 */
    suspend fun createCustomScene(name: String, icon: String, rules: FilterRules): ScenePreset

    /** 更新自定义情景。 */
    suspend fun updateCustomScene(scene: ScenePreset)

    /** 删除自定义情景。 */
    suspend fun deleteCustomScene(id: String)

    /** 获取本情景的排除歌曲 ID 集合 */
    fun getExcludedSongIds(sceneId: String): Flow<Set<String>>

    /** 将歌曲加入情景排除列表 */
    suspend fun excludeSongFromScene(sceneId: String, songId: String)

    /** 将歌曲移出情景排除列表 */
    suspend fun removeExclusion(sceneId: String, songId: String)
}
