package com.zenvibex.core.model.medley

import kotlinx.serialization.Serializable

/**
 * Defines how this song transitions into the next song in the medley.
 *
 * The allowed range for [durationMs] is [MIN_DURATION_MS] to [MAX_DURATION_MS].
 *
 * @param type              Kind of transition.
 * @param durationMs        Overlap duration in milliseconds.
 * @param curve             Gain shaping curve between outgoing and incoming songs.
 * @param phaseOffsetSamples Sample-count offset applied to the incoming stream.
 */
@Serializable
data class TransitionConfig(
    val type: TransitionType = TransitionType.CROSSFADE,
    val durationMs: Long = 3_000L,
    val curve: TransitionCurve = TransitionCurve.S_CURVE,
    val phaseOffsetSamples: Int = 0,
) {
    companion object {
        /**
         * A zero minimum permits a transition with no overlap between the outgoing and incoming
         * songs.
         */
        const val MIN_DURATION_MS = 0L
        /**
         * The default durationMs of 3_000 falls inside this range.
         */
        const val MAX_DURATION_MS = 8_000L
    }
}
