package com.zenvibex.core.audio.medley.scoring

/**
 * 约束违规严重等级
 */
enum class ViolationSeverity {
    /** 硬约束违规 */
    ERROR,
    /** 软约束违规 */
    WARNING
}
