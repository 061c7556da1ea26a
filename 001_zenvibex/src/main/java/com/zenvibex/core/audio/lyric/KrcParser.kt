/*
 * Parses KRC-style lyric text into a LyricResult, one line at a time. Each line is tried first
 * against the intro pattern, then a whole-line metadata tag, then a timed lyric line. The offset
 * and intro values carry across the loop, so an offset tag shifts only the lines that come after
 * it. Timed lines with word tags become word-level lines and all others become line-level lines.
 * The list is then sorted, and the intro length comes from the first line when no intro tag gave
 * one.
 */
package com.zenvibex.core.audio.lyric

import com.zenvibex.core.model.LyricLine
import com.zenvibex.core.model.LyricResult

class KrcParser {

    /**
     * Needs exactly two minute digits, two second digits, three millisecond digits and non-empty
     * content, so `[01:02.345]` is 62,345 ms.
     */
    private val lineRegex = Regex("\\[(\\d{2}):(\\d{2})\\.(\\d{3})](.+)")
    private val wordRegex = Regex("<(\\d+),(\\d+),(\\d+)>([^<]*)")
    private val tagRegex = Regex("\\[(\\w+):([^\\]]*)]")
    /**
     * The intro value is in seconds and may be fractional; it is matched with `find`, so it counts
     * anywhere in the line.
     */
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
                // The offset is added to each later start time, so a positive offset moves those
                // lines later and a negative one earlier.
                if (tagName == "offset") offsetMs = tagValue.toLongOrNull() ?: 0L
                return@forEach
            }

            lineRegex.find(trimmedLine)?.let { match ->
                val minutes = match.groupValues[1].toIntOrNull() ?: 0
                val seconds = match.groupValues[2].toIntOrNull() ?: 0
                val millis = match.groupValues[3].toIntOrNull() ?: 0
                val rawContent = match.groupValues[4]

                // Worked example: `[01:02.345]` with offset -400 gives 62,345 - 400 = 61,945 ms; a
                // negative total is clamped to 0 when the line is stored.
                val lineStartMs = (minutes * 60_000L) + (seconds * 1000L) + millis + offsetMs
                val words = mutableListOf<LyricLine.WordLevelLyric.WordTimestamp>()
                val textBuilder = StringBuilder()

                // Word tags are <startOffsetMs,durationMs,unused>text, relative to the line start
                wordRegex.findAll(rawContent).forEach { wordMatch ->
                    val wordStart = wordMatch.groupValues[1].toLongOrNull() ?: 0L
                    val wordDuration = wordMatch.groupValues[2].toLongOrNull() ?: 0L
                    val wordText = wordMatch.groupValues[4]

                    // Word tags with empty text add no timestamp; word texts are joined with no
                    // separator, so any spaces must come from the word text itself.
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

                // Without any word tags, the raw text after the time tag becomes the line's text.
                val fullText = if (words.isNotEmpty()) {
                    textBuilder.toString().trim()
                } else {
                    rawContent.trim()
                }

                if (fullText.isNotEmpty()) {
                    if (words.isNotEmpty()) {
                        lines.add(
                            LyricLine.WordLevelLyric(
                                startTimeMs = lineStartMs.coerceAtLeast(0L),
                                text = fullText,
                                words = words
                            )
                        )
                    } else {
                        lines.add(
                            LyricLine.LineLevelLyric(
                                startTimeMs = lineStartMs.coerceAtLeast(0L),
                                text = fullText
                            )
                        )
                    }
                }
            }
        }

        // Sorting puts the lines in time order even when the source lists them out of order.
        if (lines.size > 1) {
            lines.sortBy { it.startTimeMs }
        }

        // An intro tag of 0 counts as no tag, so the first line's start is used instead; e.g. a
        // first line at 8,000 ms gives an 8,000 ms intro.
        if (introDurationMs == 0L && lines.isNotEmpty()) {
            val firstLineStart = lines.first().startTimeMs
            if (firstLineStart > 0) {
                introDurationMs = firstLineStart
            }
        }

        val hasWordLevel = lines.any { it is LyricLine.WordLevelLyric }

        return LyricResult(
            lines = lines,
            lyricType = "krc",
            hasWordLevel = hasWordLevel,
            introDurationMs = introDurationMs
        )
    }
}
