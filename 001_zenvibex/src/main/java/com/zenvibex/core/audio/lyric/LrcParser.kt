/*
 * Parses LRC lyric text into line-level lines only, trying each line in the same order as the KRC
 * parser: intro tag, whole-line metadata tag, then timed lines. A line may carry several time
 * tags, and each tag produces its own entry with the shared text. After parsing, the lines are
 * sorted and the intro falls back to the first start time. Only the first line at each start time
 * is kept.
 */
package com.zenvibex.core.audio.lyric

import com.zenvibex.core.model.LyricLine
import com.zenvibex.core.model.LyricResult

class LrcParser {

    /**
     * The fraction may have two or three digits. Each time tag is one match; its content, read
     * ahead past any further time tags, is the rest of the line, so `[00:01.00][00:05.00]Hello`
     * gives two lines. The content may be empty, and such lines are dropped below.
     */
    private val lineRegex = Regex("\\[(\\d{2}):(\\d{2})\\.(\\d{2,3})](?=(?:\\[\\d{2}:\\d{2}\\.\\d{2,3}])*(.*))")
    private val tagRegex = Regex("\\[(\\w+):([^\\]]*)]")
    private val introRegex = Regex("\\[intro:\\s*(\\d+(?:\\.\\d+)?)]")

    fun parse(content: String): LyricResult {
        val lines = mutableListOf<LyricLine>()
        var offsetMs = 0L
        var introDurationMs = 0L
        val tags = mutableMapOf<String, String>()

        content.lines().forEach { line ->
            val trimmedLine = line.trim()
            if (trimmedLine.isEmpty()) return@forEach

            introRegex.find(trimmedLine)?.let { match ->
                introDurationMs = ((match.groupValues[1].toDoubleOrNull() ?: 0.0) * 1000).toLong()
                return@forEach
            }

            tagRegex.matchEntire(trimmedLine)?.let { match ->
                val tagName = match.groupValues[1].lowercase()
                val tagValue = match.groupValues[2].trim()
                tags[tagName] = tagValue

                if (tagName == "offset") {
                    offsetMs = tagValue.toLongOrNull() ?: 0L
                }
                return@forEach
            }

            // Yields one match per time tag, and each one adds any offset read from an earlier tag
            // line.
            lineRegex.findAll(trimmedLine).forEach { matchResult ->
                val minutes = matchResult.groupValues[1].toIntOrNull() ?: 0
                val seconds = matchResult.groupValues[2].toIntOrNull() ?: 0
                // Two digits are hundredths of a second, three are milliseconds
                val millis = matchResult.groupValues[3].let {
                    // E.g. `.45` becomes 450 ms, while `.045` stays 45 ms.
                    if (it.length == 2) (it.toIntOrNull() ?: 0) * 10
                    else it.toIntOrNull() ?: 0
                }
                val lineContent = matchResult.groupValues[4].trim()

                // E.g. `[00:12.50]` with no offset gives 12,500 ms.
                val startTimeMs = (minutes * 60_000L) + (seconds * 1000L) + millis + offsetMs

                if (lineContent.isNotEmpty()) {
                    lines.add(
                        LyricLine.LineLevelLyric(
                            startTimeMs = startTimeMs.coerceAtLeast(0L),
                            text = lineContent
                        )
                    )
                }
            }
        }

        if (lines.size > 1) {
            // sortBy is stable, so for equal start times the line that came earlier in the file
            // comes first, and that is the one distinctBy keeps.
            lines.sortBy { it.startTimeMs }
        }

        // An explicit `[intro:0]` is treated as absent, so the first line's start becomes the
        // intro.
        if (introDurationMs == 0L && lines.isNotEmpty()) {
            val firstLineStart = lines.first().startTimeMs
            if (firstLineStart > 0) {
                introDurationMs = firstLineStart
            }
        }

        return LyricResult(
            lines = lines.distinctBy { it.startTimeMs },
            lyricType = "lrc",
            hasWordLevel = false,
            introDurationMs = introDurationMs
        )
    }
}
