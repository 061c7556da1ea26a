/*
 * Runs a song list through a fixed pipeline: validation, per-song audio and lyric analysis, a
 * transition matrix, ordering (optimized, or kept as given in manual mode), constraint checks,
 * segment building with beat-phase alignment, and a score report. Failures in the scoring,
 * ordering and constraint steps are caught; a fallback value is used and a warning string is added
 * to one list that the report and the result both expose. The streamingLoader field is shared
 * state: orchestrate creates it before analysis, analyzeSongs fills its PCM cache by input
 * position, the phase-alignment step reads from that cache, and orchestrate clears it after the
 * sequence is built. orchestrateWithPreference wraps a full orchestrate run, and quickScore works
 * from song metadata alone without touching the loader.
 */
package com.zenvibex.core.audio.medley.scoring

import com.zenvibex.core.audio.analysis.BpmAnalyzer
import com.zenvibex.core.audio.analysis.EnergyAnalyzer
import com.zenvibex.core.audio.medley.CrossfaderEngine
import com.zenvibex.core.audio.medley.MedleyExporter
import com.zenvibex.core.audio.medley.analysis.KeyDetector
import com.zenvibex.core.audio.medley.analysis.MusicKey
import com.zenvibex.core.audio.medley.analysis.NarrativeOptimizer
import com.zenvibex.core.audio.medley.analysis.SpectralAnalyzer
import com.zenvibex.core.audio.medley.analysis.SpectrumFeature
import com.zenvibex.core.audio.medley.analysis.lyric.LyricAnalysisResult
import com.zenvibex.core.audio.medley.analysis.lyric.LyricAnalyzer
import com.zenvibex.core.audio.medley.segmenter.IntelligentSegmenter
import com.zenvibex.core.data.repository.LyricRepository
import com.zenvibex.core.data.repository.StructureCacheRepository
import com.zenvibex.core.model.EnergyLevel
import com.zenvibex.core.model.Mood
import com.zenvibex.core.model.Song
import com.zenvibex.core.model.medley.MedleySegment
import com.zenvibex.core.model.medley.MedleySequence
import com.zenvibex.util.AppLogger
import kotlin.math.roundToLong

/**
 * 编排管线集成器。
 *
 * 串联完整编排管线：
 * 1. 输入校验
 * 2. 批量歌曲分析（BPM/调性/能量/频谱/歌词/叙事位置）
 * 3. 过渡评分矩阵计算
 * 4. TSP 序列优化（EnhancedTSPOptimizer）
 * 5. 约束处理（ConstraintEngine）
 * 6. 生成 MedleySequence 与评分报告
 *
 * 分析、评分、优化、约束各步骤失败时降级并记录警告。
 * 手动模式下跳过 TSP 优化和约束降级，直接使用用户排列顺序。
 * [orchestrateWithPreference] 额外应用 UserPreferenceLearner 调整评分。
 */
class MedleyOrchestrator(
    private val multiFactorScorer: MultiFactorScorer,
    private val tspOptimizer: EnhancedTSPOptimizer,
    private val constraintEngine: ConstraintEngine,
    private val preferenceLearner: UserPreferenceLearner,
    private val keyDetector: KeyDetector,
    private val spectralAnalyzer: SpectralAnalyzer,
    private val lyricAnalyzer: LyricAnalyzer,
    private val narrativeOptimizer: NarrativeOptimizer,
    private val bpmAnalyzer: BpmAnalyzer,
    private val energyAnalyzer: EnergyAnalyzer,
    private val intelligentSegmenter: IntelligentSegmenter,
    private val lyricRepository: LyricRepository,
    private val cacheRepository: StructureCacheRepository,
    private val pcmProvider: MedleyPcmProvider,
    private val crossfaderEngine: CrossfaderEngine
) {

    /**
     * MIN_SONG_DURATION_MS is the shortest segment buildMedleySequence allows.
     * MIN_SONGS_FOR_REMOVAL is the floor below which constraint degradation removes no more songs.
     * ANALYSIS_SAMPLE_RATE is the one rate used for decoding, analysis and phase-offset frames.
     */
    companion object {
        private const val TAG = "MedleyOrchestrator"
        private const val MIN_SONG_DURATION_MS = 15_000L
        private const val MIN_SONGS_FOR_REMOVAL = 3
        private const val ANALYSIS_SAMPLE_RATE = 44100
        /**
         * Length in ms of both windows compared for phase alignment; at 44100 Hz this is 22050
         * samples per window.
         */
        private const val PHASE_ALIGN_TAIL_MS = 500L
        private const val MIN_CONFIDENCE = 0.3f
        /**
         * A window with fewer samples than this is skipped, and its offset stays at 0.
         */
        private const val MIN_PCM_FOR_ALIGN = 1024
        /** 用户排列模式下的算法标识（非真正的优化算法，表示跳过优化直接使用用户顺序） */
        private const val ALGORITHM_USER_ORDER = "user-order"
    }

    // ── 单次编排会话的缓存引用（orchestrate 开始时创建，生成序列后释放） ──
    private var streamingLoader: StreamingPcmLoader? = null

    /**
     * 执行完整编排流水线。
     *
     * 每步完成后更新 progress，分析/评分/优化/约束失败时自动降级。
     */
    suspend fun orchestrate(
        songs: List<Song>,
        settings: OrchestrationSettings = OrchestrationSettings(),
        lyricsMap: Map<String, String> = emptyMap(),
        progressCallback: ((OrchestratorProgress) -> Unit)? = null
    ): OrchestrationResult {
        // Each call replaces the loader, so every analysis and phase-alignment lookup in this run
        // uses the cache built here.
        streamingLoader = StreamingPcmLoader(pcmProvider, ANALYSIS_SAMPLE_RATE)
        val startTime = System.currentTimeMillis()
        val warnings = mutableListOf<String>()
        var usedDegradation = false

        // Step 1: 输入校验
        reportProgress(OrchestratorPhase.VALIDATING_INPUT, 0f, "正在验证输入...", progressCallback)
        validateInput(songs)

        // Step 2: 批量歌曲分析
        reportProgress(OrchestratorPhase.ANALYZING_SONGS, 0f, "正在分析歌曲...", progressCallback)
        // Degradation is detected only by counting warnings. Key, spectral and lyric failures add
        // no warning and so do not set usedDegradation; BPM, energy and PCM failures do.
        val warningsBeforeAnalysis = warnings.size
        val analysisResults = analyzeSongs(songs, lyricsMap, progressCallback, warnings)
        if (warnings.size > warningsBeforeAnalysis) usedDegradation = true
        reportProgress(OrchestratorPhase.ANALYZING_SONGS, 0.3f, "歌曲分析完成", progressCallback)

        // Step 3: 过渡评分矩阵（失败时对角线为 0，其余为 0.5）
        reportProgress(OrchestratorPhase.SCORING_TRANSITIONS, 0.3f, "正在计算过渡评分...", progressCallback)
        // The matrix is indexed by input position, with the same order as songs and
        // analysisResults.
        val transitionMatrix = try {
            tspOptimizer.computeTransitionMatrix(songs, analysisResults)
        } catch (e: Exception) {
            usedDegradation = true
            warnings.add("过渡矩阵计算降级：${e.message}")
            Array(songs.size) { i -> FloatArray(songs.size) { j -> if (i == j) 0f else 0.5f } }
        }
        reportProgress(OrchestratorPhase.SCORING_TRANSITIONS, 0.5f, "过渡评分完成", progressCallback)

        // Step 4: TSP 序列优化（手动模式跳过，直接使用用户排列顺序）
        reportProgress(OrchestratorPhase.OPTIMIZING_SEQUENCE, 0.5f, "正在优化序列...", progressCallback)
        // In manual mode the identity path [0, 1, …, n-1] is still scored with evaluatePath, so
        // the report reflects the user's order rather than a fallback zero.
        val tspResult = if (!settings.smartOrchestration) {
            // 手动模式：跳过智能排序，直接用用户顺序
            val userPath = songs.indices.toList()
            TSPOptimizerResult(
                optimalPath = userPath,
                optimalScore = tspOptimizer.evaluatePath(userPath.toIntArray(), transitionMatrix),
                transitionMatrix = transitionMatrix,
                iterationCount = 0,
                algorithmUsed = ALGORITHM_USER_ORDER,
                narrativeArcMatched = null,
                convergenceHistory = emptyList()
            )
        } else {
            // The optimizer's 0..1 progress is mapped into the 0.5–0.8 band; for example, 0.5 is
            // reported as 0.65 with the text "50%".
            try {
                tspOptimizer.optimize(
                    songs = songs,
                    settings = settings,
                    precomputedMatrix = transitionMatrix,
                    progressCallback = { progress ->
                        reportProgress(
                            OrchestratorPhase.OPTIMIZING_SEQUENCE,
                            0.5f + progress * 0.3f,
                            "优化进度: ${(progress * 100).roundToLong()}%",
                            progressCallback
                        )
                    }
                )
            } catch (e: Exception) {
                usedDegradation = true
                warnings.add("TSP 优化降级：${e.message}")
                // 降级到用户原始顺序
                val fallbackPath = songs.indices.toList()
                // This fallback keeps the input order and sets optimalScore to 0.0, which always
                // makes generateScoreReport add its "TSP not effective" suggestion.
                TSPOptimizerResult(
                    optimalPath = fallbackPath,
                    optimalScore = 0.0,
                    transitionMatrix = transitionMatrix,
                    iterationCount = 0,
                    algorithmUsed = "fallback-original-order",
                    narrativeArcMatched = null,
                    convergenceHistory = emptyList()
                )
            }
        }
        reportProgress(OrchestratorPhase.OPTIMIZING_SEQUENCE, 0.8f, "序列优化完成", progressCallback)

        // 按优化路径重排歌曲
        val orderedSongs = tspResult.optimalPath.map { songs[it] }

        // Step 5: 约束处理（手动模式仍评估约束，但保持用户顺序）
        reportProgress(OrchestratorPhase.APPLYING_CONSTRAINTS, 0.8f, "正在应用约束...", progressCallback)
        // Constraints are checked on the reordered list. A null result (engine failure) skips
        // degradation entirely, and the report then uses a constraint score of 0.5.
        val constraintResult: ConstraintEvalResult? = try {
            constraintEngine.evaluate(orderedSongs)
        } catch (e: Exception) {
            usedDegradation = true
            warnings.add("约束引擎降级：${e.message}")
            null
        }
        var finalSongs = orderedSongs

        val violations = constraintResult?.hardConstraintResult

        // Only hard-constraint violations lead to song removal, and only in smart mode. Manual
        // mode adds a single warning with the violation count and leaves the order untouched.
        if (violations != null && !violations.isValid) {
            // 手动模式：跳过应用层降级，只保留 hard constraint 统计信息
            if (settings.smartOrchestration) {
                finalSongs = applyConstraintDegradation(
                    orderedSongs,
                    violations.violations,
                    warnings
                )
                usedDegradation = true
            } else {
                warnings.add("约束校验发现 ${violations.violations.size} 处硬约束违规（智能编排已关闭，保持用户顺序）")
            }
        }
        reportProgress(OrchestratorPhase.APPLYING_CONSTRAINTS, 0.95f, "约束应用完成", progressCallback)

        // Step 6: 生成 MedleySequence
        reportProgress(OrchestratorPhase.FINALIZING, 0.95f, "正在生成最终结果...", progressCallback)
        val medleySequence = try {
            // The full input list and the analysis results are passed along with finalSongs
            // because PCM and analysis are keyed by input position and id, not by final position.
            buildMedleySequence(finalSongs, warnings, settings.autoBpmAlign, songs, analysisResults)
        } catch (e: Throwable) {
            // 失败时同样释放缓存
            streamingLoader?.clear()
            throw e
        }
        // The loader's cache is cleared on both the success path and the exception path, so
        // decoded PCM does not outlive this run. Report generation below does not need it.
        streamingLoader?.clear()

        // Step 7: 生成评分报告
        val scoreReport = generateScoreReport(
            finalSongs, analysisResults, constraintResult, tspResult, warnings
        )

        val processingTime = System.currentTimeMillis() - startTime
        reportProgress(OrchestratorPhase.FINALIZING, 1.0f, "编排完成", progressCallback)

        return OrchestrationResult(
            sequence = medleySequence,
            scoreReport = scoreReport,
            analysisDetails = analysisResults,
            optimizationDetails = tspResult,
            warnings = warnings.toList(),
            processingTimeMs = processingTime,
            usedDegradation = usedDegradation
        )
    }

    /**
     * 带用户偏好调整的编排流水线。
     *
     * 在 orchestrate 基础上，对最终评分结果应用 UserPreferenceLearner.adjustScore。
     */
    suspend fun orchestrateWithPreference(
        songs: List<Song>,
        settings: OrchestrationSettings = OrchestrationSettings(),
        lyricsMap: Map<String, String> = emptyMap(),
        progressCallback: ((OrchestratorProgress) -> Unit)? = null
    ): OrchestrationResult {
        // All pipeline work happens inside this call; only the overall score, weakPoints, warnings
        // and the degradation flag are changed afterwards.
        val baseResult = orchestrate(songs, settings, lyricsMap, progressCallback)

        // 使用用户偏好调整评分（保留原始 breakdown/weakPoints/suggestions）
        val warnings = baseResult.warnings.toMutableList()
        var degradation = baseResult.usedDegradation

        val originalDims = baseResult.scoreReport.dimensionScores
        // The score is rebuilt from the report's dimension map. A missing key falls back to 0.5
        // for bpm, key and energy, and to 0 for spectral, lyricCoherence and narrativeArc.
        val originalMulti = MultiFactorScore(
            overallScore = baseResult.scoreReport.overallScore,
            bpmScore = originalDims["bpm"] ?: 0.5f,
            keyScore = originalDims["key"] ?: 0.5f,
            energyScore = originalDims["energy"] ?: 0.5f,
            spectralScore = originalDims["spectral"] ?: 0f,
            lyricCoherenceScore = originalDims["lyricCoherence"] ?: 0f,
            narrativeArcScore = originalDims["narrativeArc"] ?: 0f,
            breakdown = originalDims
        )

        val adjustedMulti = try {
            // Only the first input song is given to the learner, not the final ordered list; if
            // adjustment throws, the unadjusted score is kept.
            preferenceLearner.adjustScore(originalMulti, songs.first())
        } catch (e: Exception) {
            degradation = true
            warnings.add("偏好调整降级：${e.message}")
            originalMulti
        }

        // The note "user preference adjusted the score" is appended to weakPoints only when the
        // adjusted overall score differs from the original.
        val adjustedReport = baseResult.scoreReport.copy(
            overallScore = adjustedMulti.overallScore,
            weakPoints = baseResult.scoreReport.weakPoints + if (adjustedMulti.overallScore != baseResult.scoreReport.overallScore) {
                listOf("用户偏好已调整评分")
            } else emptyList()
        )

        return baseResult.copy(
            scoreReport = adjustedReport,
            warnings = warnings.toList(),
            usedDegradation = degradation
        )
    }

    /**
     * 快速评分（不重排，只生成报告）。
     */
    fun quickScore(
        songs: List<Song>,
        lyricsMap: Map<String, String> = emptyMap()
    ): SequenceScoreReport {
        // When lyricsMap is empty, null is passed instead of a list of empty line lists, so the
        // scorer receives no lyric input at all.
        val lyrics = if (lyricsMap.isNotEmpty()) {
            // A song with no entry gets no lines, so list positions match the songs.
            songs.map { song -> lyricsMap[song.id]?.lines() ?: emptyList<String>() }
        } else null

        // Scores the sequence in the given order using metadata only: no PCM decoding, no loader
        // and no constraint engine.
        val dims = multiFactorScorer.calculateSequenceScore(songs, lyrics)
        val scored = multiFactorScorer.scoreFromDimensions(dims)

        val breakdown = mapOf(
            "bpm" to scored.bpmScore,
            "key" to scored.keyScore,
            "energy" to scored.energyScore,
            "spectral" to scored.spectralScore,
            "lyricCoherence" to scored.lyricCoherenceScore,
            "narrativeArc" to scored.narrativeArcScore
        )

        // A dimension counts as strong at ≥ 0.7 and weak below 0.4; for example, 0.55 appears in
        // neither list. Each label capitalises the key and rounds to a percent, so "bpm" at 0.734
        // becomes "Bpm … (73%)".
        val strongPoints = breakdown.filter { it.value >= 0.7f }.map { (k, v) ->
            "${k.replaceFirstChar { it.uppercase() }} 兼容性良好 (${(v * 100).roundToLong()}%)"
        }
        val weakPoints = breakdown.filter { it.value < 0.4f }.map { (k, v) ->
            "${k.replaceFirstChar { it.uppercase() }} 兼容性较低 (${(v * 100).roundToLong()}%)"
        }

        return SequenceScoreReport(
            overallScore = scored.overallScore,
            dimensionScores = breakdown,
            constraintScore = 0.5f, // quickScore 不评估约束
            strongPoints = strongPoints,
            weakPoints = weakPoints,
            suggestions = buildSuggestions(weakPoints)
        )
    }

    // ── 内部实现 ──

    private fun validateInput(songs: List<Song>) {
        // require throws IllegalArgumentException. This is not caught anywhere in orchestrate, so
        // invalid input ends the run with no result.
        require(songs.size >= 2) { "歌曲数量必须至少为 2 首，当前为 ${songs.size} 首" }
        for (song in songs) {
            require(song.id.isNotBlank()) { "歌曲 ID 不能为空" }
            require(song.title.isNotBlank()) { "歌曲标题不能为空" }
            require(song.durationMs > 0) { "歌曲时长必须大于 0" }
        }
    }

    private suspend fun analyzeSongs(
        songs: List<Song>,
        lyricsMap: Map<String, String>,
        progressCallback: ((OrchestratorProgress) -> Unit)?,
        warnings: MutableList<String>
    ): List<SongAnalysisResult> {
        val total = songs.size
        // Maps input position to file path; this map is handed to the loader together with the
        // current index on every song.
        val filePathsMap = songs.withIndex().associate { (i, s) -> i to s.filePath }

        // Progress for song index i is i / total × 0.3; with 4 songs the steps report 0, 0.075,
        // 0.15 and 0.225 before the final 0.3.
        return songs.mapIndexed { index, song ->
            val baseProgress = index.toFloat() / total * 0.3f
            reportProgress(
                OrchestratorPhase.ANALYZING_SONGS,
                baseProgress,
                "正在分析: ${song.title}",
                progressCallback,
                currentSongIndex = index,
                totalSongs = total
            )

            // 设置 StreamingPcmLoader 当前索引
            streamingLoader?.setCurrentIndex(index, filePathsMap)

            // PCM 解码（供 BPM/能量/调性/频谱共用，通过 StreamingPcmLoader 缓存）
            val pcmData: FloatArray? = try {
                // The PCM is cached under the input index. computePhaseOffsetsForAdjacentPairs
                // later reads it back by looking up each song's input position.
                streamingLoader?.getCachedPcm(index, song.filePath)
            } catch (e: Exception) {
                AppLogger.error(TAG, "PCM 解码异常: ${song.filePath}", e)
                null
            }
            if (pcmData == null) {
                warnings.add("歌曲 '${song.title}' PCM 解码失败，BPM/能量/调性/频谱分析全部降级到元数据")
            }
            // When decoding fails, an empty array is passed to every analyzer. The metadata
            // fallback applies only if an analyzer throws; otherwise whatever it returns for empty
            // input is kept.
            val effectivePcm = pcmData ?: FloatArray(0)

            // BPM 分析（降级：捕获异常，返回元数据值并记 warning）
            val bpm = try {
                bpmAnalyzer.analyze(effectivePcm, ANALYSIS_SAMPLE_RATE).bpm
            } catch (e: Exception) {
                warnings.add("歌曲 '${song.title}' BPM 分析降级，使用元数据值: ${song.bpm}")
                song.bpm
            }

            // 能量分析（降级：捕获异常，返回元数据值并记 warning）
            val energyLevel = try {
                energyAnalyzer.analyze(effectivePcm, ANALYSIS_SAMPLE_RATE).energyLevel
            } catch (e: Exception) {
                warnings.add("歌曲 '${song.title}' 能量分析降级，使用元数据值: ${song.energyLevel}")
                song.energyLevel
            }

            // 调性分析（降级：捕获异常，返回 null）
            val musicKey: MusicKey? = try {
                // Key and spectral failures quietly give null, with no warning.
                keyDetector.detect(effectivePcm, ANALYSIS_SAMPLE_RATE).musicKey
            } catch (e: Exception) {
                null
            }

            // 频谱特征（降级：捕获异常，返回 null）
            val spectralFeature: SpectrumFeature? = try {
                spectralAnalyzer.analyzeSpectrum(effectivePcm, ANALYSIS_SAMPLE_RATE)
            } catch (e: Exception) {
                null
            }

            // 歌词分析：优先使用 lyricsMap，其次通过 LyricRepository 获取
            val lyricResult: LyricAnalysisResult? = try {
                // A lyricsMap entry takes priority even if its text is blank; only songs without
                // an entry are looked up in the repository, and an empty result there gives null.
                val lyricText = lyricsMap[song.id]
                if (lyricText != null) {
                    lyricAnalyzer.analyze(lyricText.lines())
                } else {
                    val lyricLines = loadLyricLinesFromRepository(song)
                    if (lyricLines.isNotEmpty()) {
                        lyricAnalyzer.analyze(lyricLines)
                    } else null
                }
            } catch (e: Exception) {
                null
            }

            // 情感分数：优先从歌词分析获取，降级则按 mood / energyLevel 映射
            // mood: 0→0.3, 1→-0.3, 其他→0.0
            // 能量等级做符号校正：2→正向，0→负向，1→中立
            val emotionScore = lyricResult?.sentiment?.score
                ?: songToEmotionScore(song)

            // 归一化叙事位置：在编排序列中的位置比例 (0f-1f)
            val narrativePosition = index.toFloat() / (total - 1).coerceAtLeast(1)

            // narrativePosition is the song's input index / (total − 1); for example, index 2 of 5
            // gives 0.5. The coerceAtLeast(1) guard avoids division by zero for a single song, and
            // the value reflects input order, not the optimized order.
            SongAnalysisResult(
                songId = song.id,
                title = song.title,
                artist = song.artist,
                bpm = bpm,
                key = musicKey,
                energyLevel = energyLevel,
                spectralFeature = spectralFeature,
                lyricResult = lyricResult,
                emotionScore = emotionScore,
                narrativePosition = narrativePosition
            )
        }
    }

    /**
     * 将歌曲元数据 mood / energyLevel 映射为 [-1.0, 1.0] 情感分数。
     *
     * mood 标签（0=积极, 1=消极, 其他=中性）→ 基础分 [-0.3, 0.3]。
     * 能量等级（0=低, 1=中, 2=高）做符号校正 [-0.3, 0.3]：
     *   高能量→正，低能量→负，中能量→0。
     * 两维度叠加后 clamp 到 [-1.0, 1.0]。
     */
    private fun songToEmotionScore(song: Song): Double {
        // Both parts are at most ±0.3, so sums range from −0.6 (MELANCHOLY + SOFT) to 0.6
        // (CHEERFUL + HIGH) and the clamp below never changes these values.
        val moodScore = when (song.mood) {
            Mood.CHEERFUL -> 0.3    // 积极
            Mood.MELANCHOLY -> -0.3   // 消极
            else -> 0.0 // 中性
        }
        val energyScore = when (song.energyLevel) {
            EnergyLevel.SOFT -> -0.3  // 低，负向校正
            EnergyLevel.MEDIUM -> 0.0   // 中，中立
            EnergyLevel.HIGH -> 0.3   // 高，正向校正
            else -> 0.0
        }
        return (moodScore + energyScore).coerceIn(-1.0, 1.0)
    }

    private suspend fun loadLyricLinesFromRepository(song: Song): List<String> {
        return try {
            // A failed Result and a thrown exception both give an empty list; blank lyric lines
            // are dropped.
            val result = lyricRepository.loadLyric(song.id, song.filePath)
            result.getOrNull()?.lines?.map { it.text }?.filter { it.isNotBlank() } ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 约束降级：按违规涉及的索引从后往前移除歌曲。
     * 保留至少 3 首歌曲以维持编排价值。
     *
     * @param orderedSongs 重排后的歌曲列表
     * @param constraintViolations 约束违规列表
     * @param warnings 警告累积列表
     * @return 降级后的歌曲列表（至少保留 3 首）
     */
    private fun applyConstraintDegradation(
        orderedSongs: List<Song>,
        constraintViolations: List<ConstraintViolation>,
        warnings: MutableList<String>
    ): List<Song> {
        // With 3 or fewer songs nothing is removed; the order is kept and a warning is added.
        if (orderedSongs.size <= MIN_SONGS_FOR_REMOVAL) {
            warnings.add("约束降级：歌曲数量不足，保留当前顺序")
            return orderedSongs
        }

        // 从索引最大的违规歌曲开始移除，避免前面的索引失效
        val violatingIndices = constraintViolations
            .flatMap { it.involvedIndices }
            .distinct()
            .sortedDescending()

        // Indices are deduplicated and handled from highest to lowest, so each removal leaves the
        // smaller indices still valid.
        if (violatingIndices.isEmpty()) return orderedSongs

        val result = orderedSongs.toMutableList()
        // Example: 5 songs with violations at [1, 3] and [3] gives [3, 1]; removing 3 leaves 4
        // songs, removing 1 leaves 3. A further index 0 would then be kept, because size must stay
        // above 3, and any index at or past the current size is skipped.
        for (idx in violatingIndices) {
            if (idx < result.size && result.size > MIN_SONGS_FOR_REMOVAL) {
                val removed = result.removeAt(idx)
                warnings.add("约束降级：移除了违规歌曲 '${removed.title}'")
            }
        }

        return result.toList()
    }

    /**
     * 构建 MedleySequence。
     *
     * cut-in / cut-out 由 IntelligentSegmenter 计算，并限制在歌曲时长范围内，
     * 段长至少 MIN_SONG_DURATION_MS。
     */
    private suspend fun buildMedleySequence(
        songs: List<Song>,
        warnings: MutableList<String>,
        autoBpmAlign: Boolean = true,
        inputSongs: List<Song>,
        analysisResults: List<SongAnalysisResult>
    ): MedleySequence {
        // 批量加载所有歌曲的结构缓存
        val cacheBatch = try {
            // If the batch load fails, every song gets a null structure cache, because the lookup
            // below then finds nothing in the empty map.
            cacheRepository.getBatch(songs.map { it.id })
        } catch (cacheError: Exception) {
            AppLogger.warn(TAG, "批量缓存加载失败，降级到逐首加载: ${cacheError.message}")
            emptyMap()
        }

        val segments = songs.map { song ->
            // 加载歌词供分段使用
            val lyricResult = try {
                lyricRepository.loadLyric(song.id, song.filePath).getOrNull()
            } catch (e: Exception) {
                AppLogger.warn(TAG, "歌词加载失败: ${song.id}, ${e.message}")
                null
            }

            // 从批量缓存中获取结构缓存
            val cache = cacheBatch[song.id]

            // The song's own sample rate is used for segmenting when it is positive; otherwise
            // 44100 is used. No PCM is passed to the segmenter.
            val sampleRate = if (song.sampleRate > 0) song.sampleRate else ANALYSIS_SAMPLE_RATE
            val result = intelligentSegmenter.computeOptimalSegment(
                song = song,
                lyricResult = lyricResult,
                structureCache = cache,
                pcmData = null,
                sampleRate = sampleRate
            )

            // BPM and energy come from the analysis whose songId matches, so they reflect decoded
            // values or their metadata fallback. first throws if no result matches.
            val analysis = analysisResults.first { it.songId == song.id }
            // Cut-in is clamped to [0, duration − 15000]. Cut-out is raised to at least the
            // segmenter's raw cut-in + 15000, then capped at duration. Example for a 20 s song
            // with segmenter output 2000/10000: cut-in 2000, cut-out max(10000, 17000) = 17000.
            MedleySegment(
                songId = song.id,
                songTitle = song.title,
                artist = song.artist,
                bpm = analysis.bpm,
                energyLevel = analysis.energyLevel,
                cutInPointMs = result.cutInPointMs.coerceIn(
                    0L, (song.durationMs - MIN_SONG_DURATION_MS).coerceAtLeast(0L)
                ),
                cutOutPointMs = result.cutOutPointMs.coerceAtLeast(
                    (result.cutInPointMs + MIN_SONG_DURATION_MS)
                ).coerceAtMost(song.durationMs),
                segmentType = result.segmentType,
                confidence = result.confidence,
                fromCache = result.fromCache,
                fallbackReason = result.fallbackReason,
                filePath = song.filePath
            )
        }.toMutableList()

        // 计算 phase 对齐偏移（i-th 段 → i+1-th 段）
        if (autoBpmAlign) computePhaseOffsetsForAdjacentPairs(segments, songs, inputSongs, warnings)

        return MedleySequence(segments = segments)
    }

    /**
     * 对相邻段对计算 phase 对齐偏移，写入前段 MedleySegment.transitionOut.phaseOffsetSamples
     * （44100 Hz 下的帧数，正值延后后段），即导出器与播放器读取过渡的位置。
     *
     * 利用 StreamingPcmLoader 获取已解码的 PCM，切出过渡中同时响起的两段：前段自过渡起点
     * （cut-out 减去导出器的过渡时长）起 500ms + 后段 cut-in 后 500ms 头部，
     * 通过 CrossfaderEngine.alignBeats 输出 phase 偏移。
     * 任何失败（PCM 缺失、置信度过低）降级为偏移 0，不 throw。
     */
    private suspend fun computePhaseOffsetsForAdjacentPairs(
        segments: MutableList<MedleySegment>,
        songs: List<Song>,
        inputSongs: List<Song>,
        warnings: MutableList<String>
    ) {
        // With fewer than two segments there are no pairs, so nothing is aligned and no warning is
        // added.
        if (segments.size < 2) return
        // If the loader is null, every pair keeps its existing offset and only one warning is
        // added.
        val loader = streamingLoader ?: run {
            warnings.add("phase 对齐：streamingLoader 未初始化，所有段对 phaseOffset 降级为 0")
            return
        }

        // Each iteration fails on its own. A skipped or failed pair keeps its existing
        // transitionOut unchanged. The loader cached PCM by input position, so songs are looked
        // up there by their input position, not by their place in the reordered list.
        for (i in 0 until segments.size - 1) {
            try {
                // indexOf finds the first input song equal to this one, so the lookup uses the
                // same input-position key that analyzeSongs used to fill the cache.
                val fromPcm = loader.getCachedPcm(inputSongs.indexOf(songs[i]), songs[i].filePath)
                val toPcm = loader.getCachedPcm(inputSongs.indexOf(songs[i + 1]), songs[i + 1].filePath)

                if (fromPcm == null || toPcm == null) {
                    warnings.add("段对($i→${i + 1}) PCM 解码失败，phaseOffset 降级为 0")
                    continue
                }

                // 500 ms at 44100 Hz is 22050 samples. The incoming cut-in is mixed against the
                // outgoing song where the transition starts, so the outgoing window starts there too.
                val fromWindow = sliceHead(
                    pcm = fromPcm,
                    startMs = segments[i].cutOutPointMs - MedleyExporter.transitionMs(segments[i], segments[i + 1]),
                    headMs = PHASE_ALIGN_TAIL_MS,
                    sampleRate = ANALYSIS_SAMPLE_RATE
                )
                // sliceHead converts ms to samples at 44100 Hz and clamps both ends to the PCM
                // length, so a window that starts past the end comes back empty and fails the size
                // check below.
                val toHead = sliceHead(
                    pcm = toPcm,
                    startMs = segments[i + 1].cutInPointMs,
                    headMs = PHASE_ALIGN_TAIL_MS,
                    sampleRate = ANALYSIS_SAMPLE_RATE
                )

                // Each window must hold at least 1024 samples. A window cut short by the end of
                // the song may still pass if it reaches this length.
                if (fromWindow.size < MIN_PCM_FOR_ALIGN || toHead.size < MIN_PCM_FOR_ALIGN) {
                    warnings.add("段对($i→${i + 1}) PCM 过短，phaseOffset 降级为 0")
                    continue
                }

                // The incoming segment's BPM is used as the common tempo for the beat comparison.
                val alignResult = crossfaderEngine.alignBeats(
                    outgoingPcm = fromWindow,
                    incomingPcm = toHead,
                    sampleRate = ANALYSIS_SAMPLE_RATE,
                    matchedBpm = segments[i + 1].bpm
                )

                // A result below 0.3 confidence is discarded, and the pair keeps its previous
                // transitionOut.
                if (alignResult.confidence < MIN_CONFIDENCE) {
                    warnings.add("段对($i→${i + 1}) phase 置信度低 (${alignResult.confidence} < $MIN_CONFIDENCE)，降级为 0")
                    continue
                }

                // Truncates toward zero. An offset of 20 ms gives 882 frames.
                val offsetSamples = (alignResult.offsetMs * ANALYSIS_SAMPLE_RATE / 1000).toInt()
                // Only the outgoing segment of the pair is replaced, with a copied transitionOut
                // that holds the new frame offset; other fields of the transition are kept.
                segments[i] = segments[i].copy(
                    transitionOut = segments[i].transitionOut.copy(
                        phaseOffsetSamples = offsetSamples
                    )
                )
            } catch (e: Exception) {
                warnings.add("段对($i→${i + 1}) phase 对齐异常: ${e.message}")
            }
        }
    }

    /** 切出段头 headMs 毫秒的 PCM。 */
    private fun sliceHead(
        pcm: FloatArray,
        startMs: Long,
        headMs: Long,
        sampleRate: Int
    ): FloatArray {
        // The ms-to-sample conversion is done in Long before toInt; for example, startMs 10000 at
        // 44100 gives sample 441000, and adding 500 ms ends at 463050.
        val startSample = (startMs * sampleRate / 1000).toInt().coerceAtMost(pcm.size)
        val endSample = ((startMs + headMs) * sampleRate / 1000).toInt().coerceAtMost(pcm.size)
        // copyOfRange throws on a negative start index; in the phase loop this is caught by the
        // per-pair handler as an alignment warning.
        return pcm.copyOfRange(startSample, endSample)
    }

    private fun generateScoreReport(
        songs: List<Song>,
        analysisResults: List<SongAnalysisResult>,
        constraintResult: ConstraintEvalResult?,
        tspResult: TSPOptimizerResult,
        warnings: List<String>
    ): SequenceScoreReport {
        // 使用基于分析数据的评分维度
        val dims = multiFactorScorer.calculateSequenceScoreFromAnalysis(songs, analysisResults)
        // Unlike quickScore, this scores the final order from the analysis results, so decoded
        // BPM, key, energy and lyric data are used.
        val scored = multiFactorScorer.scoreFromDimensions(dims)

        val breakdown = mapOf(
            "bpm" to scored.bpmScore,
            "key" to scored.keyScore,
            "energy" to scored.energyScore,
            "spectral" to scored.spectralScore,
            "lyricCoherence" to scored.lyricCoherenceScore,
            "narrativeArc" to scored.narrativeArcScore
        )

        // Without a constraint result, for example after a constraint-engine failure, the neutral
        // value 0.5 is reported.
        val constraintScore = constraintResult?.overallScore ?: 0.5f

        val strongPoints = breakdown.filter { it.value >= 0.7f }.map { (k, v) ->
            "${k.replaceFirstChar { it.uppercase() }} 兼容性良好 (${(v * 100).roundToLong()}%)"
        }
        val weakPoints = breakdown.filter { it.value < 0.4f }.map { (k, v) ->
            "${k.replaceFirstChar { it.uppercase() }} 兼容性较低 (${(v * 100).roundToLong()}%)"
        }

        // TSP 最优分数不大于 0 视为优化未生效
        val tspWarnings = if (tspResult.optimalScore <= 0.0) {
            // Fires for the fallback path, whose score is 0.0, and for any optimizer or
            // manual-mode score at or below zero.
            listOf("TSP 优化未生效，考虑调整算法参数")
        } else emptyList()

        val warnSuggestions = if (warnings.isNotEmpty()) {
            listOf("注意：${warnings.size} 条降级警告")
        } else emptyList()

        // Suggestions are ordered as weak-point advice first, then the TSP note, then the warning
        // count.
        val suggestions = buildSuggestions(weakPoints) + tspWarnings + warnSuggestions

        return SequenceScoreReport(
            overallScore = scored.overallScore,
            dimensionScores = breakdown,
            constraintScore = constraintScore,
            strongPoints = strongPoints,
            weakPoints = weakPoints,
            suggestions = suggestions
        )
    }

    /**
     * Each weak-point label becomes one "suggest improving" line, in the same order.
     */
    private fun buildSuggestions(weakPoints: List<String>): List<String> {
        return weakPoints.map { "建议改善: $it" }
    }

    private fun reportProgress(
        phase: OrchestratorPhase,
        progress: Float,
        message: String,
        callback: ((OrchestratorProgress) -> Unit)?,
        currentSongIndex: Int = -1,
        totalSongs: Int = 0
    ) {
        // Progress is clamped to [0, 1] before it is delivered. The default song index of −1 and
        // total of 0 mean the update is not about a specific song; the callback is called on the
        // caller's coroutine, with no thread switch.
        callback?.invoke(
            OrchestratorProgress(
                phase = phase,
                progress = progress.coerceIn(0f, 1f),
                message = message,
                currentSongIndex = currentSongIndex,
                totalSongs = totalSongs
            )
        )
    }
}
