/*
 * Wraps random UUID strings and wall-clock milliseconds in one object.
 */
package com.zenvibex.core.model

import java.util.UUID

/**
 * 平台工具。
 */
object Platform {
    fun randomUUIDString(): String = UUID.randomUUID().toString()

    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
