/*
 * Serializable snapshot of an export's progress, carrying counts, the current file name and a
 * derived completion fraction.
 */
package com.zenvibex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ExportProgress(
    val totalCount: Int,
    val completedCount: Int,
    val currentFileName: String
) {
    /**
     * Computed on each read and not serialized; returns 0 when totalCount is zero or negative, and
     * 3 of 4 gives 0.75.
     */
    val fraction: Float get() = if (totalCount > 0) completedCount.toFloat() / totalCount else 0f
}
