/*
 * Lists the ways a separation result can be produced; SeparationResult defaults to AI.
 */
package com.zenvibex.core.model

enum class SeparationMode {
    AI,
    PHASE_CANCELLATION,
    DEGRADED,
}
