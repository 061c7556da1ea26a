package com.zenvibex.core.audio.medley.segmenter

import com.zenvibex.audio.platform.FFmpegResolver
import com.zenvibex.util.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * PCM 数据加载器
 *
 * 通过 FFmpeg 将音频文件降采样为目标采样率的单声道浮点 PCM 数据，供音频特征提取使用。
 */
class PcmLoader {

    /**
     * 加载降采样后的 PCM 浮点数据
     *
     * @param filePath 音频文件路径
     * @param targetSampleRate 目标采样率，默认 16000Hz
     * @return 归一化的浮点数组 [-1.0, 1.0]，失败时返回 null
     */
    suspend fun loadPcmDownsampled(
        filePath: String,
        targetSampleRate: Int = DEFAULT_TARGET_SAMPLE_RATE
    ): FloatArray? = withContext(Dispatchers.IO) {
        val ffmpegPath = FFmpegResolver.find()
        if (ffmpegPath == null) {
            AppLogger.warn(TAG, "FFmpeg 不可用，无法解码: $filePath")
            return@withContext null
        }

        try {
            // Raw mono s16le on stdout carries no header, so the bytes can be decoded directly as
            // samples.
            val command = arrayOf(
                ffmpegPath,
                "-hide_banner",
                "-loglevel", "error",
                "-i", filePath,
                "-f", "s16le",
                "-ac", "1",
                "-ar", targetSampleRate.toString(),
                "-"  // 输出到 stdout
            )

            // The error output is not read, so it is discarded instead of filling its pipe and
            // stalling the decoder.
            val process = ProcessBuilder(*command)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()

            // 读取 stdout PCM 数据. The read runs on its own thread, so the timed wait below also
            // bounds a decoder that stalls.
            val reading = FutureTask { process.inputStream.use { it.readBytes() } }
            Thread(reading, "PcmLoader-stdout").apply { isDaemon = true; start() }

            // 等待进程结束，最多 60 秒
            val finished = process.waitFor(FFMPEG_TIMEOUT_SEC, TimeUnit.SECONDS)
            if (!finished) {
                process.destroyForcibly()
                AppLogger.warn(TAG, "FFmpeg 解码超时: $filePath")
                return@withContext null
            }
            val rawBytes = reading.get()

            // Bytes already read are discarded on a non-zero exit code.
            if (process.exitValue() != 0) {
                AppLogger.warn(TAG, "FFmpeg 退出码非 0: ${process.exitValue()}, 文件: $filePath")
                return@withContext null
            }

            // s16le: 每个 sample 2 字节，小端序
            val shortArray = ShortArray(rawBytes.size / 2)
            ByteBuffer.wrap(rawBytes)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer()
                .get(shortArray)

            normalize(shortArray)
        } catch (e: Exception) {
            AppLogger.error(TAG, "PCM 加载失败: $filePath", e)
            null
        }
    }

    /**
     * Int16 数组归一化到 [-1.0, 1.0]
     */
    internal fun normalize(samples: ShortArray): FloatArray {
        val result = FloatArray(samples.size)
        for (i in samples.indices) {
            // Dividing by 32768 maps -32768 to exactly -1.0 and 32767 to about 0.99997, so results
            // lie in [-1.0, 1.0).
            result[i] = samples[i] / 32768.0f
        }
        return result
    }

    companion object {
        private const val TAG = "PcmLoader"
        const val DEFAULT_TARGET_SAMPLE_RATE = 16000
        private const val FFMPEG_TIMEOUT_SEC = 60L
    }
}
