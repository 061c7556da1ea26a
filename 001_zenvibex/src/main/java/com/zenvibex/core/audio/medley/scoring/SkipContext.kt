/*
 * Describes a skip; position defaults to -1, and timestamp to construction time in milliseconds.
 */
package com.zenvibex.core.audio.medley.scoring

data class SkipContext(
    val sequencePosition: Int = -1,
    val timestampMs: Long = System.currentTimeMillis(),
    val wasAutomaticSkip: Boolean = false
)
