/*
 * Holds a waveform canvas's zoom and horizontal scroll as Compose state, with peak i at content x
 * equal to i * scale. fitToWidth and zoomBy need canvasWidthPx set first, and until it is set
 * fitToWidth leaves fitPending true. timeToX and startPeakIndex map through the same scale and
 * offsetX.
 */
package com.zenvibex.core.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenvibex.core.model.WaveformPeaks
import kotlin.math.roundToInt

@Stable
class WaveformViewportState {
    var scale by mutableFloatStateOf(1f)
        internal set
    var offsetX by mutableFloatStateOf(0f)
    var canvasWidthPx by mutableFloatStateOf(0f)

    var fitPending by mutableStateOf(true)
        internal set

    fun fitToWidth(peakCount: Int) {
        if (canvasWidthPx > 0f && peakCount > 0) {
            // This gives each peak an equal share of the width, clamped: a 1000px canvas with 500
            // peaks gives scale 2, while 20000 peaks would give 0.05, which is raised to 0.1.
            scale = (canvasWidthPx / peakCount).coerceIn(0.1f, 10f)
            offsetX = 0f
            fitPending = false
        } else {
            fitPending = true
        }
    }

    /**
     * 围绕当前屏幕中心缩放
     * @param factor >1 放大, <1 缩小
     * @param peakCount 当前峰值总数
     */
    fun zoomBy(factor: Float, peakCount: Int) {
        val newScale = (scale * factor).coerceIn(0.1f, 10f)
        if (newScale == scale) return
        if (canvasWidthPx > 0f && peakCount > 0) {
            // The unscaled content x under the screen centre is kept centred. With offset 100,
            // width 1000 and scale 2 it is 300; zooming to 4 puts offsetX at 700, which for 500
            // peaks is limited to the range 0..1000.
            val centerOrigPx = (offsetX + canvasWidthPx / 2f) / scale
            scale = newScale
            val totalW = peakCount * scale
            val maxOffset = (totalW - canvasWidthPx).coerceAtLeast(0f)
            offsetX = (centerOrigPx * scale - canvasWidthPx / 2f).coerceIn(0f, maxOffset)
        } else {
            scale = newScale
        }
    }

    /**
     * 将毫秒时间转为 canvas X 坐标（考虑缩放和平移）
     * @param positionMs 时间位置（毫秒）
     * @param waveformPeaks 波形峰值数据
     * @return 对应的 x 坐标（像素）
     */
    fun timeToX(positionMs: Long, waveformPeaks: WaveformPeaks): Float {
        if (waveformPeaks.isEmpty || scale <= 0f) return 0f
        val peakIndex = waveformPeaks.timeToIndex(positionMs)
        // Content x of the peak minus the scroll offset, the same coordinates zoomBy uses.
        return peakIndex * scale - offsetX
    }

    /**
     * 获取可见起始峰值索引
     */
    fun startPeakIndex(): Int {
        // offsetX is publicly settable and may be negative, so the index is floored at 0; an
        // offset of 700 at scale 4 gives 175.
        return (offsetX / scale).roundToInt().coerceAtLeast(0)
    }
}
