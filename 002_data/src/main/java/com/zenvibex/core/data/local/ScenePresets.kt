/*
 * Row shape for a scene preset, with its filter rules and sort position.
 */
package com.zenvibex.core.data.local

data class ScenePresets(
    val id: String,
    val name: String,
    val icon: String,
    val isSystem: Long,
    val filterRules: String,
    val sortOrder: Long,
)
