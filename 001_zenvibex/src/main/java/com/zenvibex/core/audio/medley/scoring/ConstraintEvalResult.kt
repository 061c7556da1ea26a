package com.zenvibex.core.audio.medley.scoring

/**
 * 综合约束评估结果。
 *
 * 包含硬约束校验结果和软约束评分，作为 [ConstraintEngine.evaluate] 的返回值。
 *
 * @property hardConstraintResult 硬约束校验结果
 * @property softConstraintScore 软约束评分
 * @property overallScore 综合约束分数 (0.0 - 1.0)，硬约束违反时为0
 */
public data class ConstraintEvalResult(
    val hardConstraintResult: ConstraintViolationResult,
    val softConstraintScore: SoftConstraintScore,
    val overallScore: Float
)
