package com.zenvibex.core.model.medley

import com.zenvibex.core.model.Platform
import kotlinx.serialization.Serializable

/**
 * A medley (串烧) sequence — an ordered list of segments with settings.
 */
@Serializable
data class MedleySequence(
    val id: String = Platform.randomUUIDString(),
    val name: String = "未命名串烧",
    val segments: List<MedleySegment> = emptyList(),
    val globalSettings: MedleySettings = MedleySettings(),
    val createdAt: Long = Platform.currentTimeMillis()
) {
    /**
     * Total playback duration in milliseconds.
     */
    val durationMs: Long
        get() = if (segments.isEmpty()) 0L
        else segments.fold(0L) { acc, seg -> acc + (seg.cutOutPointMs - seg.cutInPointMs) }

    /**
     * Number of tracks in the medley.
     */
    val trackCount: Int
        get() = segments.size

    /**
     * Whether this sequence has at least 2 segments.
     */
    val isValid: Boolean
        get() = segments.size >= 2
}
