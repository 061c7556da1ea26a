/*
 * Parses QRC-style lyric text into timed lyric lines, one input line at a time. Each input line is
 * an intro tag, a header tag or a timestamped line whose body may carry per-word timing tags. An
 * offset tag shifts only the timestamped lines that come after it. When parsing ends, lines are
 * sorted by start time, and the intro falls back to the first line's start if no intro tag set it.
 */
package com.zenvibex.core.audio.lyric

import com.zenvibex.core.model.LyricLine
import com.zenvibex.core.model.LyricResult

class QrcParser {

    /**
     * Used with find, so the timestamp may appear anywhere in the line; minutes are limited to two
     * digits.
     */
    private val lineRegex = Regex("""\[(\d{2}):(\d{2})\.(\d{3})](.+)""")

    /**
     * The first number is a start relative to the line start, and the second is a duration, both
     * in milliseconds.
     */
    private val wordTagRegex = Regex("""<(\d+),(\d+)>""")

    private val tagRegex = Regex("""\[(\w+):([^\]]*)]""")

    private val introRegex = Regex("""\[intro:\s*(\d+(?:\.\d+)?)]""")

    fun parse(content: String): LyricResult {
        val lines = mutableListOf<LyricLine>()
        var offsetMs = 0L
        var introDurationMs = 0L
        val tags = mutableMapOf<String, String>()

        content.lines().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEach

            // Checked before tagRegex because an intro line also matches tagRegex. Fractional
            // seconds are kept, so "[intro: 2.5]" gives 2500.
            val introMatch = introRegex.find(line)
            if (introMatch != null) {
                introDurationMs = ((introMatch.groupValues[1].toDoubleOrNull() ?: 0.0) * 1000).toLong()
                return@forEach
            }

            // A bare timestamp with no text, such as "[00:12.345]", also matches entirely here and
            // is stored as tag "00" instead of becoming a lyric line.
            val tagMatch = tagRegex.matchEntire(line)
            if (tagMatch != null) {
                val key = tagMatch.groupValues[1].lowercase()
                val value = tagMatch.groupValues[2].trim()
                tags[key] = value
                if (key == "offset") {
                    // A non-numeric offset resets the shift to 0 for the lines that follow.
                    offsetMs = value.toLongOrNull() ?: 0L
                }
                return@forEach
            }

            val lineMatch = lineRegex.find(line)
            if (lineMatch != null) {
                val min = lineMatch.groupValues[1].toIntOrNull() ?: 0
                val sec = lineMatch.groupValues[2].toIntOrNull() ?: 0
                val ms = lineMatch.groupValues[3].toIntOrNull() ?: 0
                val rawContent = lineMatch.groupValues[4]

                // For "[01:02.500]" with offset 100, the start is 60000 + 2000 + 500 + 100 =
                // 62600.
                val lineStartMs = min * 60_000L + sec * 1_000L + ms + offsetMs

                val wordMatches = wordTagRegex.findAll(rawContent).toList()
                if (wordMatches.isNotEmpty()) {
                    val words = mutableListOf<LyricLine.WordLevelLyric.WordTimestamp>()
                    val textBuilder = StringBuilder()

                    for (wMatch in wordMatches) {
                        val wordStart = wMatch.groupValues[1].toLongOrNull() ?: 0L
                        val wordDuration = wMatch.groupValues[2].toLongOrNull() ?: 0L
                        val tagEnd = wMatch.range.last + 1

                        // The word text runs from the end of its tag to the start of the next tag
                        val nextMatchStart = wordMatches.firstOrNull { it.range.first > wMatch.range.first }?.range?.first
                            ?: rawContent.length
                        // Matches are in order, so the first later match is the next tag; the last
                        // word runs to the end of the body.
                        val wordText = rawContent.substring(tagEnd, nextMatchStart)

                        // Adjacent tags give empty text, and that word's timing is dropped.
                        if (wordText.isNotEmpty()) {
                            words.add(
                                LyricLine.WordLevelLyric.WordTimestamp(
                                    word = wordText,
                                    startMs = lineStartMs + wordStart,
                                    durationMs = wordDuration
                                )
                            )
                            textBuilder.append(wordText)
                        }
                    }

                    val fullText = textBuilder.toString().trim()
                    if (fullText.isNotEmpty()) {
                        // The line start is clamped to 0, but word starts keep any negative value
                        // that a negative offset produced.
                        lines.add(
                            LyricLine.WordLevelLyric(
                                startTimeMs = lineStartMs.coerceAtLeast(0),
                                text = fullText,
                                words = words
                            )
                        )
                    }
                } else {
                    val lineText = rawContent.trim()
                    if (lineText.isNotEmpty()) {
                        lines.add(
                            LyricLine.LineLevelLyric(
                                startTimeMs = lineStartMs.coerceAtLeast(0),
                                text = lineText
                            )
                        )
                    }
                }
            }
        }

        // The sort is stable, so lines with equal start times keep their file order.
        lines.sortBy { it.startTimeMs }

        // An intro tag of 0 is treated as unset. For example, a first line at 5000 then gives an
        // intro of 5000.
        if (introDurationMs == 0L && lines.isNotEmpty() && lines.first().startTimeMs > 0) {
            introDurationMs = lines.first().startTimeMs
        }

        val hasWordLevel = lines.any { it is LyricLine.WordLevelLyric }

        return LyricResult(
            lines = lines,
            lyricType = "qrc",
            hasWordLevel = hasWordLevel,
            introDurationMs = introDurationMs
        )
    }
}
