/*
 * Holds one key-detection outcome, with the normalized pitch-class profile that produced it.
 */
package com.zenvibex.core.audio.medley.analysis

import java.util.Objects

data class KeyDetectionResult(
    val musicKey: MusicKey,
    val confidence: Float,
    val alternativeKeys: List<MusicKey>,
    val pitchClassProfile: FloatArray
) {
    /**
     * Overridden because a data class compares FloatArray by reference; the profile is compared
     * and hashed by content, so equal results match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KeyDetectionResult) return false
        return musicKey == other.musicKey &&
            confidence == other.confidence &&
            alternativeKeys == other.alternativeKeys &&
            pitchClassProfile.contentEquals(other.pitchClassProfile)
    }

    override fun hashCode(): Int {
        return Objects.hash(musicKey, confidence, alternativeKeys, pitchClassProfile.contentHashCode())
    }
}
