package com.zenvibex.core.audio.analysis

import kotlin.math.abs

/**
 * BPM 分析结果和检测引擎封装。
 *
 * ## 双引擎
 * - 主引擎：[BpmDetector]（结果标识为 "tarsosdsp"）
 * - 副引擎：[AubioBpmDetector]（结果标识为 "aubio"）
 *
 * ## 使用场景
 * 1. **PCM 分析**：直接传入内存中的 PCM 数据，使用双引擎
 * 2. **文件分析**：传入文件路径，仅使用主引擎
 *
 * ## 结果融合策略
 * - 两引擎结果一致（±8 BPM）→ 取平均值，置信度高
 * - 仅一个引擎成功 → 用该结果
 * - 两个引擎差异较大 → Aubio 置信度高于 0.8 时用 Aubio，否则用主引擎
 * - 均无法检测 → 返回 BPM_UNKNOWN，引擎标识为 "none"
 */
class BpmAnalyzer {

    /**
     * Each call to analyze runs both of these detectors on the same input.
     */
    private val primaryDetector = BpmDetector()       // TarsosDSP
    private val secondaryDetector = AubioBpmDetector() // Aubio

    /**
     * 分析 BPM 结果。
     *
     * @param bpm          最终 BPM（-1 表示无法检测）
     * @param isReliable   是否可靠（双引擎一致，或文件分析成功时为 true）
     * @param engineUsed   最终使用的引擎标识
     * @param primaryBpm   主引擎原始结果
     * @param secondaryBpm Aubio 原始结果
     * @param confidence   综合置信度（0.0~1.0）
     */
    data class BpmAnalysisResult(
        val bpm: Int,
        val isReliable: Boolean,
        val engineUsed: String,
        val primaryBpm: Int,
        val secondaryBpm: Int,
        val confidence: Float
    )

    companion object {
        const val BPM_UNKNOWN = -1
        const val BPM_MIN = 40
        const val BPM_MAX = 220
        // Two valid results within 8 BPM of each other, inclusive, count as agreeing. For example,
        // 120 and 128 agree, but 120 and 129 do not.
        private const val BPM_TOLERANCE = 8 // 两引擎容差
    }

    /**
     * 用双引擎分析 PCM 数据。
     *
     * @param pcmData    单声道 Float PCM 数组（范围 -1.0 ~ 1.0）
     * @param sampleRate 采样率
     * @return BPM 分析结果
     */
    fun analyze(pcmData: FloatArray, sampleRate: Int): BpmAnalysisResult {
        // Empty input returns before either detector runs. Inputs shorter than 2048 samples still
        // reach both detectors, and the primary returns -1 for them.
        if (pcmData.isEmpty()) {
            return BpmAnalysisResult(BPM_UNKNOWN, false, "none", BPM_UNKNOWN, BPM_UNKNOWN, 0f)
        }

        // ── TarsosDSP 分析 ────────────────────────────────────
        val tarsosBpm = primaryDetector.detectPcm(pcmData, sampleRate)
        // Only values from 40 to 220 inclusive are valid, so the -1 failure value never counts as
        // a result.
        val tarsosValid = isValidBpm(tarsosBpm)

        // ── Aubio 分析 ───────────────────────────────────────
        val aubioResult = secondaryDetector.detectDetailed(pcmData, sampleRate)
        val aubioBpm = aubioResult.bpm
        val aubioValid = isValidBpm(aubioBpm)

        // ── 融合结果 ─────────────────────────────────────────
        return when {
            // 两引擎一致
            tarsosValid && aubioValid && abs(tarsosBpm - aubioBpm) <= BPM_TOLERANCE -> {
                // Integer division truncates, so 120 and 127 average to 123.
                val avgBpm = (tarsosBpm + aubioBpm) / 2
                BpmAnalysisResult(
                    bpm = avgBpm.coerceIn(BPM_MIN, BPM_MAX),
                    isReliable = true,
                    engineUsed = "both",
                    primaryBpm = tarsosBpm,
                    secondaryBpm = aubioBpm,
                    confidence = 0.9f
                )
            }
            // 仅 TarsosDSP 成功
            tarsosValid && !aubioValid -> {
                BpmAnalysisResult(
                    bpm = tarsosBpm,
                    isReliable = false,
                    engineUsed = "tarsosdsp",
                    primaryBpm = tarsosBpm,
                    secondaryBpm = BPM_UNKNOWN,
                    confidence = 0.7f
                )
            }
            // 仅 Aubio 成功
            !tarsosValid && aubioValid -> {
                // Confidence is Aubio's own value passed through, unlike the fixed constants in
                // the other branches.
                BpmAnalysisResult(
                    bpm = aubioBpm,
                    isReliable = false,
                    engineUsed = "aubio",
                    primaryBpm = BPM_UNKNOWN,
                    secondaryBpm = aubioBpm,
                    confidence = aubioResult.confidence
                )
            }
            // 两引擎差异较大，Aubio 置信度高于 0.8 时用 Aubio，否则用 TarsosDSP
            tarsosValid && aubioValid -> {
                // This branch is reached only when both results are valid and differ by more than
                // BPM_TOLERANCE, because the agreeing case is tested first. The threshold is
                // strict, so a confidence of exactly 0.8 keeps the primary result.
                val useAubio = aubioResult.confidence > 0.8f
                BpmAnalysisResult(
                    bpm = if (useAubio) aubioBpm else tarsosBpm,
                    isReliable = false,
                    engineUsed = if (useAubio) "aubio" else "tarsosdsp",
                    primaryBpm = tarsosBpm,
                    secondaryBpm = aubioBpm,
                    confidence = if (useAubio) aubioResult.confidence else 0.5f
                )
            }
            // 均失败
            else -> {
                BpmAnalysisResult(
                    bpm = BPM_UNKNOWN,
                    isReliable = false,
                    engineUsed = "none",
                    primaryBpm = BPM_UNKNOWN,
                    secondaryBpm = BPM_UNKNOWN,
                    confidence = 0f
                )
            }
        }
    }

    /**
     * 用主引擎分析音频文件。
     *
     * @param filePath 音频文件路径
     * @return BPM 分析结果
     */
    fun analyzeFile(filePath: String): BpmAnalysisResult {
        // TarsosDSP 文件分析（使用内置的 detect 方法）
        val tarsosBpm = primaryDetector.detect(filePath)
        // A missing file makes detect throw IllegalArgumentException. It is not caught here and
        // reaches the caller.
        if (isValidBpm(tarsosBpm)) {
            // A single-engine file result is marked reliable here, while in analyze a
            // single-engine result is not.
            return BpmAnalysisResult(
                bpm = tarsosBpm,
                isReliable = true,
                engineUsed = "tarsosdsp",
                primaryBpm = tarsosBpm,
                secondaryBpm = BPM_UNKNOWN,
                confidence = 0.7f
            )
        }
        return BpmAnalysisResult(BPM_UNKNOWN, false, "none", BPM_UNKNOWN, BPM_UNKNOWN, 0f)
    }

    private fun isValidBpm(bpm: Int) = bpm in BPM_MIN..BPM_MAX
}
