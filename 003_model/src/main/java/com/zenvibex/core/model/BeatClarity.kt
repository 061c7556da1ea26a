package com.zenvibex.core.model

/**
 * 节拍清晰度常量
 */
object BeatClarity {
    /** 软节拍 */
    const val SOFT = 0

    /** 清晰节拍 */
    const val CLEAR = 1

    /** 强节拍 */
    const val STRONG = 2
}
