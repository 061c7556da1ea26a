/*
 * Prints tagged messages to standard output and drops any below minLevel; warn and error append
 * only the throwable's message, not its stack trace.
 */
package com.zenvibex.util

object AppLogger {

    private const val TAG = "ZenviBex"

    enum class LogLevel { DEBUG, INFO, WARN, ERROR }

    /**
     * Volatile, so a level change made on one thread is seen by logging calls on others.
     */
    @Volatile
    var minLevel: LogLevel = LogLevel.DEBUG

    fun debug(tag: String, message: String) {
        // The comparison follows enum declaration order, DEBUG < INFO < WARN < ERROR, so error
        // output always passes.
        if (minLevel <= LogLevel.DEBUG) {
            println("[$TAG/$tag] $message")
        }
    }

    fun info(tag: String, message: String) {
        if (minLevel <= LogLevel.INFO) {
            println("[$TAG/$tag] $message")
        }
    }

    fun warn(tag: String, message: String, throwable: Throwable? = null) {
        if (minLevel <= LogLevel.WARN) {
            val errorInfo = throwable?.let { ": ${it.message}" } ?: ""
            println("[$TAG/$tag] WARN: $message$errorInfo")
        }
    }

    fun error(tag: String, message: String, throwable: Throwable? = null) {
        if (minLevel <= LogLevel.ERROR) {
            val errorInfo = throwable?.let { ": ${it.message}" } ?: ""
            println("[$TAG/$tag] ERROR: $message$errorInfo")
        }
    }
}
