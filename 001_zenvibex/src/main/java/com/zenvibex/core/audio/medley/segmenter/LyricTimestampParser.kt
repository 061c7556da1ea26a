package com.zenvibex.core.audio.medley.segmenter

import com.zenvibex.core.model.LyricResult
import com.zenvibex.core.model.medley.segmenter.LyricLineBoundary
import kotlin.math.abs

/**
 * 歌词时间戳解析与边界检测
 *
 * 从歌词解析结果中提取行边界时间戳。
 * 实现三种搜索策略（向前、向后、最近），支持切割点对齐到最近歌词行边界。
 */
class LyricTimestampParser {

    /**
     * 从 LyricResult 提取所有行边界时间戳
     *
     * 每个 LyricLineBoundary 的 lineEndMs 为下一行的 startTimeMs（最长 MAX_LINE_DURATION_MS），
     * 最后一行的 lineEndMs 为 songDurationMs。
     *
     * @param lyricResult 歌词解析结果
     * @param songDurationMs 歌曲总时长（ms），用于最后一行的 lineEndMs
     * @return 按 lineStartMs 升序排列的行边界列表
     */
    fun parseBoundaries(
        lyricResult: LyricResult,
        songDurationMs: Long
    ): List<LyricLineBoundary> {
        val lines = lyricResult.lines
        // No lyric lines yields an empty list, which findNearestBoundary rejects with an
        // exception.
        if (lines.isEmpty()) return emptyList()

        // Sorting makes the next element the next line in time and keeps the output ascending,
        // which the first and last matches in findNearestBoundary rely on.
        val sortedLines = lines.sortedBy { it.startTimeMs }
        val boundaries = mutableListOf<LyricLineBoundary>()

        for (i in sortedLines.indices) {
            val line = sortedLines[i]
            val lineStartMs = line.startTimeMs
            val text = line.text

            // Example: a line at 5000 ms followed by one at 20000 ms ends at 17000 ms; if the song
            // duration is before the last line's start, that line ends at its own start.
            val lineEndMs = if (i < sortedLines.size - 1) {
                // 非最后一行：结束时间为下一行的开始时间
                val nextStart = sortedLines[i + 1].startTimeMs
                // 限制最大行时长为 MAX_LINE_DURATION_MS
                minOf(nextStart, lineStartMs + MAX_LINE_DURATION_MS)
                    .coerceAtLeast(lineStartMs)
            } else {
                // 最后一行：结束时间为歌曲总时长
                songDurationMs.coerceAtLeast(lineStartMs)
            }

            val isSentenceEnd = isSentenceEnd(text)

            boundaries.add(
                LyricLineBoundary(
                    lineStartMs = lineStartMs,
                    lineEndMs = lineEndMs,
                    text = text,
                    isSentenceEnd = isSentenceEnd,
                    charCount = text.length
                )
            )
        }

        return boundaries
    }

    /**
     * 在歌词边界列表中查找最近的边界
     *
     * @param targetMs 目标时间戳
     * @param boundaries 行边界列表
     * @param searchDirection 搜索方向
     * @return 匹配的行边界；无匹配时向前搜索返回最后一个边界，向后搜索返回第一个边界
     * @throws IllegalArgumentException 若 boundaries 为空
     */
    fun findNearestBoundary(
        targetMs: Long,
        boundaries: List<LyricLineBoundary>,
        searchDirection: SearchDirection
    ): LyricLineBoundary {
        if (boundaries.isEmpty()) {
            throw IllegalArgumentException("boundaries 不能为空")
        }

        return when (searchDirection) {
            // All three directions compare lineEndMs, not lineStartMs, against targetMs.
            SearchDirection.FORWARD -> {
                // 找到第一个 lineEndMs >= targetMs 的边界
                boundaries.firstOrNull { it.lineEndMs >= targetMs }
                    ?: boundaries.last()
            }
            SearchDirection.BACKWARD -> {
                // 找到最后一个 lineEndMs <= targetMs 的边界
                boundaries.lastOrNull { it.lineEndMs <= targetMs }
                    ?: boundaries.first()
            }
            SearchDirection.NEAREST -> {
                // 找到 lineEndMs 与 targetMs 距离最小的边界
                boundaries.minBy { abs(it.lineEndMs - targetMs) }
            }
        }
    }

    /**
     * 检测文本是否以句末标点结尾
     *
     * @param text 歌词文本
     * @return 是否以句末标点结尾
     */
    private fun isSentenceEnd(text: String): Boolean {
        val trimmed = text.trimEnd()
        // Whitespace-only text is never a sentence end.
        if (trimmed.isEmpty()) return false
        // 句末标点：。？！. ! ? …
        return SENTENCE_END_REGEX.containsMatchIn(trimmed)
    }

    companion object {
        /** 单行最大持续时长（ms），用于合理截断 */
        const val MAX_LINE_DURATION_MS = 12_000L

        /** 句末标点正则（中文句号、问号、叹号、英文标点、省略号） */
        private val SENTENCE_END_REGEX = Regex("[。？！.!?…]+$")
    }
}
