/*
 * Holds one Float per scoring dimension; bpm, key, energy and spectral are required, and the other
 * four default to 0f.
 */
package com.zenvibex.core.audio.medley.scoring

data class ScoreDimensions(
    val bpm: Float,
    val key: Float,
    val energy: Float,
    val spectral: Float,
    val lyricCoherence: Float = 0f,
    val narrativeArc: Float = 0f,
    val genre: Float = 0f,
    val vocalGender: Float = 0f
)
