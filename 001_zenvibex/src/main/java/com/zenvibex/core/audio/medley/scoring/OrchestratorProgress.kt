package com.zenvibex.core.audio.medley.scoring

/**
 * Progress update from orchestration
 */
data class OrchestratorProgress(
    val phase: OrchestratorPhase,
    val progress: Float,
    val message: String,
    val currentSongIndex: Int = -1,
    val totalSongs: Int = 0
)
