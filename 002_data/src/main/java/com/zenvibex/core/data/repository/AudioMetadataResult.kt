package com.zenvibex.core.data.repository

/**
 * Extracted metadata from an audio file via ffprobe.
 */
data class AudioMetadataResult(
    val title: String?,
    val artist: String?,
    val album: String?,
    val duration: Long,
    val sampleRate: Int = 0,
    val bitDepth: Int = 0
)
