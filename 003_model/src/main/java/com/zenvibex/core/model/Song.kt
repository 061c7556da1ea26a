/*
 * Describes one media item as a serializable value holding its file location, display metadata,
 * analysis results, per-song volume settings and playback state. Analysis fields start at sentinel
 * defaults from the companion object, so a new instance reads as pending and unanalyzed until a
 * copy sets real values.
 */
package com.zenvibex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Song(
    val id: String,
    val filePath: String,
    val title: String,
    val artist: String,
    val album: String?,
    val durationMs: Long,
    val bpm: Int = BPM_UNANALYZED,
    val energyLevel: Int = ENERGY_UNANALYZED,
    val beatClarity: Int = CLARITY_UNANALYZED,
    val mood: Int = MOOD_UNANALYZED,
    val customTags: List<String> = emptyList(),
    val autoTags: List<String> = emptyList(),
    val userVocalVolume: Int = DEFAULT_VOLUME,
    val userAccompanimentVolume: Int = DEFAULT_VOLUME,
    val sampleRate: Int = SAMPLE_RATE_UNKNOWN,
    val bitDepth: Int = BIT_DEPTH_UNKNOWN,
    val lastPlayed: Long = NEVER_PLAYED,
    val genre: String = GENRE_UNANALYZED,
    val vocalGender: Int = VOCAL_UNANALYZED,
    val musicalKey: Int = KEY_UNANALYZED,
    val analysisStatus: Int = STATUS_PENDING,
    val removed: Boolean = false,
    // 0 = audio, 1 = video
    val mediaKind: Int = MediaKind.AUDIO,
) {
    /**
     * Only bpm is checked, so a bpm of 0 counts as unanalyzed even when other analysis fields are
     * set.
     */
    val isAnalyzed: Boolean get() = bpm > 0
    val isVideo: Boolean get() = mediaKind == MediaKind.VIDEO

    val formattedDuration: String
        get() {
            // Integer division drops partial seconds, and minutes never wrap into hours: 3,725,000
            // ms gives 3725 s, then 62 min and 5 s, shown as "62:05".
            val seconds = durationMs / MILLIS_PER_SECOND
            val minutes = seconds / SECONDS_PER_MINUTE
            val remainingSeconds = seconds % SECONDS_PER_MINUTE
            return "%02d:%02d".format(minutes, remainingSeconds)
        }

    companion object {
        /**
         * Volumes default to the top of the 0–100 range, and nothing in this class clamps values
         * to VOLUME_MIN..VOLUME_MAX.
         */
        const val DEFAULT_VOLUME = 100
        const val VOLUME_MIN = 0
        const val VOLUME_MAX = 100

        // Unanalyzed sentinel values
        const val BPM_UNANALYZED = -1
        const val ENERGY_UNANALYZED = -1
        const val CLARITY_UNANALYZED = -1
        const val MOOD_UNANALYZED = -1
        const val GENRE_UNANALYZED = "unknown"
        const val VOCAL_UNANALYZED = -1
        const val KEY_UNANALYZED = -1

        // Analysis status values
        const val STATUS_PENDING = 0
        const val STATUS_ANALYZING = 1
        const val STATUS_COMPLETED = 2
        const val STATUS_FAILED = 3

        // Vocal gender values
        const val VOCAL_MALE = 0
        const val VOCAL_FEMALE = 1
        const val VOCAL_DUET = 2
        const val VOCAL_INSTRUMENTAL = 3

        // Audio metadata unknown sentinels
        const val SAMPLE_RATE_UNKNOWN = 0
        const val BIT_DEPTH_UNKNOWN = 0

        // Never played timestamp
        const val NEVER_PLAYED = 0L

        private const val MILLIS_PER_SECOND = 1000L
        private const val SECONDS_PER_MINUTE = 60
    }
}
