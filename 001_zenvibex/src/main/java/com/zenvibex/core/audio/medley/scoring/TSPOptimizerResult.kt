package com.zenvibex.core.audio.medley.scoring

import com.zenvibex.core.audio.medley.analysis.NarrativeArc

/**
 * TSP 优化结果
 *
 * @property optimalPath 最优路径（歌曲索引序列）
 * @property optimalScore 最优总分
 * @property transitionMatrix 转场匹配度矩阵（二维数组）
 * @property iterationCount 迭代次数
 * @property algorithmUsed 实际使用的算法
 * @property narrativeArcMatched 匹配的叙事弧线类型
 * @property convergenceHistory 收敛历史（迭代过程中的最优分数）
 */
data class TSPOptimizerResult(
    val optimalPath: List<Int>,
    val optimalScore: Double,
    val transitionMatrix: Array<FloatArray>,
    val iterationCount: Int,
    val algorithmUsed: String,
    val narrativeArcMatched: NarrativeArc?,
    val convergenceHistory: List<Double>
)
