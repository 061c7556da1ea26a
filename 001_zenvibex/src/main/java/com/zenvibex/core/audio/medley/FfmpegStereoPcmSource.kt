/*
 * Decodes a half-open time range of an audio file into interleaved stereo float samples at 44100
 * Hz. It runs an external FFmpeg process that writes raw signed 16-bit little-endian PCM to
 * stdout. The work runs on the IO dispatcher: stdout is read fully on that thread while a daemon
 * thread drains stderr. Every failure path returns an empty array instead of throwing, including
 * missing FFmpeg, a timeout, a non-zero exit or an exception, and each of those is logged. Samples
 * are scaled by 1/32768 into -1..1.
 */
package com.zenvibex.core.audio.medley

import com.zenvibex.audio.platform.FFmpegResolver
import com.zenvibex.util.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.TimeUnit

class FfmpegStereoPcmSource : MedleyStereoPcmSource {
    companion object {
        private const val TAG = "FfmpegStereoPcmSource"
        const val TARGET_SAMPLE_RATE = 44100
        const val TARGET_CHANNELS = 2
        private const val FFMPEG_TIMEOUT_SEC = 120L
        private const val S16_SCALE = 32768f
    }

    override suspend fun decodeRange(
        filePath: String,
        startMs: Long,
        endMs: Long
    ): FloatArray = withContext(Dispatchers.IO) {
        // An empty or reversed range returns an empty array without starting FFmpeg and without
        // logging.
        if (endMs <= startMs) return@withContext FloatArray(0)

        AppLogger.info(TAG, "decodeRange 开始: $filePath [$startMs, $endMs)")

        val ffmpegPath = FFmpegResolver.find()
        if (ffmpegPath == null) {
            AppLogger.warn(TAG, "FFmpeg 不可用，无法解码: $filePath")
            return@withContext FloatArray(0)
        }

        try {
            // Locale.ROOT keeps a dot as decimal separator, e.g. 1500 ms becomes "1.500"; -ss
            // before -i makes FFmpeg seek the input.
            val ss = "%.3f".format(Locale.ROOT, startMs / 1000.0)
            val t = "%.3f".format(Locale.ROOT, (endMs - startMs) / 1000.0)
            val process = ProcessBuilder(
                ffmpegPath,
                "-hide_banner",
                "-loglevel", "error",
                "-ss", ss,
                "-i", filePath,
                "-t", t,
                "-f", "s16le",
                "-ac", TARGET_CHANNELS.toString(),
                "-ar", TARGET_SAMPLE_RATE.toString(),
                "-"
            ).redirectErrorStream(false)
                .start()

            // Drain stderr so FFmpeg does not block on a full pipe
            val stderrThread = Thread({
                try { process.errorStream.use { it.readBytes() } } catch (_: Exception) {}
            }, "FfmpegStereoPcmSource-stderr").apply { isDaemon = true }
            stderrThread.start()

            // readBytes blocks until FFmpeg closes stdout, so the timed wait below starts only
            // after all output has been read.
            val rawPcm: ByteArray = process.inputStream.use { it.readBytes() }

            val finished = process.waitFor(FFMPEG_TIMEOUT_SEC, TimeUnit.SECONDS)
            if (!finished) {
                process.destroyForcibly()
                AppLogger.warn(TAG, "FFmpeg 解码超时: $filePath")
                return@withContext FloatArray(0)
            }
            if (process.exitValue() != 0) {
                AppLogger.warn(TAG, "FFmpeg 退出码非 0: ${process.exitValue()}, 文件: $filePath")
                return@withContext FloatArray(0)
            }

            // A trailing odd byte is dropped; values alternate left and right, so one second
            // yields 88200 entries.
            val samples = ShortArray(rawPcm.size / 2)
            ByteBuffer.wrap(rawPcm)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer()
                .get(samples)

            AppLogger.info(TAG, "区间解码完成: ${samples.size} 样本")
            // -32768 maps to exactly -1.0 and 32767 to about 0.99997.
            samples.map { it / S16_SCALE }.toFloatArray()
        } catch (e: Exception) {
            AppLogger.error(TAG, "区间解码失败: $filePath [$startMs, $endMs)", e)
            FloatArray(0)
        }
    }
}
