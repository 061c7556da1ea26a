package com.zenvibex.core.audio.medley.scoring

/**
 * Phase of the orchestration process
 */
enum class OrchestratorPhase {
    /**
     * Reordering these constants changes their ordinals and how they compare.
     */
    VALIDATING_INPUT,
    ANALYZING_SONGS,
    SCORING_TRANSITIONS,
    OPTIMIZING_SEQUENCE,
    APPLYING_CONSTRAINTS,
    FINALIZING
}
