package com.zenvibex.core.model

import kotlinx.serialization.Serializable

/**
 * 扫描结果摘要
 *
 * @param totalCount 本次扫描到的总歌曲数
 * @param newCount 新发现的歌曲数量
 * @param removedCount 移除的歌曲数量
 * @param durationMs 扫描耗时（毫秒）
 */
@Serializable
data class ScanResult(
    val totalCount: Int,
    val newCount: Int,
    val removedCount: Int = 0,
    val durationMs: Long = 0
) {
    /** 判断是否有新增歌曲 */
    val hasNewSongs: Boolean get() = newCount > 0

    /** 人类可读的扫描结果摘要 */
    val summary: String
        get() {
            // Only the total is always shown; zero new or removed counts are left out, so total
            // 10, new 2, removed 0 gives two parts.
            val parts = mutableListOf("扫描完成：${totalCount}首")
            if (newCount > 0) parts += "新增${newCount}首"
            if (removedCount > 0) parts += "移除${removedCount}首"
            // Parts are joined with the full-width comma to match the Chinese text.
            return parts.joinToString("，")
        }
}
