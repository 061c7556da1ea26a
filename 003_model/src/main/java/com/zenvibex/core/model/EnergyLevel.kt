/*
 * Defines three audio energy levels as integer constants rising from soft to high.
 */
package com.zenvibex.core.model

/**
 * 音频能量等级常量定义
 */
object EnergyLevel {
    const val SOFT = 0
    const val MEDIUM = 1
    const val HIGH = 2
}
