package com.zenvibex.core.audio.analysis

import com.zenvibex.core.audio.medley.segmenter.PcmLoader
import kotlinx.coroutines.runBlocking
import java.io.File

/**
 * BPM 分析器 —— 节拍检测实现。
 *
 * 文件分析会先检查 TarsosDSP 是否可用；PCM 分析使用自相关算法。
 *
 * ## 使用方式
 * ```kotlin
 * val bpm = BpmDetector().detect("/path/to/audio.mp3")
 * ```
 */
class BpmDetector {

    companion object {
        /** 最小有效 BPM（低于此值忽略） */
        private const val BPM_MIN = 40

        /** 最大有效 BPM（高于此值忽略） */
        private const val BPM_MAX = 220

        /** 分析所需的最少样本数 */
        private const val BUFFER_SIZE = 2048

        /** 无法检测时的 BPM 值 */
        const val BPM_UNKNOWN = -1
    }

    /**
     * 检测音频文件的 BPM。
     *
     * 先检测 TarsosDSP 是否可用，不可用则降级到 [detectPcmFromFile]。
     *
     * @param filePath 音频文件的绝对路径
     * @return BPM 整数（40~220），分析失败返回 -1
     * @throws IllegalArgumentException 文件不存在时
     */
    fun detect(filePath: String): Int {
        val file = File(filePath)
        // require throws IllegalArgumentException, so a missing file never reaches either
        // detection path.
        require(file.exists()) { "音频文件不存在: $filePath" }

        // 尝试 TarsosDSP
        val bpm = tryDetectWithTarsosDsp(file)
        if (isValidBpm(bpm)) return bpm

        // 降级：从文件解码后分析
        return detectPcmFromFile(file)
    }

    /**
     * 从 PCM 数据直接检测 BPM。
     *
     * @param pcmData 单声道 float PCM 数据
     * @param sampleRate 采样率（如 44100）
     * @return BPM 整数，数据不足或分析失败时返回 -1
     */
    fun detectPcm(pcmData: FloatArray, sampleRate: Int): Int {
        // With fewer than 2048 samples, the method returns -1 without computing any correlation.
        if (pcmData.size < BUFFER_SIZE) return BPM_UNKNOWN
        // Only Exception is caught here, so Errors such as OutOfMemoryError still propagate.
        return try {
            detectFromPcm(pcmData, sampleRate)
        } catch (e: Exception) {
            BPM_UNKNOWN
        }
    }

    // ── 私有方法 ──────────────────────────────────────────────────────────────

    /**
     * 尝试用 TarsosDSP 分析音频文件。
     *
     * TarsosDSP 不在类路径上时返回 [BPM_UNKNOWN]。
     */
    private fun tryDetectWithTarsosDsp(file: File): Int {
        return try {
            // The class is only probed, never used. If it is absent, ClassNotFoundException is
            // thrown.
            Class.forName("be.tarsos.dsp.AudioDispatcher")
            detectWithTarsosReflection(file)
        } catch (e: ClassNotFoundException) {
            // TarsosDSP 不可用，跳过
            BPM_UNKNOWN
        } catch (e: NoClassDefFoundError) {
            // A class that fails to link throws NoClassDefFoundError, an Error the Exception catch
            // below would not cover.
            BPM_UNKNOWN
        } catch (e: Exception) {
            BPM_UNKNOWN
        }
    }

    /**
     * TarsosDSP 分析入口，目前未实现，始终返回 [BPM_UNKNOWN]。
     */
    @Suppress("UNUSED_PARAMETER")
    private fun detectWithTarsosReflection(file: File): Int {
        return BPM_UNKNOWN
    }

    /**
     * 降级方案：经 FFmpeg（[PcmLoader]）解码为单声道 PCM，再用自相关分析。
     * 解码失败时返回 [BPM_UNKNOWN]。
     */
    private fun detectPcmFromFile(file: File): Int {
        val pcm = runBlocking { PcmLoader().loadPcmDownsampled(file.absolutePath) } ?: return BPM_UNKNOWN
        return detectPcm(pcm, PcmLoader.DEFAULT_TARGET_SAMPLE_RATE)
    }

    /**
     * 自相关算法估算 BPM。
     *
     * @param pcmData 单声道 float PCM 数据（范围 -1.0..1.0）
     * @param sampleRate 采样率（如 44100）
     * @return 预估 BPM，无法检测时返回 -1
     */
    private fun detectFromPcm(pcmData: FloatArray, sampleRate: Int): Int {
        // 计算自相关（取 BPM_MIN~BPM_MAX 范围对应的滞后值）
        // 滞后 τ = sampleRate * 60 / BPM
        val correlationResult = computeAutocorrelation(pcmData, sampleRate)
        if (correlationResult.isEmpty()) return BPM_UNKNOWN
        // 找到最大峰值对应的 BPM
        val bpm = findBpmFromCorrelation(correlationResult, sampleRate)
        // This check must come before clamping, since coerceIn would turn -1 into 40.
        if (bpm == BPM_UNKNOWN) return BPM_UNKNOWN
        return bpm.coerceIn(BPM_MIN, BPM_MAX)
    }

    /**
     * 简化版自相关计算（仅计算 BPM_MIN~BPM_MAX 范围内的延迟）。
     */
    private fun computeAutocorrelation(data: FloatArray, sampleRate: Int): FloatArray {
        // At 44100 Hz the lags span 12027 samples (220 BPM) to 66150 samples (40 BPM). maxLag is
        // further capped at half the input length.
        val minLag = (sampleRate * 60 / BPM_MAX).coerceAtLeast(2) // 最小滞后 = 最高 BPM
        val maxLag = (sampleRate * 60 / BPM_MIN).coerceAtMost(data.size / 2) // 最大滞后 = 最低 BPM
        // 截取有效分析长度（最多 3 秒数据）
        val analysisLen = minOf(data.size, sampleRate * 3)
        if (analysisLen < maxLag) return FloatArray(0)

        val resultSize = maxLag - minLag + 1
        // A short input can push maxLag below minLag. For example, 4096 samples at 44100 Hz give
        // maxLag 2048 against minLag 12027, so no lag is computed.
        if (resultSize <= 0) return FloatArray(0)

        val result = FloatArray(resultSize)
        for (lag in minLag..maxLag) {
            var sum = 0f
            var count = 0
            for (i in 0 until analysisLen - lag) {
                sum += data[i] * data[i + lag]
                count++
            }
            // Dividing by the window length, not the number of products, lets long lags, which
            // have fewer terms, weigh less, so a multiple of the beat period never outscores it.
            result[lag - minLag] = if (count > 0) sum / analysisLen else 0f
        }
        return result
    }

    /**
     * 从自相关结果中找到最大峰值，返回对应 BPM。
     */
    private fun findBpmFromCorrelation(correlation: FloatArray, sampleRate: Int): Int {
        var maxVal = 0f
        var maxIdx = 0
        // Index 0 is never a candidate. The last index always is, so a correlation still rising at
        // the longest lag can win.
        for (i in 1 until correlation.size) {
            // 最后一个点，或局部最大值
            val isLocalMax = i == correlation.size - 1 ||
                (correlation[i] > correlation[i - 1] && correlation[i] >= correlation[i + 1])
            // Because maxVal starts at 0, only positive peaks count. On equal peaks the earlier,
            // shorter lag is kept.
            if (isLocalMax && correlation[i] > maxVal) {
                maxVal = correlation[i]
                maxIdx = i
            }
        }
        if (maxVal <= 0 || maxIdx == 0) return BPM_UNKNOWN

        // 将索引转换为实际滞后值（索引从 minLag 开始）
        val minLag = sampleRate * 60 / BPM_MAX
        val actualLag = minLag + maxIdx
        // BPM = 60 * sampleRate / lag
        val estimatedBpm = (60f / (actualLag.toFloat() / sampleRate)).toInt()
        return estimatedBpm.coerceIn(BPM_MIN, BPM_MAX)
    }

    private fun isValidBpm(bpm: Int) = bpm in BPM_MIN..BPM_MAX
}
