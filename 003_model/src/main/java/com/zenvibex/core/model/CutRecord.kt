/*
 * Holds one serializable cut segment of a source file, derives its length from the start and end
 * times, and shows that length as zero-padded minutes and seconds.
 */
package com.zenvibex.core.model

import kotlinx.serialization.Serializable

/**
 * 切割记录
 */
@Serializable
data class CutRecord(
    val id: String,
    val sourceFile: String,
    val startMs: Long,
    val endMs: Long,
    val exportName: String,
    val isExported: Boolean = false,
    val createdAt: Long = Platform.currentTimeMillis()
) {
    val durationMs: Long get() = endMs - startMs

    val formattedDuration: String
        get() {
            // Integer division drops leftover milliseconds, so 125999 ms gives 125 seconds, which
            // shows as 02:05.
            val totalSeconds = durationMs / MILLIS_PER_SECOND
            val minutes = totalSeconds / SECONDS_PER_MINUTE
            val seconds = totalSeconds % SECONDS_PER_MINUTE
            return "%02d:%02d".format(minutes, seconds)
        }

    companion object {
        private const val MILLIS_PER_SECOND = 1000L
        private const val SECONDS_PER_MINUTE = 60
    }
}
