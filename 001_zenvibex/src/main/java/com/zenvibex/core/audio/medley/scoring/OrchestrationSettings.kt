package com.zenvibex.core.audio.medley.scoring

import com.zenvibex.core.audio.medley.analysis.NarrativeArc

/**
 * Settings for orchestration
 */
data class OrchestrationSettings(
    val narrativeArc: NarrativeArc? = null,
    val narrativeArcWeight: Double = 0.1,
    val algorithm: String = "auto",
    val randomSeed: Long? = null,
    val maxStalledIterations: Int = 10,
    val smartOrchestration: Boolean = true,
    val autoBpmAlign: Boolean = true
)
