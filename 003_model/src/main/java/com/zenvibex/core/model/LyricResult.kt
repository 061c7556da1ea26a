package com.zenvibex.core.model

import kotlinx.serialization.Serializable

/**
 * 歌词解析结果。
 *
 * @param lines 所有歌词行
 * @param lyricType 歌词类型
 * @param hasWordLevel 是否包含逐字级时间戳
 */
@Serializable
data class LyricResult(
    val lines: List<LyricLine>,
    val lyricType: String,
    val hasWordLevel: Boolean,
    val introDurationMs: Long = 0L
) {
    /**
     * 根据当前播放时间查找当前行索引。
     * 返回最后一个已开始的行的索引，如果没有则返回 -1。
     */
    fun findLineIndexAt(positionMs: Long): Int {
        var result = -1
        // No early break: the highest index whose start is at or before positionMs wins; empty
        // lines give -1.
        for (i in lines.indices) {
            if (positionMs >= lines[i].startTimeMs) {
                result = i
            }
        }
        return result
    }
}
