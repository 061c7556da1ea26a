/*
 * Built-in tags, each carrying a Chinese display label.
 */
package com.zenvibex.core.model

/**
 * 内置预设标签。
 */
enum class PresetTag(val label: String) {
    PASSIONATE("激情"),
    PARTY("派对"),
    WORKOUT("运动"),
    DRIVING("驾车"),
    STUDY("学习"),
    DINING("餐馆"),
    SAD("伤感"),
    CHILL("舒缓"),
    ROCK("摇滚"),
    CLASSICAL("古典");

    companion object {
        /**
         * Needs an exact label match; any other label returns null.
         */
        fun fromLabel(label: String): PresetTag? = entries.firstOrNull { it.label == label }
    }
}
