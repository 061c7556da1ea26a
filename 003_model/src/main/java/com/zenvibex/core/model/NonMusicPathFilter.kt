/*
 * Flags a path as non-music when its lowercased form contains any listed keyword, ignoring the
 * audio itself.
 */
package com.zenvibex.core.model

/**
 * 路径级非音乐过滤器：通话录音、语音备忘、监控录音、会议录音等。
 * 基于**路径关键词**，不管音频特征，只看文件路径。
 */
object NonMusicPathFilter {

    val KEYWORDS = listOf(
        // 中文
        "通话", "录音", "监控", "证据", "会议", "备忘", "语音", "录屏",
        // 英文 / 缩写
        "call_", "call-", "record", "rec_", "rec-", "voicememo", "voice memo"
    )

    /** 大小写不敏感的子串匹配（保留中文字符）。 */
    fun isNonMusicPath(path: String): Boolean {
        val p = path.lowercase()
        // Plain substring test, so "/Music/Recordings/a.mp3" matches "record".
        return KEYWORDS.any { p.contains(it) }
    }
}
