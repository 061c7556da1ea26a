/*
 * Orders songs into a playback sequence as an open-path travelling-salesman search. It builds an
 * n×n table of pairwise transition scores from MultiFactorScorer, splitting the work across one
 * coroutine per row once there are 10 or more songs. A greedy nearest-neighbour pass gives the
 * starting order, which is then improved by first-improvement 2-opt or by simulated annealing. A
 * path's score is the sum of its adjacent transition scores plus a weighted term for how well its
 * emotion sequence follows the target narrative arc. A single Random, seeded from settings when a
 * seed is given, drives both the start point and the annealing moves, so equal inputs and seed
 * give equal results.
 */
package com.zenvibex.core.audio.medley.scoring

import com.zenvibex.core.audio.medley.analysis.NarrativeArc
import com.zenvibex.core.audio.medley.analysis.NarrativeOptimizer
import com.zenvibex.core.model.EnergyLevel
import com.zenvibex.core.model.Mood
import com.zenvibex.core.model.Song
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlin.math.abs
import kotlin.math.exp
import kotlin.random.Random

/**
 * 增强版 TSP 优化器
 *
 * 核心功能：
 * - 2-opt: 快速局部搜索（改善型）
 * - 模拟退火（SA）: 全局搜索（跳出局部最优，支持渐进式退火进度反馈）
 * - 自动算法选择（auto 模式）
 * - 自动并行化（≥10 首）
 * - 叙事弧融合
 */
class EnhancedTSPOptimizer(
    private val multiFactorScorer: MultiFactorScorer,
    private val narrativeOptimizer: NarrativeOptimizer,
    private val parallelDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {

    companion object {
        // 模拟退火参数
        private const val INITIAL_TEMPERATURE = 100.0
        /**
         * With these values the temperature falls from 100 below 0.01 after about 917
         * multiplications (ln(1e-4)/ln(0.99) ≈ 916.4), so annealing runs 917 stages; with 40 songs
         * that is 917 × 100 = 91,700 path evaluations.
         */
        private const val COOLING_RATE = 0.99
        private const val MIN_TEMPERATURE = 0.01

        // 自动算法选择阈值
        const val AUTO_SA_THRESHOLD = 30 // >30 首自动使用模拟退火

        // 自动并行化阈值
        const val PARALLEL_THRESHOLD = 10 // ≥10 首自动并行计算
    }

    /**
     * 执行 TSP 优化（不使用预计算矩阵）
     *
     * @param songs 歌曲列表（≥2首）
     * @param settings 编排设置
     * @param progressCallback 进度回调（SA 阶段报告退火进度）
     * @return 优化结果
     */
    suspend fun optimize(
        songs: List<Song>,
        settings: OrchestrationSettings,
        progressCallback: ((progress: Float) -> Unit)? = null,
    ): TSPOptimizerResult = optimize(songs, settings, null, progressCallback)

    /**
     * 执行 TSP 优化
     *
     * @param songs 歌曲列表（≥2首）
     * @param settings 编排设置
     * @param precomputedMatrix 预计算转移矩阵（可为 null）
     * @param progressCallback 进度回调（SA 阶段报告退火进度）
     * @return 优化结果
     */
    suspend fun optimize(
        songs: List<Song>,
        settings: OrchestrationSettings,
        precomputedMatrix: Array<FloatArray>?,
        progressCallback: ((progress: Float) -> Unit)? = null,
    ): TSPOptimizerResult {
        // Annealing redraws j until it differs from i, which needs at least two indices; a single
        // song has no transition to score.
        require(songs.size >= 2) { "歌曲数量必须至少为 2 首" }

        val n = songs.size

        // 1. 计算或获取转移矩阵
        val transitionMatrix = precomputedMatrix
            ?: computeTransitionMatrix(songs)

        // 2. 验证矩阵尺寸
        require(transitionMatrix.size == n && transitionMatrix.all { it.size == n }) {
            "预计算矩阵维度不匹配：期望 ${n}×${n}，实际 ${transitionMatrix.size}×${transitionMatrix.firstOrNull()?.size ?: 0}"
        }

        // 3. 设置随机种子
        val random = settings.randomSeed?.let { Random(it) } ?: Random.Default

        // 4. 叙事弧（用于优化方向判断）
        // 未预设叙事弧时，根据歌曲情绪分数通过 autoSelectArc 自动识别
        val emotionScores = songs.map { songToEmotionScore(it) }
        // A preset arc in settings wins; otherwise only the first element of the pair returned by
        // autoSelectArc is used.
        val targetArc: NarrativeArc = settings.narrativeArc ?: narrativeOptimizer.autoSelectArc(
            emotionScores
        ).first

        // 5. 选择算法
        val algorithm = when (settings.algorithm) {
            "auto" -> if (n > AUTO_SA_THRESHOLD) "simulated-annealing" else "2-opt"
            "2-opt", "simulated-annealing" -> settings.algorithm
            else -> throw IllegalArgumentException(
                "不支持的算法: ${settings.algorithm}"
            )
        }

        // 6. 生成初始路径（最近邻）
        val initialPath = nearestNeighborPath(n, transitionMatrix, random)
        // The initial score already includes the narrative term, so it is directly comparable with
        // every later score and is the first entry in the history.
        val initialScore = evaluatePath(initialPath, transitionMatrix, targetArc, settings.narrativeArcWeight, emotionScores)

        var bestPath = initialPath
        var bestScore = initialScore
        // Both algorithms append to this list only when they reach a strictly better score, so the
        // history is strictly increasing from the initial score.
        val convergenceHistory = mutableListOf<Double>(bestScore)

        // 7. 执行优化
        var totalIterations = 0

        // 根据算法类型优化（auto 算法已在上面解析为具体算法）
        when (algorithm) {
            "2-opt" -> {
                // 2-opt 改善型：快速局部搜索
                val result = twoOptOptimize(
                    initialPath = bestPath,
                    matrix = transitionMatrix,
                    targetArc = targetArc,
                    narrativeArcWeight = settings.narrativeArcWeight,
                    emotionScores = emotionScores,
                    convergenceHistory = convergenceHistory,
                    maxStalledIterations = settings.maxStalledIterations,
                )
                // 2-opt accepts only improvements, so its final path is also the best it has seen.
                bestPath = result.first
                bestScore = result.second
                totalIterations = result.third
            }

            "simulated-annealing" -> {
                // 模拟退火：全局搜索
                val saResult = simulatedAnnealingOptimize(
                    initialPath = bestPath,
                    matrix = transitionMatrix,
                    targetArc = targetArc,
                    narrativeArcWeight = settings.narrativeArcWeight,
                    songCount = n,
                    random = random,
                    emotionScores = emotionScores,
                    convergenceHistory = convergenceHistory,
                    progressCallback = progressCallback,
                )
                // Annealing can end on a worse path than it visited, so its result is the best
                // path recorded, not the last accepted one.
                bestPath = saResult.first
                bestScore = saResult.second
                totalIterations = saResult.third
            }
        }

        // The path holds indices into songs, not songs. The matrix returned is the one actually
        // used, whether it was precomputed or built here.
        return TSPOptimizerResult(
            optimalPath = bestPath.toList(),
            optimalScore = bestScore,
            transitionMatrix = transitionMatrix,
            iterationCount = totalIterations,
            algorithmUsed = algorithm,
            narrativeArcMatched = targetArc,
            convergenceHistory = convergenceHistory,
        )
    }

    /**
     * 计算转移矩阵（≥10首自动并行）
     *
     * 传入 analysisResults 时，按 songId 取出已分析数据计算转移分数
     */
    suspend fun computeTransitionMatrix(
        songs: List<Song>,
        analysisResults: List<SongAnalysisResult> = emptyList(),
    ): Array<FloatArray> {
        val n = songs.size
        // Diagonal cells stay 0 because the inner loops start at i + 1; evaluatePath never reads
        // them, since a path never repeats an index.
        val matrix = Array(n) { FloatArray(n) }

        // 建立 songId → SongAnalysisResult 的映射
        val analysisMap = analysisResults.associateBy { it.songId }

        // 构建矩阵辅助函数
        fun buildMatrix() {
            // Each unordered pair is scored once and mirrored. With five songs this makes 10
            // scorer calls instead of 20.
            for (i in 0 until n) {
                for (j in i + 1 until n) {
                    val score = computePairScore(
                        songs[i], songs[j],
                        analysisMap[songs[i].id],
                        analysisMap[songs[j].id],
                    )
                    matrix[i][j] = score
                    matrix[j][i] = score  // 对称
                }
            }
        }

        // Below 10 songs (for example 9, giving 36 pairs) the work stays on the caller's
        // coroutine.
        if (n < PARALLEL_THRESHOLD) {
            // 串行计算
            buildMatrix()
        } else {
            // 并行计算（每行一个任务）
            coroutineScope {
                // Row i scores only the pairs with j > i, so the cell pair [a][b] and [b][a] with
                // a < b is written only by task a. No two tasks write the same cell, and later
                // rows have less work.
                val jobs = (0 until n).map { i ->
                    async(parallelDispatcher) {
                        for (j in i + 1 until n) {
                            val score = computePairScore(
                                songs[i], songs[j],
                                analysisMap[songs[i].id],
                                analysisMap[songs[j].id],
                            )
                            matrix[i][j] = score
                            matrix[j][i] = score
                        }
                    }
                }
                // coroutineScope would also wait for the tasks, but awaiting here makes any scorer
                // exception surface before the matrix is returned.
                jobs.awaitAll()
            }
        }

        return matrix
    }

    /**
     * 2-opt 交换：反转 [i, j] 段，其余位置保持不变
     */
    fun twoOptSwap(path: IntArray, i: Int, j: Int): IntArray {
        val n = path.size
        // A new array is built and the input is left unchanged, so callers can score a candidate
        // and still keep the current path. It assumes 0 ≤ i ≤ j < path.size.
        val newPath = IntArray(n)

        // 复制 [0, i) 部分
        for (k in 0 until i) {
            newPath[k] = path[k]
        }

        // 反转 [i, j] 部分
        for (k in i..j) {
            // Example: path [0,1,2,3,4] with i=1, j=3 gives positions 1..3 the values path[3],
            // path[2], path[1], producing [0,3,2,1,4].
            newPath[k] = path[j - (k - i)]
        }

        // 复制 [j+1, n-1] 部分
        for (k in (j + 1) until n) {
            newPath[k] = path[k]
        }

        return newPath
    }

    /**
     * 评估路径分数（用于 2-opt/SA）
     *
     * 使用预计算的 emotionScores 按路径顺序取出情绪分数，按路径本身的顺序与目标叙事弧比较：
     * 1 / (1 + Σ|归一化情绪 − 弧值|)（不调用 optimize()：它会重排歌曲，其 matchScore 与顺序无关）
     */
    fun evaluatePath(
        path: IntArray,
        matrix: Array<FloatArray>,
        targetArc: NarrativeArc? = null,
        narrativeArcWeight: Double = 0.1,
        emotionScores: List<Double>? = null,
    ): Double {
        // 1. 计算路径分数（转移分数总和）
        var pathScore = 0.0
        // The path is open, so there are size − 1 edges and no edge back to the start. Cells are
        // read as matrix[from][to], which also works for a precomputed matrix that is not
        // symmetric.
        for (k in 0 until path.size - 1) {
            val i = path[k]
            val j = path[k + 1]
            pathScore += matrix[i][j]
        }

        // 2. 叙事弧调整
        if (targetArc != null && emotionScores != null && path.size >= 2) {
            // Emotion values are reordered to follow the path, so this term changes when a segment
            // is reversed even if the edge sum does not.
            val pathEmotionScores = path.map { emotionScores[it] }
            val normalized = narrativeOptimizer.normalizeScores(pathEmotionScores)
            val target = narrativeOptimizer.interpolateArc(targetArc, normalized.size)
            // The term lies in (0, 1]. A total deviation of 1.0 gives 0.5, which adds 0.05 with
            // the default weight of 0.1; a perfect match adds the full weight.
            val narrativeScore = 1.0 / (1.0 + normalized.zip(target).sumOf { (s, t) -> abs(s - t) })
            pathScore += narrativeArcWeight * narrativeScore
        }

        return pathScore
    }

    // ==================== 算法实现 ====================

    /**
     * 2-opt 改善型：快速局部搜索
     */
    private fun twoOptOptimize(
        initialPath: IntArray,
        matrix: Array<FloatArray>,
        targetArc: NarrativeArc,
        narrativeArcWeight: Double,
        emotionScores: List<Double>,
        convergenceHistory: MutableList<Double>,
        maxStalledIterations: Int,
    ): Triple<IntArray, Double, Int> {
        var currentPath = initialPath.copyOf()
        var currentScore = evaluatePath(currentPath, matrix, targetArc, narrativeArcWeight, emotionScores)
        var totalIterations = 0
        // Counts consecutive full scans that found no better path; any single improvement resets
        // it to 0.
        var stalledIterations = 0

        // If maxStalledIterations is 0 or less, no scan runs and the starting path is returned
        // unchanged.
        while (stalledIterations < maxStalledIterations) {
            var improved = false

            // 遍历所有 (i, j) 对
            for (i in 0 until currentPath.size - 1) {
                for (j in (i + 1) until currentPath.size) {
                    // This is first improvement: the pairs are tried in order, and the first
                    // better candidate ends the scan, which then restarts from i = 0 on the new
                    // path.
                    val newPath = twoOptSwap(currentPath, i, j)
                    val newScore = evaluatePath(newPath, matrix, targetArc, narrativeArcWeight, emotionScores)
                    // Counts candidate evaluations, not passes. A full scan with no improvement
                    // over 10 songs costs 45 (n(n−1)/2).
                    totalIterations++

                    if (newScore > currentScore) {
                        // 找到更优路径，立即接受
                        currentPath = newPath
                        currentScore = newScore
                        convergenceHistory.add(newScore)
                        improved = true
                        break
                    }
                }
                if (improved) break
            }

            if (improved) {
                stalledIterations = 0
            } else {
                // Scoring is deterministic, so a stalled scan repeats over the same path; the loop
                // exits after maxStalledIterations of these in a row.
                stalledIterations++
            }
        }

        return Triple(currentPath, currentScore, totalIterations)
    }

    /**
     * 模拟退火：全局搜索（跳出局部最优）
     *
     * 每个温度阶段降温后调用 progressCallback 报告退火进度
     * progress = (100.0 - temperature) / (100.0 - MIN_TEMPERATURE)，从 0.0 渐进到 ~1.0
     */
    private fun simulatedAnnealingOptimize(
        initialPath: IntArray,
        matrix: Array<FloatArray>,
        targetArc: NarrativeArc,
        narrativeArcWeight: Double,
        songCount: Int,
        random: Random,
        emotionScores: List<Double>,
        convergenceHistory: MutableList<Double>,
        progressCallback: ((Float) -> Unit)?,
    ): Triple<IntArray, Double, Int> {
        var currentPath = initialPath.copyOf()
        var currentScore = evaluatePath(currentPath, matrix, targetArc, narrativeArcWeight, emotionScores)
        var bestPath = currentPath.copyOf()
        var bestScore = currentScore
        var totalIterations = 0

        var temperature = INITIAL_TEMPERATURE
        // Each stage tries at least 100 moves, and n moves once there are more than 100 songs.
        val iterationsPerTemp = maxOf(100, songCount) // 每温度迭代次数 ≥ n

        while (temperature > MIN_TEMPERATURE) {
            // 每个温度阶段执行多次迭代
            for (iter in 0 until iterationsPerTemp) {
                // 随机生成 2-opt 移动（j 重新抽取直到与 i 不同）
                val i = random.nextInt(songCount)
                var j = random.nextInt(songCount)
                while (j == i) {
                    j = random.nextInt(songCount)
                }
                // The two indices are sorted because twoOptSwap expects i ≤ j; any pair of
                // distinct positions can be reversed, including the first and last.
                val (iMin, iMax) = if (i < j) i to j else j to i

                val newPath = twoOptSwap(currentPath, iMin, iMax)
                val newScore = evaluatePath(newPath, matrix, targetArc, narrativeArcWeight, emotionScores)
                totalIterations++

                // Metropolis 准则
                val delta = newScore - currentScore
                // A worse move with delta −0.5 is accepted with probability exp(−0.005) ≈ 0.995 at
                // temperature 100, but exp(−50) at 0.01, so late stages behave almost greedily. A
                // delta of 0 gives probability 1.
                val acceptanceProbability = if (delta > 0) {
                    1.0 // 更优解，直接接受
                } else {
                    // 劣化解，按概率接受
                    exp(delta / temperature)
                }

                // An improving move short-circuits before nextDouble is drawn, so the random
                // sequence depends on which moves improve; this is part of what a seed reproduces.
                if (delta > 0 || random.nextDouble() < acceptanceProbability) {
                    currentPath = newPath
                    currentScore = newScore

                    // 更新最优解
                    if (newScore > bestScore) {
                        // The best path is copied because currentPath may later be replaced by
                        // paths derived from it.
                        bestPath = newPath.copyOf()
                        bestScore = newScore
                        convergenceHistory.add(newScore)
                    }
                }
            }

            // 降温
            temperature *= COOLING_RATE

            // 每个温度阶段结束后报告退火进度
            // progress = (100.0 - current_temperature) / (100.0 - MIN_TEMPERATURE)
            // 范围：0.0（初始温度 100.0）→ 1.0（结束温度 MIN_TEMPERATURE）
            progressCallback?.let {
                // After the first stage the temperature is 99, giving (100 − 99) / 99.99 ≈ 0.010.
                // The last stage ends just below 0.01, giving a value slightly over 1 that is
                // clamped to 1. The callback runs once per stage on the coroutine running
                // optimize.
                val saProgress = ((INITIAL_TEMPERATURE - temperature) /
                    (INITIAL_TEMPERATURE - MIN_TEMPERATURE)).toFloat()
                it(saProgress.coerceIn(0f, 1f))
            }
        }

        return Triple(bestPath, bestScore, totalIterations)
    }

    // ==================== 辅助方法 ====================

    /**
     * 歌曲的情绪分数（−1.0~1.0）
     * 由 mood 分量与 energy 分量相加后截断到 [-1.0, 1.0]
     */
    private fun songToEmotionScore(song: Song): Double {
        // mood → -0.3 ~ 0.3
        val moodScore = when (song.mood) {
            // Mood adds ±0.3 and energy adds ±0.3, so the combined score lies in [−0.6, 0.6]; for
            // example CHEERFUL with HIGH gives 0.6.
            Mood.CHEERFUL -> 0.3
            Mood.MELANCHOLY -> -0.3
            else -> 0.0
        }
        // energy: 0=低, 1=中, 2=高 → 映射到唤醒维度
        val energyScore = when (song.energyLevel) {
            EnergyLevel.SOFT -> -0.3  // 低 → 负唤醒 -0.3
            EnergyLevel.MEDIUM -> 0.0
            EnergyLevel.HIGH -> 0.3   // 高 → 正唤醒 +0.3
            else -> 0.0
        }
        // With the values above, the clamp to [−1, 1] never changes the result.
        return (moodScore + energyScore).coerceIn(-1.0, 1.0)
    }

    /** 最近邻算法生成初始路径 */
    private fun nearestNeighborPath(
        songCount: Int,
        matrix: Array<FloatArray>,
        random: Random,
    ): IntArray {
        val path = IntArray(songCount)
        val visited = BooleanArray(songCount)

        // 随机选择起点（避免固定偏差）
        var current = random.nextInt(songCount)
        path[0] = current
        visited[current] = true

        // 逐点构建路径
        for (step in 1 until songCount) {
            var bestNext = -1
            // Starting below any score that is at least 0 means the first unvisited candidate with
            // a higher score is taken.
            var bestScore = -1.0f

            for (next in 0 until songCount) {
                // The comparison is strict, so on equal scores the lowest index wins.
                if (!visited[next] && matrix[current][next] > bestScore) {
                    bestScore = matrix[current][next]
                    bestNext = next
                }
            }

            path[step] = bestNext
            visited[bestNext] = true
            current = bestNext
        }

        return path
    }

    /** 计算两首歌之间的转移分数 */
    internal fun computePairScore(
        songA: Song,
        songB: Song,
        analysisA: SongAnalysisResult?,
        analysisB: SongAnalysisResult?,
    ): Float {
        // 如果已有缓存的分析数据，直接传入计算转移分数
        val dimensions = multiFactorScorer.calculatePairDimensionsFromAnalysis(
            songA, songB, analysisA, analysisB,
        )
        // The analysis results may be null, in which case they are passed to the scorer as null.
        // Only overallScore from the scorer's result is stored in the matrix.
        return multiFactorScorer.scoreFromDimensions(dimensions).overallScore
    }
}
