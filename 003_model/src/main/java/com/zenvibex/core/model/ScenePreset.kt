package com.zenvibex.core.model

import kotlinx.serialization.Serializable

/**
 * 场景预设
 *
 * @param id 场景唯一标识，系统预设用固定值（如 "scene_driving"）
 * @param name 场景名称
 * @param icon 图标标识符
 * @param isSystem 是否系统预设
 * @param filterRules 该场景的筛选规则
 * @param songCount 当前匹配的歌曲数量
 * @param sortOrder 排序顺序
 * @param createdAt 创建时间（毫秒）
 */
@Serializable
data class ScenePreset(
    val id: String,
    val name: String,
    val icon: String,
    val isSystem: Boolean,
    val filterRules: FilterRules,
    val songCount: Int = 0,
    val sortOrder: Int = 0,
    val createdAt: Long = 0
) {
    /**
     * Fixed ids for the system presets, as the id doc describes; a preset is identified only by
     * this string, so editing a value changes its identity.
     */
    companion object {
        const val ID_DRIVING = "scene_driving"
        const val ID_PARTY = "scene_party"
        const val ID_LEISURE = "scene_leisure"
        const val ID_RELAX = "scene_relax"
    }
}
