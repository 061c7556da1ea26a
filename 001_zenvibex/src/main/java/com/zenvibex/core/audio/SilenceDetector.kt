package com.zenvibex.core.audio

import com.zenvibex.core.model.CutPoint
import com.zenvibex.core.model.Platform
import com.zenvibex.core.model.WaveformPeaks
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Silence Detector (Domain Layer).
 * 
 * Pure detection logic — no playback engine dependency.
 * 
 * Algorithm:
 * 1. Frame the PCM data into windows of FRAME_DURATION_MS (50ms)
 * 2. Calculate RMS energy for each frame, convert to dB
 * 3. Identify frames where energy < threshold (based on sensitivity)
 * 4. Merge consecutive silent frames into silence periods
 * 5. Filter periods shorter than minimum duration
 * 6. Merge silence periods separated by short noise bursts
 * 7. Generate cut point positions at the middle of each silence period
 * 
 * @param sensitivity Detection sensitivity level
 */
class SilenceDetector(
    private val sensitivity: Sensitivity = Sensitivity.MEDIUM
) {

    /**
     * Sensitivity configuration for silence detection.
     * 
     * Higher threshold = more frames count as silent (more cut points).
     * Lower threshold = more conservative (fewer cut points).
     */
    enum class Sensitivity(
        val labelResId: String,     // Display label
        val thresholdDb: Float,     // RMS threshold in dB
        val minSilenceMs: Int       // Minimum silence duration in ms
    ) {
        LOW(
            labelResId = "低",
            thresholdDb = -50f,     // Detect very quiet silence
            minSilenceMs = 500      // Need at least 500ms silence
        ),
        MEDIUM(
            labelResId = "中",
            thresholdDb = -40f,     // Detect moderate silence
            minSilenceMs = 300      // Need at least 300ms silence
        ),
        HIGH(
            labelResId = "高",
            thresholdDb = -30f,     // Detect even faint silence
            minSilenceMs = 200      // Need at least 200ms silence
        ),
        /**
         * Despite its position, STRICT is the most conservative level: lowest threshold and
         * longest minimum silence.
         */
        STRICT(
            labelResId = "严格",
            thresholdDb = -60f,     // Only detect near-total silence
            minSilenceMs = 1500     // Need at least 1.5s silence
        );

        companion object {
            fun fromIndex(index: Int): Sensitivity {
                // Negative or out-of-range indices fall back to MEDIUM. Reordering the entries
                // changes which index maps to which level.
                return entries.getOrElse(index) { MEDIUM }
            }
        }
    }

    companion object {
        /** Window size for energy analysis in milliseconds */
        private const val FRAME_DURATION_MS = 50
        
        /** Hop size between frames in milliseconds (50% overlap) */
        private const val HOP_DURATION_MS = 25
        
        /** Maximum 16-bit PCM amplitude (full scale reference) */
        private const val MAX_PCM_AMPLITUDE = 32768.0

        /** Natural logarithm of 10, for converting ln to log10 */
        private const val LN_10 = 2.302585f
        
        /**
         * Margin at the start and end of the audio (milliseconds)
         * within which no cut point is placed.
         */
        private const val MIN_SEGMENT_MS = 2000L
        
        /**
         * Maximum noise burst duration to filter (milliseconds).
         * Bursts shorter than this are merged with surrounding silence.
         */
        private const val MAX_NOISE_DURATION_MS = 200
    }

    /**
     * Detect silence from PCM audio data.
     * 
     * @param pcmData Raw PCM samples as ShortArray
     * @param sampleRate Sample rate in Hz
     * @return List of CutPoint objects at the middle of silence periods
     */
    fun detect(pcmData: ShortArray, sampleRate: Int): List<CutPoint> {
        require(sampleRate > 0) { "sampleRate must be positive, got $sampleRate" }
        if (pcmData.isEmpty()) return emptyList()
        
        val frameSize = sampleRate * FRAME_DURATION_MS / 1000
        // Integer division truncates. At 44100 Hz, frameSize is 2205 samples and hopSize is 1102,
        // not 1102.5.
        val hopSize = sampleRate * HOP_DURATION_MS / 1000
        // With 44100 samples: (44100 - 2205) / 1102 + 1 = 39 frames. Input shorter than one frame
        // by less than a hop still yields one frame.
        val totalFrames = (pcmData.size - frameSize) / hopSize + 1
        
        // For example, 1000 samples at 44100 Hz: -1205 / 1102 truncates to -1, so totalFrames is
        // 0.
        if (totalFrames <= 0) return emptyList()

        val totalDurationMs = (pcmData.size.toLong() * 1000L) / sampleRate
        
        // Step 1: Calculate RMS energy for each frame
        val frameEnergies = FloatArray(totalFrames) { frameIndex ->
            val start = frameIndex * hopSize
            // Clamped because a single frame from input shorter than frameSize would otherwise
            // read past the array.
            val end = min(start + frameSize, pcmData.size)
            calculateRmsDb(pcmData, start, end)
        }
        
        // Step 2: Identify silent frames
        val threshold = sensitivity.thresholdDb
        // Strictly below: an RMS of 327.68 is exactly -40 dB and is not silent under MEDIUM.
        val isSilent = BooleanArray(totalFrames) { frameEnergies[it] < threshold }
        
        // Step 3: Merge consecutive silent frames into periods
        val silentSegments = mutableListOf<SilentSegment>()
        var segmentStart = -1
        
        for (i in isSilent.indices) {
            if (isSilent[i]) {
                if (segmentStart < 0) segmentStart = i
            } else {
                if (segmentStart >= 0) {
                    val periodStartMs = frameIndexToMs(segmentStart, hopSize, sampleRate)
                    // The period ends at the start of the first loud frame. Frame 40 at 44100 Hz
                    // maps to 40 * 1102 * 1000 / 44100 = 999 ms.
                    val periodEndMs = frameIndexToMs(i, hopSize, sampleRate)
                    silentSegments.add(SilentSegment(periodStartMs, periodEndMs))
                    segmentStart = -1
                }
            }
        }
        
        // Handle trailing silence
        if (segmentStart >= 0) {
            val periodStartMs = frameIndexToMs(segmentStart, hopSize, sampleRate)
            val periodEndMs = frameIndexToMs(totalFrames, hopSize, sampleRate)
            silentSegments.add(SilentSegment(periodStartMs, periodEndMs))
        }
        
        // Step 4: Filter by minimum silence duration
        val filteredSegments = if (sensitivity.minSilenceMs > 0) {
            silentSegments.filter { segment ->
                val durationMs = segment.endMs - segment.startMs
                durationMs >= sensitivity.minSilenceMs
            }
        } else {
            silentSegments
        }
        
        // Step 5: Merge silence periods separated by short noise bursts
        val noiseFiltered = filterNoiseSegments(
            filteredSegments,
            totalSamples = pcmData.size.toLong(),
            sampleRate = sampleRate
        )
        
        // Step 6: Convert to CutPoints
        return generateCutPoints(noiseFiltered, sampleRate, totalDurationMs)
    }

    /**
     * Detect silence from WaveformPeaks (lower resolution but faster).
     * 
     * Uses peak amplitude threshold normalized to 0-1 range.
     * 
     * @param waveformPeaks Pre-computed waveform peaks
     * @return List of CutPoint objects
     */
    fun detectFromPeaks(waveformPeaks: WaveformPeaks): List<CutPoint> {
        if (waveformPeaks.isEmpty) return emptyList()
        
        val silentSegments = mutableListOf<SilentSegment>()
        
        // Normalized peak threshold per sensitivity
        val normalizedThreshold = when (sensitivity) {
            Sensitivity.LOW -> 0.02f
            Sensitivity.MEDIUM -> 0.05f
            Sensitivity.HIGH -> 0.1f
            Sensitivity.STRICT -> 0.003f
        }
        
        val minSilenceDurationMs = sensitivity.minSilenceMs
        // The peak spacing is forced to at least 1 ms so the division cannot be by zero. With 10
        // ms per peak, MEDIUM needs 30 peaks.
        val minSilencePeaks = minSilenceDurationMs / 
            (waveformPeaks.indexToTime(1) - waveformPeaks.indexToTime(0)).coerceAtLeast(1L).toInt()
        
        var segmentStart = -1
        
        for (i in waveformPeaks.peaks.indices) {
            val isSilent = waveformPeaks[i] < normalizedThreshold
            
            if (isSilent) {
                if (segmentStart < 0) segmentStart = i
            } else {
                if (segmentStart >= 0) {
                    val segmentLength = i - segmentStart
                    if (segmentLength >= minSilencePeaks) {
                        silentSegments.add(SilentSegment(
                            startMs = waveformPeaks.indexToTime(segmentStart),
                            endMs = waveformPeaks.indexToTime(i)
                        ))
                    }
                    segmentStart = -1
                }
            }
        }
        
        // Handle trailing silence
        if (segmentStart >= 0) {
            val segmentLength = waveformPeaks.size - segmentStart
            if (segmentLength >= minSilencePeaks) {
                silentSegments.add(SilentSegment(
                    startMs = waveformPeaks.indexToTime(segmentStart),
                    endMs = waveformPeaks.indexToTime(waveformPeaks.size - 1)
                ))
            }
        }

        val durationMs = if (waveformPeaks.totalSamples > 0 && waveformPeaks.sampleRate > 0) {
            waveformPeaks.totalSamples * 1000L / waveformPeaks.sampleRate
        } else {
            // In this fallback the last segment always ends at durationMs, so generateCutPoints
            // drops it as near the end.
            silentSegments.lastOrNull()?.endMs ?: 0L
        }

        return generateCutPoints(silentSegments, waveformPeaks.sampleRate, durationMs)
    }

    /**
     * Update sensitivity and return a new detector instance.
     */
    fun updateSensitivity(newSensitivity: Sensitivity): SilenceDetector {
        return SilenceDetector(newSensitivity)
    }

    // --- Internal helpers ---

    /**
     * Calculate RMS energy of a frame in dB (relative to full scale).
     * 
     * @return dB value (0 = full scale, negative = quieter)
     */
    private fun calculateRmsDb(pcmData: ShortArray, start: Int, end: Int): Float {
        var sumSquares = 0.0
        val frameLength = end - start
        // An empty range reads as infinitely quiet and always counts as silent.
        if (frameLength <= 0) return Float.NEGATIVE_INFINITY
        
        for (i in start until end) {
            val sample = pcmData[i].toDouble()
            sumSquares += sample * sample
        }
        
        val rms = sqrt(sumSquares / frameLength)
        val db = if (rms > 0.0) {
            // 20 * log10(rms / 32768), with log10 computed as ln / LN_10. Digital silence gives
            // negative infinity instead of a log of zero.
            20f * ln(rms / MAX_PCM_AMPLITUDE).toFloat() / LN_10
        } else {
            Float.NEGATIVE_INFINITY
        }
        
        return db
    }

    /**
     * Convert frame index to milliseconds.
     */
    private fun frameIndexToMs(frameIndex: Int, hopSize: Int, sampleRate: Int): Long {
        // The Long product avoids Int overflow on long inputs. 1,000,000 frames * 1102 * 1000
        // exceeds Int range.
        return ((frameIndex.toLong() * hopSize * 1000L) / sampleRate).coerceAtLeast(0L)
    }

    /**
     * Merge silence periods that are separated by short noise bursts
     * (gaps shorter than MAX_NOISE_DURATION_MS).
     */
    private fun filterNoiseSegments(
        segments: List<SilentSegment>,
        totalSamples: Long,
        sampleRate: Int
    ): List<SilentSegment> {
        if (segments.isEmpty()) return segments
        
        val totalDurationMs = totalSamples * 1000L / sampleRate.coerceAtLeast(1)
        val result = mutableListOf<SilentSegment>()
        var lastEndMs = 0L
        
        for (segment in segments) {
            val gapMs = segment.startMs - lastEndMs
            
            // The first segment is never merged. A zero gap is not merged either. Example: [3000,
            // 3500] and [3650, 4000] have a 150 ms gap and become [3000, 4000].
            if (gapMs < MAX_NOISE_DURATION_MS && gapMs >= 1 && result.isNotEmpty()) {
                // The gap between segments is small — merge them
                // This filters out noise bursts that break up silence
                val lastSegment = result.removeAt(result.lastIndex)
                result.add(lastSegment.copy(endMs = segment.endMs))
            } else {
                result.add(segment)
            }
            
            // The unmerged end is tracked. After a merge it equals the merged segment's end.
            lastEndMs = segment.endMs
        }
        
        return result
    }

    /**
     * Convert silent segments to cut points.
     * 
     * Cut points are placed at the middle of each silence period
     * for maximum silence margin (avoiding abrupt cuts).
     * 
     * Filters:
     * - Segments within MIN_SEGMENT_MS of the start/end of audio are excluded
     */
    private fun generateCutPoints(
        segments: List<SilentSegment>,
        sampleRate: Int,
        totalDurationMs: Long = segments.lastOrNull()?.endMs ?: 0L
    ): List<CutPoint> {
        if (segments.isEmpty()) return emptyList()
        
        val cutPoints = mutableListOf<CutPoint>()
        val safetyMarginMs = MIN_SEGMENT_MS
        
        for (segment in segments) {
            // Skip segments too close to start or end of audio.
            // The exclusion threshold is MIN_SEGMENT_MS at each boundary.
            val nearStart = segment.startMs <= safetyMarginMs
            // With an unknown duration of 0, only the start margin applies.
            val nearEnd = totalDurationMs > 0 && segment.endMs >= totalDurationMs - safetyMarginMs
            // Example: with 60000 ms of audio, segments starting at or before 2000 ms or ending at
            // or after 58000 ms give no cut point.
            if (nearStart || nearEnd) continue
            
            // Place cut point at the middle of the silence period
            val cutPointMs = (segment.startMs + segment.endMs) / 2
            
            cutPoints.add(
                CutPoint(
                    id = Platform.randomUUIDString(),
                    positionMs = cutPointMs.coerceAtLeast(0),
                    isAutoDetected = true
                )
            )
        }
        
        // Input segments are already in time order; sorting keeps the output ordered by position
        // regardless.
        return cutPoints.sortedBy { it.positionMs }
    }

    /**
     * Silent segment data (time domain).
     */
    private data class SilentSegment(
        val startMs: Long,
        val endMs: Long
    )
}
