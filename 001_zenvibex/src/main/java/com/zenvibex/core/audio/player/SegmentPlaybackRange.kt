package com.zenvibex.core.audio.player

/**
 * Playback-timing window for one medley segment.
 *
 * All values are absolute positions in the source audio file (same timebase as cut points).
 * For the last segment in a sequence, [transitionOutStartMs]..[transitionOutEndMs] is empty
 * because there is no next segment to fade into.
 */
data class SegmentPlaybackRange(
    /** Where to start reading — aligns with MedleySegment.cutInPointMs. */
    val plainStartMs: Long,
    /** Where the plain (un-mixed) region ends and the transition-out region begins. */
    val plainEndMs: Long,
    /** Start of the transition-out mix zone. */
    val transitionOutStartMs: Long,
    /** = MedleySegment.cutOutPointMs — when to stop reading this segment. */
    val transitionOutEndMs: Long,
    /** Start of the transition-in mix zone of the *next* segment. 0 when last. */
    val transitionInStartMs: Long,
    /** = next.cutInPointMs + effective transition duration. 0 when last. */
    val transitionInEndMs: Long,
)
