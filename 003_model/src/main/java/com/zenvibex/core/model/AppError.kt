/*
 * Defines a sealed hierarchy of application errors that extend Exception, so each can be thrown or
 * caught as one type and matched exhaustively with when. Each subclass is a data class carrying a
 * message and an optional cause, both forwarded to the Exception constructor. The companion
 * converts any Throwable into one of these cases.
 */
package com.zenvibex.core.model

/**
 * 应用级错误类型定义
 */
sealed class AppError(
    override val message: String,
    override val cause: Throwable? = null
) : Exception(message, cause) {

    // 音频处理错误
    data class AudioDecodeError(
        override val message: String,
        override val cause: Throwable? = null
    ) : AppError(message, cause)

    data class AiSeparationError(
        override val message: String,
        override val cause: Throwable? = null
    ) : AppError(message, cause)

    // 业务逻辑错误
    data class LicenseRequired(
        override val message: String,
        override val cause: Throwable? = null
    ) : AppError(message, cause)

    // 数据层错误
    data class DatabaseError(
        override val message: String,
        override val cause: Throwable? = null
    ) : AppError(message, cause)

    data class FileNotFound(
        override val message: String,
        override val cause: Throwable? = null
    ) : AppError(message, cause)

    data class ModelNotLoaded(
        override val message: String,
        override val cause: Throwable? = null
    ) : AppError(message, cause)

    /**
     * fromThrowable also produces this case for a plain IOException, not only for export failures.
     */
    data class ExportError(
        override val message: String,
        override val cause: Throwable? = null
    ) : AppError(message, cause)

    // 歌词错误
    data class LyricNotFound(
        override val message: String,
        override val cause: Throwable? = null
    ) : AppError(message, cause)

    // 存储错误
    data class InsufficientStorage(
        override val message: String,
        override val cause: Throwable? = null
    ) : AppError(message, cause)

    // 未知错误
    data class UnknownError(
        override val message: String = "未知错误",
        override val cause: Throwable? = null
    ) : AppError(message, cause)

    companion object {
        /**
         * 从 Throwable 创建对应的 AppError
         */
        fun fromThrowable(throwable: Throwable): AppError {
            // Matching is by simple class name, not by type, so only those exact names match: a
            // subclass such as EOFException falls to UnknownError. A FileNotFoundException with
            // message "a.mp3" becomes FileNotFound("文件未找到: a.mp3"). A null message prints as
            // "null" in the first two branches, but the last branch falls back to "未知错误".
            return when (throwable::class.simpleName) {
                "FileNotFoundException" -> FileNotFound("文件未找到: ${throwable.message}", throwable)
                "IOException" -> ExportError("文件操作失败: ${throwable.message}", throwable)
                else -> UnknownError(throwable.message ?: "未知错误", throwable)
            }
        }
    }
}
