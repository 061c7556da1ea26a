/*
 * Checks how LyricManager follows a playback position through a loaded lyric. updatePosition sets
 * the observable state: the line index, the intro time left and the progress through the current
 * word or line. getCurrentText and getWordHighlightInfo take their own position argument.
 * Reloading resets the state, and after clear, positions change nothing.
 */
package com.zenvibex.core.audio.lyric

import com.zenvibex.core.model.LyricLine.LineLevelLyric
import com.zenvibex.core.model.LyricLine.WordLevelLyric
import com.zenvibex.core.model.LyricLine.WordLevelLyric.WordTimestamp
import com.zenvibex.core.model.LyricResult
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LyricManagerHighlightTest {

    /**
     * Word-timed lines: 500 ms words at 2000 and 2500, then a 1000 ms word at 4000, with a 2000 ms
     * intro.
     */
    private val wordLyric = LyricResult(
        lines = listOf(
            WordLevelLyric(2000, "Hello world", listOf(WordTimestamp("Hello ", 2000, 500), WordTimestamp("world", 2500, 500))),
            WordLevelLyric(4000, "Bye", listOf(WordTimestamp("Bye", 4000, 1000))),
        ),
        lyricType = "krc", hasWordLevel = true, introDurationMs = 2000,
    )

    // A18
    @Test
    fun `karaoke highlight follows the position`() {
        val m = LyricManager()
        m.loadLyric(wordLyric)
        assertEquals("krc", m.lyricType.value)
        assertTrue(m.hasWordLevel.value)

        m.updatePosition(500)
        assertEquals(-1, m.currentLineIndex.value)
        // Before the first line, the index is -1 and the intro has 2000 - 500 = 1500 ms left.
        assertEquals(1500L, m.introRemainingMs.value)
        assertEquals("", m.getCurrentText(500))
        assertTrue(m.getWordHighlightInfo(500).isEmpty())

        m.updatePosition(2750)
        assertEquals(0, m.currentLineIndex.value)
        assertEquals(0L, m.introRemainingMs.value)
        // At 2750, "world" began at 2500 and lasts 500, so progress is 250 / 500 = 0.75.
        assertEquals(0.75f, m.wordProgress.value)
        assertEquals("Hello world", m.getCurrentText(2750))
        assertEquals(listOf("Hello " to true, "world" to true), m.getWordHighlightInfo(2750))
        // At 2400, only "Hello " has begun, so highlighting follows the argument, not the stored
        // 2750.
        assertEquals(listOf("Hello " to true, "world" to false), m.getWordHighlightInfo(2400))

        m.updatePosition(9000)
        assertEquals(1, m.currentLineIndex.value)
        // 9000 is past the last word's end at 5000, so progress is capped at 1.
        assertEquals(1f, m.wordProgress.value)
        assertEquals("Bye", m.getCurrentText(9000))
    }

    @Test
    fun `line-level progress, reload, clear and no lyric`() {
        val m = LyricManager()
        m.updatePosition(1000) // nothing loaded: no change
        assertEquals(-1, m.currentLineIndex.value)

        m.loadLyric(LyricResult(listOf(LineLevelLyric(0, "a"), LineLevelLyric(1000, "b")), "lrc", false))
        m.updatePosition(250)
        // Without word timing, progress runs from one line start to the next: 250 of the 1000 ms
        // between "a" and "b".
        assertEquals(0.25f, m.wordProgress.value) // runs to the next line
        assertTrue(m.getWordHighlightInfo(250).isEmpty())
        m.updatePosition(2000)
        // The last line has no successor and counts as 5000 ms long, so 1000 ms into it gives 0.2.
        assertEquals(0.2f, m.wordProgress.value) // the last line runs 5 s

        m.loadLyric(wordLyric) // a new lyric starts from no line
        assertEquals(-1, m.currentLineIndex.value)
        assertEquals(0f, m.wordProgress.value)
        assertEquals(2000L, m.introRemainingMs.value)

        m.clear()
        assertNull(m.currentLyric)
        assertTrue(m.lines.value.isEmpty())
        m.updatePosition(3000)
        assertEquals(-1, m.currentLineIndex.value)
        assertEquals("", m.getCurrentText(3000))
    }
}
