package com.zenvibex.core.model

import kotlinx.serialization.Serializable

/**
 * 切割点
 */
@Serializable
data class CutPoint(
    val id: String,
    val positionMs: Long,
    val isAutoDetected: Boolean = false,
    val isConfirmed: Boolean = false
)
