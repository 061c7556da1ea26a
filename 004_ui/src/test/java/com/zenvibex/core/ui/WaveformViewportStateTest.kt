/*
 * Checks the zoom and scroll arithmetic of WaveformViewportState in plain unit tests, with no
 * composition. The helper sets canvas width, scale and offset directly, so each case starts from
 * exact numbers.
 */
package com.zenvibex.core.ui

import com.zenvibex.core.model.WaveformPeaks
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WaveformViewportStateTest {

    private fun state(width: Float, scale: Float = 1f, offset: Float = 0f) =
        WaveformViewportState().apply { canvasWidthPx = width; this.scale = scale; offsetX = offset }

    @Test
    fun `fitToWidth fits, clamps the scale and waits for a measured canvas`() {
        val s = state(1000f, scale = 3f, offset = 40f)
        // A 1000 px canvas over 500 peaks gives scale 2, the offset resets to 0 and the pending
        // flag clears.
        s.fitToWidth(500)
        assertEquals(2f, s.scale)
        assertEquals(0f, s.offsetX)
        assertFalse(s.fitPending)

        s.fitToWidth(50_000)
        // 1000 / 50000 = 0.02 is below the lowest scale, so the scale stops at 0.1.
        assertEquals(0.1f, s.scale)

        val unmeasured = state(0f, scale = 3f)
        unmeasured.fitToWidth(500)
        // With width 0, the fit is only marked pending and the scale is left alone.
        assertTrue(unmeasured.fitPending)
        assertEquals(3f, unmeasured.scale)
    }

    @Test
    fun `zoomBy keeps the screen centre fixed`() {
        val s = state(100f, scale = 1f, offset = 50f)
        s.zoomBy(2f, 1000)
        assertEquals(2f, s.scale)
        // Before the zoom, centre x 50 + offset 50 = 100 px, which is peak 100 at scale 1. After
        // it, peak 100 sits at 200 px, so the offset becomes 200 - 50 = 150.
        assertEquals(150f, s.offsetX) // centre peak 100 stays at x = 50
    }

    @Test
    fun `zoomBy clamps scale and offset to the waveform`() {
        // offset cannot go below 0 ...
        val left = state(100f, scale = 1f, offset = 0f).apply { zoomBy(0.5f, 1000) }
        assertEquals(0f, left.offsetX)
        // ... nor past the end
        val right = state(100f, scale = 2f, offset = 1900f).apply { zoomBy(0.5f, 1000) }
        // The centre at 1950 px is peak 975, so at scale 1 the offset would be 925. The end limit
        // of 1000 peaks × 1 - 100 px width caps it at 900.
        assertEquals(1f, right.scale)
        assertEquals(900f, right.offsetX)
        // scale stops at 10; at the limit nothing changes
        val max = state(100f, scale = 8f, offset = 300f).apply { zoomBy(2f, 1000) }
        assertEquals(10f, max.scale)
        max.offsetX = 123f
        max.zoomBy(2f, 1000)
        assertEquals(123f, max.offsetX)
    }

    @Test
    fun `timeToX maps a time to its peak minus the scroll offset`() {
        // 1000 Hz, 10 samples per peak: 500 ms is peak 50
        val peaks = WaveformPeaks(List(1000) { 0.5f }, 10, 10_000L, 1000)
        assertEquals(500f, state(100f, scale = 10f).timeToX(500, peaks))
        // offset not a whole number of peaks: x = 50 * 10 - 24
        assertEquals(476f, state(100f, scale = 10f, offset = 24f).timeToX(500, peaks))
        assertEquals(0f, state(100f, scale = 10f).timeToX(500, WaveformPeaks.EMPTY))
    }

    @Test
    fun `startPeakIndex is the scroll offset in peaks, never negative`() {
        assertEquals(30, state(100f, scale = 2f, offset = 60f).startPeakIndex())
        assertEquals(0, state(100f, scale = 2f, offset = -8f).startPeakIndex())
    }
}
