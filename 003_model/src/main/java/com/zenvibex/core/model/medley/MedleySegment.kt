package com.zenvibex.core.model.medley

import com.zenvibex.core.model.Platform
import com.zenvibex.core.model.medley.segmenter.SegmentType
import kotlinx.serialization.Serializable

/**
 * A single song segment within a medley.
 */
@Serializable
data class MedleySegment(
    val id: String = Platform.randomUUIDString(),
    val songId: String,
    val songTitle: String = "",
    val artist: String = "",
    val bpm: Int = 0,
    val energyLevel: Int = -1,
    /** Start point in the source audio file (milliseconds). */
    val cutInPointMs: Long = 0,
    /** End point in the source audio file (milliseconds). */
    val cutOutPointMs: Long = 0,
    /** Transition config at the start of this segment. */
    val transitionIn: TransitionConfig = TransitionConfig(),
    /** Transition config at the end of this segment. */
    val transitionOut: TransitionConfig = TransitionConfig(),
    /** Pitch shift in semitones (0 = no shift). */
    val pitchShift: Int = 0,
    /** Tempo ratio (1.0 = no change). */
    val tempoAdjust: Float = 1.0f,
    /** Musical key of the original song. */
    val key: String? = null,
    /** Gender designation for the segment. */
    val gender: String? = null,
    /** Local file path for the audio source. */
    val filePath: String = "",
    /** How this segment was determined. */
    val segmentType: SegmentType = SegmentType.AUTO,
    /** Confidence score of the segmentation. */
    val confidence: Float = 0.0f,
    /** Whether this segment came from the segment cache. */
    val fromCache: Boolean = false,
    /** If segmentation fell back, reason provided here. */
    val fallbackReason: String? = null,
) {
    /**
     * Not clamped, so a cut-out before the cut-in gives a negative duration, and the defaults give
     * zero. For example, 30000 to 75000 gives 45000 ms.
     */
    val durationMs: Long get() = cutOutPointMs - cutInPointMs
    /**
     * Tempo ratios within 0.01 of 1.0 count as unchanged, so 0.995 or 1.005 skip adjustment while
     * 1.02 does not.
     */
    val needsTempoAdjust: Boolean get() = kotlin.math.abs(tempoAdjust - 1.0f) > 0.01f
    /**
     * Negative shifts also count.
     */
    val needsPitchShift: Boolean get() = pitchShift != 0
}
