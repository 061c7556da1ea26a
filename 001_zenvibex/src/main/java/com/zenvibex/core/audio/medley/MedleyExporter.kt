package com.zenvibex.core.audio.medley

import com.zenvibex.core.model.medley.MedleySegment
import com.zenvibex.core.model.medley.MedleySequence
import com.zenvibex.core.model.medley.TransitionConfig
import com.zenvibex.core.model.medley.TransitionType
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * MedleyExporter — 串烧音频导出编码器（WAV 格式）。
 *
 * 采样率固定 44100 Hz，喂入 [crossfaderEngine] 的左右声道必须已重采样到 44100。
 */
class MedleyExporter(
    private val beatMatcher: BeatMatcher,
    private val crossfaderEngine: CrossfaderEngine,
    private val pcmSource: MedleyStereoPcmSource,
) {

    companion object {
        val SUPPORTED_FORMATS: Set<String> = setOf("wav")
        private const val WAV_HEADER_SIZE = 44
        const val SAMPLE_RATE = 44100
        const val CHANNELS = 2
        private const val S16_MAX = Short.MAX_VALUE.toInt()
        private const val S16_MIN = Short.MIN_VALUE.toInt()
        /** 默认片段时长（段落长度不为正时的兜底值，毫秒）。 */
        private const val DEFAULT_SEG_MS = 30_000L
        /** 硬切换的过渡时长（毫秒），避免爆音。 */
        private const val MICRO_FADE_MS = 10L
        /** crossfader 逐帧处理缓冲区大小（帧数）。 */
        private const val TRANSITION_FRAME_SIZE = 2048

        /**
         * 片段真实用于输出的有效时长（毫秒）。
         * [cutOutPointMs] - [cutInPointMs] 不为正时退化为 [DEFAULT_SEG_MS] 兜底。
         */
        internal fun segmentDurationMs(seg: MedleySegment): Long {
            // Equal or reversed cut points, such as 5000/5000, fall back to 30000 ms.
            val d = seg.cutOutPointMs - seg.cutInPointMs
            return if (d > 0L) d else DEFAULT_SEG_MS
        }

        /**
         * 该段与后段之间实际导出用的过渡时长（毫秒）：硬切为 [MICRO_FADE_MS]，
         * 其余夹紧到本段时长的一半（两者都不超过本段时长一半）。末段返回 0。
         */
        internal fun transitionMs(seg: MedleySegment, next: MedleySegment?): Long {
            if (next == null) return 0L
            val segDur = segmentDurationMs(seg)
            return if (seg.transitionOut.type == TransitionType.HARD_CUT) {
                // A hard cut still gets a 10 ms fade, capped at half the segment.
                minOf(MICRO_FADE_MS, segDur / 2)
            } else {
                // Example: 20000 ms on a 30000 ms segment becomes 15000, and a negative duration
                // becomes 0.
                seg.transitionOut.durationMs.coerceIn(0L, segDur / 2)
            }
        }

        /** ms → 44100 采样率下的帧数。 */
        internal fun msToFrames(ms: Long): Int = (ms * SAMPLE_RATE / 1000L).toInt()
    }

    /**
     * 主入口：将 [sequence] 导出为 WAV 文件到 [outputFile]。
     *
     * @param sequence 串烧序列（至少 2 首）
     * @param outputFile 输出文件（不存在时自动创建，存在时覆盖）
     * @param format 导出格式（仅支持 "wav"）
     * @param bitrate 音频码率（WAV 无损，忽略）
     * @param progressCallback 进度回调 (0.0–1.0)
     * @return Result<File> 成功返回输出文件，失败返回异常
     */
    suspend fun export(
        sequence: MedleySequence,
        outputFile: File,
        format: String = "wav",
        bitrate: Int = 192,
        progressCallback: ((Float) -> Unit)? = null,
    ): Result<File> = withContext(Dispatchers.IO) {
        try {
            if (!sequence.isValid) {
                return@withContext Result.failure(IllegalArgumentException("串烧序列无效：至少需要 2 首曲目"))
            }
            if (format !in SUPPORTED_FORMATS) {
                return@withContext Result.failure(
                    IllegalArgumentException("不支持的导出格式：$format，支持：$SUPPORTED_FORMATS")
                )
            }
            // The result of mkdirs is ignored. A missing directory surfaces as an exception when
            // the file is opened.
            outputFile.parentFile?.mkdirs()

            renderToWav(sequence, outputFile, progressCallback)

            progressCallback?.invoke(1.0f)
            Result.success(outputFile)
        } catch (e: CancellationException) {
            // The partial file is removed, and the exception is rethrown so coroutine cancellation
            // propagates instead of becoming a failure Result.
            outputFile.delete()
            throw e
        } catch (e: Exception) {
            // Any other error, including the IllegalStateException from a failed decode, also
            // deletes the partial output.
            outputFile.delete()
            Result.failure(e)
        }
    }

    fun isFormatSupported(format: String): Boolean = format in SUPPORTED_FORMATS

    /** WAV (PCM 44100 16-bit stereo) 渲染。 */
    private suspend fun renderToWav(
        sequence: MedleySequence,
        outputFile: File,
        progressCallback: ((Float) -> Unit)?,
    ) {
        val segments = sequence.segments
        RandomAccessFile(outputFile, "rw").use { raf ->
            raf.setLength(0)
            // A zeroed header placeholder is written first. The data size is only known after all
            // frames are written, so the header is rewritten at the end.
            raf.write(ByteArray(WAV_HEADER_SIZE))
            var totalDataBytes = 0L

            // 流式拼接：每次只解码 2 段（当前 + 下一段），不把整串烧音频装进内存。
            var currentPcm = decodeSegment(segments.first(), 0)
            // 本段切入点在 currentPcm 中的帧位置（为延后的后段多解码了切入点前的一段时为正）。
            var cutInFrame = 0
            // 上一段写过渡区时已经消耗掉本段头部，本段写正文要从这一帧开始。
            var fromFrame = 0

            for (i in segments.indices) {
                val seg = segments[i]
                val nextSeg = segments.getOrNull(i + 1)

                val transMs = transitionMs(seg, nextSeg)
                // The body ends where the outgoing transition starts: a 30000 ms segment with a
                // 2000 ms outgoing transition ends its body 28000 ms after its cut-in.
                val outTailStartFrame =
                    maxOf(fromFrame, cutInFrame + msToFrames(segmentDurationMs(seg) - transMs))
                // 解码可能短于配置时长，按真实可用帧截断。
                val toFrame = minOf(outTailStartFrame, currentPcm.size / CHANNELS)
                // 写正文（去掉过渡区）
                totalDataBytes += writeFrames(raf, currentPcm, fromFrame, toFrame)

                if (nextSeg != null) {
                    // A positive phase offset (frames) delays the next song: the mix then starts
                    // before its cut-in, so that lead is decoded too (none before the file start).
                    val offset = seg.transitionOut.phaseOffsetSamples
                    val leadMs = ((offset.coerceAtLeast(0) * 1000L + SAMPLE_RATE - 1) / SAMPLE_RATE)
                        .coerceAtMost(nextSeg.cutInPointMs)
                    // 解下一段并写过渡区（Crossfader 混合）。
                    val nextPcm = decodeSegment(nextSeg, i + 1, leadMs)
                    // Frame of nextPcm heard at the transition start: cut-in minus the offset.
                    val inStartFrame = msToFrames(leadMs) - offset
                    val transFrames = msToFrames(transMs)
                    totalDataBytes += writeTransition(
                        raf, currentPcm, outTailStartFrame, transFrames,
                        nextPcm, inStartFrame, seg.transitionOut,
                    )
                    // 过渡区已用掉下一段的头部，下段正文从过渡区之后的那一帧接着写。
                    currentPcm = nextPcm
                    cutInFrame = msToFrames(leadMs)
                    fromFrame = (inStartFrame + transFrames).coerceAtLeast(0)
                    // Inside the loop progress peaks at (n-1)/n. The value 1.0 is reported only
                    // after the header is finalised.
                    progressCallback?.invoke((i + 1).toFloat() / segments.size)
                }
            }

            // 填充 WAV 头（数据块大小）
            raf.seek(0)
            raf.write(buildWavHeader(totalDataBytes))
        }
    }

    /** 解码第 [index] 段音频的指定时长（连同切入点前 [leadMs] 毫秒），返回交错 FLOAT PCM（44100 stereo）。
     *  解码得到空数据（源文件损坏/缺失）时直接抛出异常，外层导出会删除不完整输出。 */
    private suspend fun decodeSegment(seg: MedleySegment, index: Int, leadMs: Long = 0L): FloatArray {
        val pcm = pcmSource.decodeRange(
            seg.filePath,
            seg.cutInPointMs - leadMs,
            seg.cutInPointMs + segmentDurationMs(seg),
        ) ?: FloatArray(0)
        check(pcm.isNotEmpty()) {
            "片段 ${index + 1} 音频解码失败：${seg.songTitle.ifEmpty { seg.songId }}"
        }
        return pcm
    }

    /**
     * 写过渡区：把上一段的尾部（[outTailStartFrame] 起至多 [transFrames] 帧）与下一段的头部
     * （从 [inStartFrame] 起，已含相位偏移；歌曲文件开头之前的帧为静音）
     * 按 [TRANSITION_FRAME_SIZE] 分块交给 [crossfaderEngine] 混合后写出，返回写入的字节数。
     */
    private fun writeTransition(
        raf: RandomAccessFile,
        outPcm: FloatArray,
        outTailStartFrame: Int,
        transFrames: Int,
        inPcm: FloatArray,
        inStartFrame: Int,
        config: TransitionConfig,
    ): Long {
        // Clamp to the frames actually decoded past the tail start. For example, 100 decoded
        // frames with a start of 90 leave only 10 frames, and a start beyond the end gives 0.
        val outAvailable = minOf(transFrames, (outPcm.size / CHANNELS - outTailStartFrame).coerceAtLeast(0))
        val inAvailable = minOf(transFrames, inPcm.size / CHANNELS - inStartFrame).coerceAtLeast(0)
        if (outAvailable <= 0 && inAvailable <= 0) return 0

        // The mixed span covers the longer of the available outgoing tail and incoming head, and
        // it is at least 1 frame.
        val chunkFrames = maxOf(outAvailable, inAvailable).coerceAtLeast(1)

        var transConsumed = 0
        var totalBytes = 0L

        while (transConsumed < chunkFrames) {
            val thisChunkFrames = minOf(TRANSITION_FRAME_SIZE, chunkFrames - transConsumed)

            val outFrame = FloatArray(thisChunkFrames * CHANNELS)
            val inFrame = FloatArray(thisChunkFrames * CHANNELS)

            // idx is a sample index relative to the transition start. Past the available frames
            // both buffers are zero-filled, so the crossfader always receives equal-length inputs.
            for (j in 0 until thisChunkFrames * CHANNELS) {
                val idx = transConsumed * CHANNELS + j
                outFrame[j] = if (idx < outAvailable * CHANNELS) {
                    outPcm[outTailStartFrame * CHANNELS + idx]
                } else {
                    0f
                }
                inFrame[j] = if (idx < inAvailable * CHANNELS) {
                    inPcm.getOrElse(inStartFrame * CHANNELS + idx) { 0f }
                } else {
                    0f
                }
            }

            // The phase offset is already in inStartFrame, applied once for the whole transition,
            // so no chunk is shifted again here.
            val crossfadedFrame = crossfaderEngine.processFrame(
                outgoing = outFrame,
                incoming = inFrame,
                progress = transConsumed.toFloat() / chunkFrames.toFloat(),
                config = config,
            )
            // crossfadedFrame must hold at least thisChunkFrames interleaved frames.
            totalBytes += writeFrames(raf, crossfadedFrame, 0, thisChunkFrames)
            transConsumed += thisChunkFrames
        }

        return totalBytes
    }

    /** 写一批帧（左右交错），返回字节数。 */
    private fun writeFrames(raf: RandomAccessFile, pcm: FloatArray, fromFrame: Int, toFrame: Int): Long {
        val frames = toFrame - fromFrame
        if (frames <= 0) return 0L
        raf.write(floatChunkToBytes(pcm, fromFrame, frames))
        // Each frame takes 4 bytes: 2 channels × 2 bytes.
        return frames.toLong() * CHANNELS * 2
    }

    private fun floatChunkToBytes(pcm: FloatArray, fromFrame: Int, frames: Int): ByteArray {
        val bytes = ByteArray(frames * CHANNELS * 2)
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until frames * CHANNELS) {
            // Samples are scaled by 32767, truncated toward zero and clipped. Values outside [-1,
            // 1] saturate, and -1.0 maps to -32767.
            val value = (pcm[fromFrame * CHANNELS + i] * S16_MAX).toInt()
                .coerceIn(S16_MIN, S16_MAX)
            bb.putShort(value.toShort())
        }
        return bytes
    }

    /** 构造 44 字节 WAV 头。 */
    private fun buildWavHeader(dataSize: Long): ByteArray {
        // The RIFF size field excludes the 8-byte "RIFF" tag and size field.
        val totalSize = WAV_HEADER_SIZE + dataSize
        val bb = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        // RIFF 区块
        bb.put("RIFF".toByteArray()); bb.putInt((totalSize - 8).toInt()); bb.put("WAVE".toByteArray())
        // fmt 子区块
        bb.put("fmt ".toByteArray()); bb.putInt(16); bb.putShort(1)     // PCM
        bb.putShort(CHANNELS.toShort()); bb.putInt(SAMPLE_RATE)
        // Byte rate is 44100 × 2 channels × 2 bytes = 176400. Block align is 4 bytes per stereo
        // frame, and samples are 16-bit.
        bb.putInt(SAMPLE_RATE * CHANNELS * 2); bb.putShort(4); bb.putShort(16)
        // data 子区块
        bb.put("data".toByteArray()); bb.putInt(dataSize.toInt())
        return bb.array()
    }
}
