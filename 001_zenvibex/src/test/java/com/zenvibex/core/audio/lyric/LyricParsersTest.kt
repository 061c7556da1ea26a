/*
 * Checks the LRC, KRC and QRC parsers on small inline texts. Each result is checked for line times
 * and text, the word-level flag and the intro length. LRC lines can carry several time tags and a
 * global offset. KRC word tags are offsets from the line start. In QRC, a word's text runs to the
 * next tag, and an intro tag sets the intro directly.
 */
package com.zenvibex.core.audio.lyric

import com.zenvibex.core.model.LyricLine
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class LyricParsersTest {

    @Test
    fun `LRC lines with several time tags, an offset and both fraction lengths`() {
        val lrc = """
            [ti:Song]
            [offset:-200]
            [00:01.00][00:05.50]Hello
            [00:03.123]World
            [00:07.00]
        """.trimIndent()
        val result = LrcParser().parse(lrc)
        // The -200 offset shifts every tag. 1000 becomes 800, and the three-digit fraction 3123
        // becomes 2923. The second tag of the first line, 5500, becomes 5300 and sorts after
        // "World". The empty line at 7 s gives no entry.
        assertEquals(listOf(800L to "Hello", 2923L to "World", 5300L to "Hello"), result.lines.map { it.startTimeMs to it.text })
        // With no intro tag, the intro equals the first line's start.
        assertEquals(800L, result.introDurationMs)
        assertFalse(result.hasWordLevel)
    }

    @Test
    fun `KRC word tags are relative to the line start`() {
        val krc = """
            [ar:Singer]
            [00:01.000]<0,300,0>Hel<300,200,0>lo
            [00:02.500]plain line
        """.trimIndent()
        val result = KrcParser().parse(krc)
        val first = assertIs<LyricLine.WordLevelLyric>(result.lines[0])
        assertEquals("Hello", first.text)
        // Line start 1000 plus offsets 0 and 300 gives word starts 1000 and 1300.
        assertEquals(listOf(Triple("Hel", 1000L, 300L), Triple("lo", 1300L, 200L)), first.words.map { Triple(it.word, it.startMs, it.durationMs) })
        // A line without word tags stays a line-level entry within the same word-level result.
        assertEquals(LyricLine.LineLevelLyric(2500L, "plain line"), result.lines[1])
        assertTrue(result.hasWordLevel)
        assertEquals(1000L, result.introDurationMs)
    }

    @Test
    fun `QRC word text runs to the next tag and an intro tag sets the intro`() {
        val qrc = """
            [intro:0.5]
            [00:02.000]<0,250>Good<250,250>bye
        """.trimIndent()
        val result = QrcParser().parse(qrc)
        val line = assertIs<LyricLine.WordLevelLyric>(result.lines.single())
        assertEquals("Goodbye", line.text)
        assertEquals(listOf("Good" to 2000L, "bye" to 2250L), line.words.map { it.word to it.startMs })
        // [intro:0.5] is read in seconds, 500 ms, even though the first line starts at 2000.
        assertEquals(500L, result.introDurationMs)
        assertEquals("qrc", result.lyricType)
    }
}
