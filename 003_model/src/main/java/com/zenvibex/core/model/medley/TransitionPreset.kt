/*
 * Bundles a transition style with default settings and BPM and key matching flags, and supplies
 * three built-in presets that can be looked up by id. A lookup falls back to the standard
 * crossfade preset, so the caller always gets a preset and never null.
 */
package com.zenvibex.core.model.medley

import kotlinx.serialization.Serializable

/**
 * 过渡预设 — 预定义的衔接模板
 *
 * 预设汇总了衔接风格和默认参数。
 */
@Serializable
data class TransitionPreset(
    val id: String,
    val name: String,
    val description: String = "",
    val defaultTransition: TransitionConfig = TransitionConfig(),
    val bpmMatchEnabled: Boolean = true,
    val keyMatchEnabled: Boolean = false
) {
    /**
     * None of the three presets overrides the matching flags, so all of them keep BPM matching on
     * and key matching off.
     */
    companion object {
        /** 标准串烧 — 交叉淡化 */
        val STANDARD = TransitionPreset(
            id = "standard",
            name = "标准串烧",
            description = "3 秒交叉淡化，自动 BPM 对齐",
            defaultTransition = TransitionConfig(
                type = TransitionType.CROSSFADE,
                durationMs = 3000,
                curve = TransitionCurve.S_CURVE
            )
        )

        /** 夜店节奏 — 快速衔接，强调节奏 */
        val CLUB = TransitionPreset(
            id = "club",
            name = "夜店节奏",
            description = "节拍匹配，短过渡",
            defaultTransition = TransitionConfig(
                type = TransitionType.BEAT_MATCH,
                durationMs = 2000,
                curve = TransitionCurve.LINEAR
            )
        )

        /** 干脆利落 — 硬切，适合节奏感强的曲目 */
        val HARD = TransitionPreset(
            id = "hard",
            name = "干脆利落",
            description = "硬切过渡，适合节奏感强的曲目",
            defaultTransition = TransitionConfig(
                type = TransitionType.HARD_CUT,
                durationMs = 0,
                curve = TransitionCurve.LINEAR
            )
        )

        /**
         * Sets the search order for getById; the three ids differ, so each id matches at most one
         * preset.
         */
        val PRESETS = listOf(STANDARD, CLUB, HARD)

        fun getById(id: String): TransitionPreset {
            // The match is exact and case-sensitive, so an unknown id such as "Club" returns
            // STANDARD instead of null.
            return PRESETS.find { it.id == id } ?: STANDARD
        }
    }
}
