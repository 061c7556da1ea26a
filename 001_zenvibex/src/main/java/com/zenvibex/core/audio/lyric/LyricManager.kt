/*
 * Holds the loaded lyric and exposes playback state as StateFlows: the current line, progress
 * through it, remaining intro time, lyric type and the word-level flag. loadLyric and clear each
 * replace all of this state at once. updatePosition then recomputes the state from a playback
 * position, and it does nothing until a lyric with lines is loaded. getWordHighlightInfo and
 * getCurrentText read the line index set by the last updatePosition, so they follow that position
 * rather than the one passed to them.
 */
package com.zenvibex.core.audio.lyric

import com.zenvibex.core.model.LyricLine
import com.zenvibex.core.model.LyricResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LyricManager {

    private val _lines = MutableStateFlow<List<LyricLine>>(emptyList())
    val lines: StateFlow<List<LyricLine>> = _lines.asStateFlow()


    /**
     * -1 means there is no current line, as after loading or clearing.
     */
    private val _currentLineIndex = MutableStateFlow(-1)
    val currentLineIndex: StateFlow<Int> = _currentLineIndex.asStateFlow()

    /**
     * The fraction, from 0 to 1, of the current line that has elapsed.
     */
    private val _wordProgress = MutableStateFlow(0f)
    val wordProgress: StateFlow<Float> = _wordProgress.asStateFlow()

    private val _introRemainingMs = MutableStateFlow(0L)
    val introRemainingMs: StateFlow<Long> = _introRemainingMs.asStateFlow()

    private val _lyricType = MutableStateFlow("")
    val lyricType: StateFlow<String> = _lyricType.asStateFlow()

    private val _hasWordLevel = MutableStateFlow(false)
    val hasWordLevel: StateFlow<Boolean> = _hasWordLevel.asStateFlow()

    /**
     * Kept apart from the flow so that the countdown can be recomputed from it on each position
     * update.
     */
    private var introDurationMs = 0L

    val currentLyric: LyricResult?
        get() = lyricResult

    private var lyricResult: LyricResult? = null

    fun loadLyric(result: LyricResult) {
        lyricResult = result
        _lines.value = result.lines
        _lyricType.value = result.lyricType
        _hasWordLevel.value = result.hasWordLevel
        introDurationMs = result.introDurationMs
        _introRemainingMs.value = result.introDurationMs
        // Reset so that an index from the previous lyric is never read against the new lines.
        _currentLineIndex.value = -1
        _wordProgress.value = 0f
    }

    fun clear() {
        lyricResult = null
        _lines.value = emptyList()
        _lyricType.value = ""
        _hasWordLevel.value = false
        introDurationMs = 0L
        _introRemainingMs.value = 0L
        _currentLineIndex.value = -1
        _wordProgress.value = 0f
    }

    fun updatePosition(positionMs: Long) {
        val result = lyricResult ?: return
        val currentLines = _lines.value

        if (currentLines.isEmpty()) return

        // E.g. an 8,000 ms intro at position 3,000 leaves 5,000 ms; at or past the intro the value
        // is 0.
        if (introDurationMs > 0 && positionMs < introDurationMs) {
            _introRemainingMs.value = introDurationMs - positionMs
        } else {
            _introRemainingMs.value = 0L
        }

        // The index comes from the LyricResult; any index outside the line list resets progress to
        // 0 below.
        val newIndex = result.findLineIndexAt(positionMs)
        _currentLineIndex.value = newIndex

        if (newIndex in currentLines.indices) {
            val currentLine = currentLines[newIndex]
            if (currentLine is LyricLine.WordLevelLyric && currentLine.words.isNotEmpty()) {
                // A word-level line ends when its last word ends. E.g. a line starting at 10,000
                // whose last word starts at 12,000 and lasts 500 ends at 12,500, so position
                // 11,000 gives 1,000 / 2,500 = 0.4.
                val lineEnd = currentLine.words.last().startMs + currentLine.words.last().durationMs
                val lineStart = currentLine.startTimeMs
                val elapsed = positionMs - lineStart
                val total = lineEnd - lineStart
                _wordProgress.value = if (total > 0) {
                    (elapsed.toFloat() / total).coerceIn(0f, 1f)
                } else 0f
            } else {
                // Line-level progress runs until the next line starts, or 5 s for the last line
                val nextIndex = newIndex + 1
                val lineStart = currentLine.startTimeMs
                val lineEnd = if (nextIndex < currentLines.size) {
                    currentLines[nextIndex].startTimeMs
                } else {
                    lineStart + 5000L
                }
                // E.g. a line at 10,000 followed by one at 15,000 gives 0.5 at position 12,500;
                // equal start times give 0.
                _wordProgress.value = if (lineEnd > lineStart) {
                    ((positionMs - lineStart).toFloat() / (lineEnd - lineStart)).coerceIn(0f, 1f)
                } else 0f
            }
        } else {
            _wordProgress.value = 0f
        }
    }

    /**
     * Pairs each word of the current word-level line with whether playback has reached its start;
     * returns an empty list when the current line is not word-level or no line is current.
     */
    fun getWordHighlightInfo(positionMs: Long): List<Pair<String, Boolean>> {
        val idx = currentLineIndex.value
        val currentLines = _lines.value
        if (idx !in currentLines.indices) return emptyList()

        val line = currentLines[idx]
        if (line !is LyricLine.WordLevelLyric) return emptyList()

        return line.words.map { word ->
            val wordEnd = word.startMs + word.durationMs
            val isHighlighted = positionMs >= wordEnd || positionMs >= word.startMs
            word.word to isHighlighted
        }
    }

    /**
     * Returns "" when no line is current; positionMs itself is not read.
     */
    fun getCurrentText(positionMs: Long): String {
        val idx = currentLineIndex.value
        val currentLines = _lines.value
        return if (idx in currentLines.indices) {
            currentLines[idx].text
        } else ""
    }
}
