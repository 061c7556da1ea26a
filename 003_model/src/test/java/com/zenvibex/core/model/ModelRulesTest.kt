/*
 * Unit tests of pure model rules, with no database or Koin. Each test calls one function or
 * property on hand-built values and checks boundary cases: zero counts, times out of range,
 * unknown ids and exception subclasses.
 */
package com.zenvibex.core.model

import com.zenvibex.core.model.medley.TransitionPreset
import java.io.EOFException
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ModelRulesTest {

    @Test
    fun `ScanResult summary leaves out zero counts`() {
        // Zero counts drop their part of the summary: added 2 and removed 1 both show, while
        // removed 3 alone shows without an added part.
        assertEquals("扫描完成：10首", ScanResult(10, 0).summary)
        assertEquals("扫描完成：10首，新增2首，移除1首", ScanResult(10, 2, 1).summary)
        assertEquals("扫描完成：10首，移除3首", ScanResult(10, 0, 3).summary)
    }

    @Test
    fun `NonMusicPathFilter matches keywords in any case`() {
        assertTrue(NonMusicPathFilter.isNonMusicPath("/sdcard/通话/2024.m4a"))
        assertTrue(NonMusicPathFilter.isNonMusicPath("/Music/Voice Memo 3.m4a"))
        assertTrue(NonMusicPathFilter.isNonMusicPath("/x/CALL_0815.mp3"))
        assertFalse(NonMusicPathFilter.isNonMusicPath("/Music/周杰伦/晴天.mp3"))
    }

    @Test
    fun `MediaKind fromPath treats only mp4 as video`() {
        // The extension check ignores case, so .MP4 counts as video.
        assertEquals(MediaKind.VIDEO, MediaKind.fromPath("/v/Clip.MP4"))
        assertEquals(MediaKind.AUDIO, MediaKind.fromPath("/a/song.mp3"))
        assertEquals(MediaKind.AUDIO, MediaKind.fromPath("/a/noextension"))
    }

    @Test
    fun `findLineIndexAt returns the last started line or -1`() {
        val lyric = LyricResult(
            listOf(1000L, 2000L, 3000L).map { LyricLine.LineLevelLyric(it, "l$it") }, "lrc", false
        )
        // 999 comes before the first start, so -1. A line counts from its exact start (2000 gives
        // 1) until the next one begins, and the last line holds past its start.
        assertEquals(-1, lyric.findLineIndexAt(999))
        assertEquals(1, lyric.findLineIndexAt(2000))
        assertEquals(1, lyric.findLineIndexAt(2999))
        assertEquals(2, lyric.findLineIndexAt(60_000))
        assertEquals(-1, LyricResult(emptyList(), "lrc", false).findLineIndexAt(5000))
    }

    @Test
    fun `WaveformPeaks timeToIndex converts and clamps`() {
        // 48 kHz, 480 samples per peak, 2 s = 200 peaks
        val peaks = WaveformPeaks(List(200) { 0f }, 480, 96_000L, 48_000)
        // 1500 ms at 48000 Hz is 72000 samples, and 72000 / 480 per peak gives index 150. Times
        // past the end clamp to the last index, 199.
        assertEquals(150, peaks.timeToIndex(1500))
        assertEquals(0, peaks.timeToIndex(-50))
        assertEquals(199, peaks.timeToIndex(10_000))
        assertEquals(0, WaveformPeaks.EMPTY.timeToIndex(1500))
    }

    @Test
    fun `TransitionPreset getById finds a preset or falls back to STANDARD`() {
        assertSame(TransitionPreset.CLUB, TransitionPreset.getById("club"))
        assertSame(TransitionPreset.STANDARD, TransitionPreset.getById("nope"))
    }

    @Test
    fun `AppError fromThrowable maps by exact class name`() {
        val fnf = FileNotFoundException("a.mp3")
        val notFound = AppError.fromThrowable(fnf)
        assertIs<AppError.FileNotFound>(notFound)
        assertEquals("文件未找到: a.mp3", notFound.message)
        // The original exception is kept as the cause, as the same object.
        assertSame(fnf, notFound.cause)

        assertIs<AppError.ExportError>(AppError.fromThrowable(IOException("disk")))
        // other IOException subclasses are not matched
        assertIs<AppError.UnknownError>(AppError.fromThrowable(EOFException("eof")))
        assertEquals("未知错误", AppError.fromThrowable(IllegalStateException()).message)
    }

    @Test
    fun `Song formattedDuration shows whole minutes and seconds`() {
        fun song(ms: Long) = Song("1", "/a.mp3", "t", "a", null, ms)
        assertEquals("03:05", song(185_999).formattedDuration)
        // 185999 ms truncates to 185 s, shown as 03:05. 3725400 ms is 3725 s, shown as 62:05
        // because minutes are not split into hours.
        assertEquals("62:05", song(3_725_400).formattedDuration)
    }
}
