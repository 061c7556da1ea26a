package com.zenvibex.core.audio.player

import com.zenvibex.core.model.medley.MedleySegment
import com.zenvibex.core.model.medley.TransitionType

/**
 * Computes the playback window for each section of a single medley segment.
 *
 * The segment plays as [plainStartMs..plainEndMs]   — pure, no mixing
 *                   [transitionOutStartMs..cutOutPointMs]   — fading out into the next segment
 *                   (and [transitionInStartMs..transitionInEndMs] — fading in from the previous)
 *
 * [microFadeMs] is the duration applied when [TransitionType.HARD_CUT] is set,
 * preventing a sudden audible click at the cut point.
 *
 * This function is pure (no platform dependencies).
 */
internal fun computeSegmentPlaybackRange(
    segment: MedleySegment,
    nextSegment: MedleySegment?,
    microFadeMs: Long = 10L,
): SegmentPlaybackRange {
    // Negative cut points clamp to 0. An inverted segment (cutOut before cutIn) becomes
    // zero-length instead of negative.
    val cutIn = segment.cutInPointMs.coerceAtLeast(0L)
    val cutOut = segment.cutOutPointMs.coerceAtLeast(cutIn)
    val segDur = (cutOut - cutIn).coerceAtLeast(0L)

    // The transition is capped at half the segment length. For example, a 4000 ms segment allows
    // at most 2000 ms, even if 5000 ms is requested. HARD_CUT uses microFadeMs under the same cap.
    val transMs =
        if (nextSegment != null) {
            when (segment.transitionOut.type) {
                // HARD_CUT still needs the micro-fade to avoid popping at the boundary.
                TransitionType.HARD_CUT -> microFadeMs.coerceAtMost(segDur / 2)
                else -> segment.transitionOut.durationMs.coerceIn(0L, segDur / 2)
            }
        } else {
            0L // Last segment: no transition-out needed.
        }

    // Keeps the fade start inside cutIn..cutOut, so plainEndMs never precedes plainStartMs.
    val transitionOutStart = (cutOut - transMs).coerceIn(cutIn, cutOut)

    // The next segment's fade-in reuses transMs but is clamped to its own length. With transMs
    // 2000 and a 1000 ms next segment, transitionInEnd is nextCutIn + 1000.
    val nextCutIn = nextSegment?.cutInPointMs?.coerceAtLeast(0L) ?: 0L
    val nextCutOut = nextSegment?.cutOutPointMs?.coerceAtLeast(nextCutIn) ?: nextCutIn
    val transitionInEnd = nextSegment
        ?.let { (nextCutIn + transMs).coerceIn(nextCutIn, nextCutOut) }
        ?: 0L

    // For the last segment, the transition-out window is empty (both ends at cutOut) and both
    // transition-in fields are 0.
    return SegmentPlaybackRange(
        plainStartMs = cutIn,
        plainEndMs = transitionOutStart,
        transitionOutStartMs = transitionOutStart,
        transitionOutEndMs = cutOut,
        transitionInStartMs = if (nextSegment != null) nextCutIn else 0L,
        transitionInEndMs = transitionInEnd,
    )
}
