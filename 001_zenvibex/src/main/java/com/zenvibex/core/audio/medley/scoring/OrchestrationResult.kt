package com.zenvibex.core.audio.medley.scoring

import com.zenvibex.core.model.medley.MedleySequence

/**
 * Result of orchestration
 */
data class OrchestrationResult(
    val sequence: MedleySequence,
    val scoreReport: SequenceScoreReport,
    val analysisDetails: List<SongAnalysisResult>,
    val optimizationDetails: TSPOptimizerResult,
    val warnings: List<String>,
    val processingTimeMs: Long,
    val usedDegradation: Boolean
)
