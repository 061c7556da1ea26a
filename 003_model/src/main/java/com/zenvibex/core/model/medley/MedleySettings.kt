package com.zenvibex.core.model.medley

import kotlinx.serialization.Serializable

/**
 * Akistra (medley) uchun sozlamalar.
 *
 * Default qiymatlar:
 *  • Crossfade = 3.0 soniya
 *  • Loudness normalize = true
 *  • Chiqish formati = Opus 192kbps
 *  • BPM match avtomatik = true
 */
@Serializable
data class MedleySettings(
    /** Crossfade uzunligi millisekundlarda. Default 3000ms. */
    val crossfadeDefaultMs: Long = 3_000L,

    /** Loudness normalize qilinsinmi? Default true. */
    val normalizeLoudness: Boolean = true,

    /** BPM match'ni avtomatik yoqmoq/o'chirmoq. Default true. */
    val autoBpmMatch: Boolean = true,

    /** Yakuniy mix formati: "opus", "flac", "wav", "mp3", "aac". */
    val outputFormat: String = "opus",

    /** Bitrate kbps. Default 192. */
    val outputBitrate: Int = 192,
) {
    companion object {
        /**
         * Entries are lowercase, so a value such as "OPUS" is not contained in this set.
         */
        val SUPPORTED_FORMATS: Set<String> = setOf("opus", "flac", "wav", "mp3", "aac")

        /**
         * Crossfade range in milliseconds, 0.5 to 8 seconds; the 3000 ms default lies inside it.
         */
        const val MIN_CROSSFADE_MS = 500L
        const val MAX_CROSSFADE_MS = 8_000L
    }
}
