/*
 * Writes warnings to standard output, plus any given throwable's stack trace.
 */
package com.zenvibex.core.data.repository

internal object Log {
    fun w(tag: String, msg: String, t: Throwable? = null) {
        println("WARN/$tag: $msg")
        t?.printStackTrace()
    }
}
