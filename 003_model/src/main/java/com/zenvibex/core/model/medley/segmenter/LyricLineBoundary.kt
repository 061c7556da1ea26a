/*
 * Holds one lyric line's millisecond span, text, character count and sentence-end flag as
 * serializable data.
 */
package com.zenvibex.core.model.medley.segmenter

import kotlinx.serialization.Serializable

@Serializable
data class LyricLineBoundary(
    /** 此行起始时间（毫秒） */
    val lineStartMs: Long,
    /** 此行结束时间（毫秒） */
    val lineEndMs: Long,
    /** 此行歌词文本 */
    val text: String,
    /** 是否是一句结尾 */
    val isSentenceEnd: Boolean,
    /** 此行字数 */
    val charCount: Int,
)
